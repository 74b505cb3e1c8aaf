/*
 * Pages through reward images in a ViewPager, showing the unlocked picture for pages up to
 * currentPosition and the locked picture after it. The page count comes from unlockedImages, and
 * lockedImages is read at the same index, so it must be at least as long. A tap on a page goes to
 * the optional listener with that page's view and index.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.fenririx.panda.R;

import java.util.List;

public class ResourcePagerAdapter extends PagerAdapter {

    public Context context;
    /**
     * Raw lists whose elements are cast to int in instantiateItem, so they must hold Integer
     * drawable resource ids.
     */
    public List unlockedImages;
    public List lockedImages;
    public int currentPosition =  0;
    /**
     * Only stores the value; pages show the change after notifyDataSetChanged rebuilds them.
     */
    public void setCurrentPosition(int currentPosition){
        this.currentPosition = currentPosition;
    }

    public ResourceClickListener itemClickListener = null;

    public interface ResourceClickListener{
        void onItemClick(View v, int position);
    }

    public ResourcePagerAdapter(Context context,List unlockedImages,
                                List lockedImages){
        this.context = context;
        this.unlockedImages = unlockedImages;
        this.lockedImages = lockedImages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return unlockedImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE drops every page and rebuilds it on notifyDataSetChanged. A new
        // currentPosition then picks locked and unlocked images afresh.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final View pageView = LayoutInflater.from(context).inflate(R.layout.vp_item_resource, container, false);
        ImageView imageView = pageView.findViewById(R.id.resource_img);

        // The bound is inclusive: with currentPosition 2, pages 0, 1 and 2 are unlocked and page 3
        // onward is locked.
        if(position <= currentPosition){
            imageView.setImageResource((int)unlockedImages.get(position));
        }else{
            imageView.setImageResource((int)lockedImages.get(position));
        }

        container.addView(pageView);
        pageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(pageView, position);
                }
            }
        });

        return pageView;
    }

    public void setOnItemClickListener(ResourceClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }


}
