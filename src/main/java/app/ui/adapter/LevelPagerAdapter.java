/*
 * Builds ViewPager pages for level groups. Each page has a theme image, a title, score text and a
 * circular progress ring sized as fractions of the screen width, plus a lock mask for levels not
 * yet usable. instantiateItem lays out and fills a page, and setPrimaryItem then animates only the
 * page in front. The currentView field holds that page between calls, so when a new page becomes
 * primary the previous one is reset to a hidden image and an empty ring before the new one fades
 * in and fills.
 */
package app.ui.adapter;

import app.util.DeviceUtils;
import app.util.ViewAnimations;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.fenririx.panda.R;
import com.fenririx.panda.entity.LevelListBean;
import com.fenririx.panda.ui.widget.CircleProgress;

import java.util.List;

public class LevelPagerAdapter extends PagerAdapter {

    public Activity activity;
    public Handler handler = new Handler();
    public List<LevelListBean> levels;
    //设备屏幕宽度
    public int screenWidth;

    public LevelPagerItemClickListener itemClickListener = null;
    public interface LevelPagerItemClickListener{

    }

    /**
     * The page last made primary. setPrimaryItem compares each new primary object with it, so the
     * reset and the animation run once per change rather than on every call.
     */
    public View currentView;


    public LevelPagerAdapter(Activity activity, int screenWidth, List<LevelListBean> levels){
        this.activity = activity;
        this.levels = levels;
        this.screenWidth = screenWidth;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return levels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LevelListBean bean = levels.get(position);
        final View pageView = LayoutInflater.from(activity).inflate(R.layout.vp_item_level, container, false);

        //主题图片
        ImageView imageView = pageView.findViewById(R.id.level_item_image);
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // With a screen width of 1080 px, the image is 221 by 273 px, the title's top margin and
        // the ring's right margin are 118 px, and the ring is 489 px square.
        imageParams.width = (int)(0.2053*screenWidth);
        imageParams.height = (int)(0.253*screenWidth);
        imageView.setLayoutParams(imageParams);

        //设置上边距
        LinearLayout titleLayout = pageView.findViewById(R.id.level_item_tv_layout);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        titleParams.setMargins(0, (int)(0.11*screenWidth), 0,0);


        TextView marathonTitle = pageView.findViewById(R.id.marathon_item_title);
        TextView progressText = pageView.findViewById(R.id.progress_text);
        DeviceUtils.setTypeface(activity, marathonTitle);
        DeviceUtils.setTypeface(activity, progressText);

        CircleProgress circleProgress = pageView.findViewById(R.id.level_item_progress);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circleProgress.getLayoutParams();
        layoutParams.width = (int)(0.453*screenWidth);
        layoutParams.height = (int)(0.453*screenWidth);
        layoutParams.setMargins(0, 0, (int)(0.11*screenWidth), 0);
        circleProgress.setLayoutParams(layoutParams);

        // The mask receives the ring's own params object, so it takes the same size and right
        // margin and sits over the ring.
        LinearLayout layout = pageView.findViewById(R.id.mask);
        layout.setLayoutParams(layoutParams);
        //设置标题
        marathonTitle.setText(bean.getTitle());

        if(bean.isCanUse()){
            layout.setVisibility(View.GONE);
            // Usable levels hide the mask and show the student's best score over the level's top
            // score, such as 15/20.
            progressText.setText(bean.getStuTopScore()+"/"+bean.getLevelTopScore());
        }else{
            layout.setVisibility(View.VISIBLE);
            // The mask's first child is sized to 0.33 of the ring's side, which is about 161 px
            // square on a 1080 px screen.
            LinearLayout.LayoutParams lockLayoutParams = (LinearLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
            lockLayoutParams.width = (int)(0.453*screenWidth*0.33);
            lockLayoutParams.height = (int)(0.453*screenWidth*0.33);
            layout.getChildAt(0).setLayoutParams(lockLayoutParams);
            progressText.setText("0"+"/"+bean.getLevelTopScore());
        }

        container.addView(pageView);
        return pageView;
    }

    public void setOnItemClickListener(LevelPagerItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void setPrimaryItem(@NonNull final ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);

        // The casts below assume each page root is a RelativeLayout whose child 0 is the view that
        // fades and whose child 1 is the CircleProgress, as vp_item_level must provide.
        if(object instanceof View){
            // The old page is reset with an animation time of 10 so its ring empties almost at
            // once, and a page kept alive off screen then starts hidden and empty when it returns.
            if(currentView != null && !currentView.equals(object)){
                ((RelativeLayout)this.currentView).getChildAt(0)
                        .setAlpha(0f);
                ((CircleProgress)((RelativeLayout)this.currentView).getChildAt(1))
                        .setAnimTime(10);
                ((CircleProgress)((RelativeLayout)this.currentView).getChildAt(1))
                        .setValue(0);
            }

            if(currentView == null || !currentView.equals(object)){
                this.currentView = (View) object;
                // A locked level never fades in here, and its ring stays at 0 because the progress
                // step below also requires isCanUse.
                if(levels.get(position).isCanUse()){
                    ViewAnimations.fadeIn(((RelativeLayout)this.currentView).getChildAt(0));
                }

                // This multiplies before the integer division. With a level top score of 20 and a
                // student score of 15, the value is 15*100/20=75 and the animation time is 3750. A
                // level top score of 0 throws here.
                if(levels.get(position).getStuTopScore() > 0 && levels.get(position).isCanUse()){
                    ((CircleProgress)((RelativeLayout)this.currentView).getChildAt(1))
                            .setAnimTime(levels.get(position).getStuTopScore()*100/levels.get(position).getLevelTopScore() * 50);
                    ((CircleProgress)((RelativeLayout)this.currentView).getChildAt(1))
                            .setValue(levels.get(position).getStuTopScore()*100/levels.get(position).getLevelTopScore());
                }

            }


        }
    }


}
