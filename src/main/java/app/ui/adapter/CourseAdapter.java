/*
 * Binds each CoursesBean to a row: the name, a picture loaded by Glide from getPicList, and a lock
 * mask shown only when isMapIsLock is true. The picture height is derived from the screen width
 * passed to the constructor, so the picture's height scales with the screen width on every device.
 * The list is read at every bind and count, and a row click reaches the listener with the bound
 * position whether or not the course is locked.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.CoursesBean;

import java.util.List;

/**
 * Course rows of the selected level: picture (picList URL), name and a lock mask on locked
 * courses. Every row click is reported; the caller decides what a locked course does.
 */
public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    public Context context;
    /**
     * Width in pixels, read only to size the picture height in onBindViewHolder.
     */
    public int screenWidth;
    /**
     * Kept, not copied: the caller refills this list and calls notifyDataSetChanged.
     */
    public List<CoursesBean> courses;

    /**
     * Null until setOnItemClickListener is called; while null, row clicks are dropped.
     */
    public OnItemClickListener itemClickListener = null;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public CourseAdapter(Context context, int screenWidth, List<CoursesBean> courses) {
        this.context = context;
        this.screenWidth = screenWidth;
        this.courses = courses;
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, final int position) {
        CoursesBean bean = courses.get(position);
        holder.nameView.setText(bean.getName());
        Glide.with(context).load(bean.getPicList()).into(holder.picView);
        // Set to VISIBLE or GONE on every bind, because a recycled holder may still show the mask
        // of a locked course.
        holder.lockMask.setVisibility(bean.isMapIsLock() ? View.VISIBLE : View.GONE);

        // The picture is 0.4 of the screen width high, e.g. 432 px at 1080 px.
        ViewGroup.LayoutParams layoutParams = holder.picView.getLayoutParams();
        // The cast drops the fraction, e.g. a 1079 px width gives 431.6 and so 431 px.
        layoutParams.height = (int) (screenWidth * 0.4);
        holder.picView.setLayoutParams(layoutParams);

        // A new listener is set on each bind, so a recycled row reports its current position, not
        // the one it had when first bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_course, parent, false);
        return new CourseViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public static class CourseViewHolder extends RecyclerView.ViewHolder {

        public ImageView picView;
        public TextView nameView;
        public View lockMask;

        public CourseViewHolder(View v) {
            super(v);
            picView = v.findViewById(R.id.course_pic);
            nameView = v.findViewById(R.id.course_name);
            lockMask = v.findViewById(R.id.course_lock);
        }
    }
}
