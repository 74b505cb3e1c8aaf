/*
 * Binds each PracticeBean to a row whose title comes from getTitle and whose LinearLayout strip
 * gets one inflated theme view per ThemeBean from getList. The adapter reads the caller's list at
 * every bind and count, so changes to it show after notifyDataSetChanged. Theme pictures load
 * through Glide into the two ImageViews, and the star count is shown after a star sign. A theme
 * click goes to the listener set by setOnItemClickListener, with the row's bound position and the
 * theme's index in the array; with no listener the click is ignored.
 */
package app.core.base.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.PracticeBean;
import com.fenririx.panda.entity.ThemeBean;

import java.util.List;

/**
 * One row per practice group: its title and, in a horizontal strip, its themes (left and right
 * picture and star count). A tap on a theme reports the group and the theme index.
 */
public class PracticeAdapter extends RecyclerView.Adapter<PracticeAdapter.PracticeViewHolder> {

    public Context context;
    /**
     * Kept, not copied: the caller fills this list and calls notifyDataSetChanged.
     */
    public List<PracticeBean> practiceList;

    /**
     * Null until setOnItemClickListener is called; the click handlers read it at click time, so a
     * listener set after binding still receives clicks.
     */
    public ItemClickListener itemClickListener = null;

    public interface ItemClickListener {
        void onItemClick(View view, int groupPosition, int childPosition);
    }

    public PracticeAdapter(Context context, List<PracticeBean> practiceList) {
        this.context = context;
        this.practiceList = practiceList;
    }

    @Override
    public void onBindViewHolder(PracticeViewHolder holder, final int position) {
        // position indexes practiceList directly, so the list must hold at least getItemCount
        // entries when the RecyclerView binds.
        PracticeBean bean = practiceList.get(position);
        holder.titleView.setText(bean.getTitle());

        // The theme views are rebuilt on every bind, as a recycled row may hold another group.
        holder.itemsLayout.removeAllViews();
        ThemeBean[] themes = bean.getList();
        // A group without themes shows only its title; removeAllViews above has already emptied
        // the strip, so no theme views of an earlier group remain.
        if (themes == null) {
            return;
        }
        for (int i = 0; i < themes.length; i++) {
            ThemeBean theme = themes[i];
            // Inflated with attachToRoot false so the item's own layout params apply; addView at
            // the end of the loop attaches it.
            View themeView = LayoutInflater.from(context).inflate(R.layout.item_practice_theme, holder.itemsLayout, false);
            Glide.with(context).load(theme.getLeftImage()).into((ImageView) themeView.findViewById(R.id.theme_left_image));
            Glide.with(context).load(theme.getRightImage()).into((ImageView) themeView.findViewById(R.id.theme_right_image));
            ((TextView) themeView.findViewById(R.id.theme_star)).setText("\u2605 " + theme.getStar());
            // A copy of the loop index, because the anonymous listener can capture only
            // effectively final locals; e.g. the third theme reports 2.
            final int childPosition = i;
            themeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // position is the row position captured at bind time.
                        itemClickListener.onItemClick(v, position, childPosition);
                    }
                }
            });
            holder.itemsLayout.addView(themeView);
        }
    }

    @Override
    public PracticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_practice, parent, false);
        return new PracticeViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return practiceList.size();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public static class PracticeViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public LinearLayout itemsLayout;

        public PracticeViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.practice_title);
            itemsLayout = v.findViewById(R.id.practice_items);
        }
    }
}
