/*
 * Shows selectable level titles in a RecyclerView, with each item forced to a fixed width and a
 * lock mask over levels that cannot be used yet. The highlighted entry is tracked by
 * selectedPosition, which the caller sets and each bind reads, so a change shows only after the
 * affected items are rebound. A click on any item, locked or not, goes to the optional listener,
 * and locked items shake first.
 */
package app.ui.adapter;

import app.util.DeviceUtils;
import app.util.ViewAnimations;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenririx.panda.R;
import com.fenririx.panda.entity.LevelBean;

import java.util.List;

public class LevelListAdapter extends RecyclerView.Adapter<LevelListAdapter.LevelViewHolder> {

    public Context context;
    public List<LevelBean> levels;
    /**
     * Index of the highlighted level; it starts at the first item and is never checked against the
     * list size.
     */
    public int selectedPosition = 0;
    public int itemWidth;

    public LevelClickListener itemClickListener = null;


    public interface LevelClickListener {
        void onItemClick(View v, int position);


    }

    public LevelListAdapter(Activity context, int itemWidth, List<LevelBean> levels) {
        this.context = context;
        this.itemWidth = itemWidth;
        this.levels = levels;
    }

    @Override
    public void onBindViewHolder(final LevelViewHolder holder, final int position) {

        LevelBean bean = levels.get(position);
        holder.titleView.setText(bean.getTitle());
        DeviceUtils.setTypeface(context, holder.titleView);

        // Only a usable level at selectedPosition gets white text; a locked level keeps the normal
        // color even when selected, and its mask covers it.
        if(bean.isCanUse()){
            if(selectedPosition == position){
                holder.titleView.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }else{
                holder.titleView.setTextColor(context.getResources().getColor(R.color.levelSelectTextColor));
            }
            holder.lockMask.setVisibility(View.GONE);
        }else{
            holder.titleView.setTextColor(context.getResources().getColor(R.color.levelSelectTextColor));
            holder.lockMask.setVisibility(View.VISIBLE);
        }

        // The params come from inflating against the RecyclerView parent, so they are
        // RecyclerView.LayoutParams; setting the width replaces whatever width the layout
        // declares.
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        layoutParams.width = itemWidth;
        holder.itemView.setLayoutParams(layoutParams);

        // The position is captured at bind time. Clicks report it until the item is bound again;
        // a locked item shakes first.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shake does not stop the click, so the listener still receives locked
                // positions and must check isCanUse itself.
                if (!bean.isCanUse()) {
                    ViewAnimations.shake(holder.itemView);
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_level, parent, false);
        return new LevelViewHolder(v);
    }

    /**
     * Stores the index only; it neither notifies the adapter nor rebinds, so the caller must
     * refresh the old and new items to move the highlight.
     */
    public void setSelectedPosition(int position){
        this.selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    public void setOnItemClickListener(LevelClickListener listener){
        this.itemClickListener = listener;
    }

    public static class LevelViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public View lockMask;

        public LevelViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.level_title);
            lockMask = v.findViewById(R.id.level_block_mask);
        }
    }
}
