/*
 * Scales and fades each page linearly with its distance from the centre, capped at one page width.
 */
package app.ui.widget;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The page in the middle is drawn at full size; neighbouring pages are scaled down and dimmed a
 * little.
 */
public class ZoomPageTransformer implements ViewPager.PageTransformer {

    public static final float MIN_SCALE = 0.85f;
    public static final float MIN_ALPHA = 0.7f;

    @Override
    public void transformPage(View page, float position) {
        // offset 0 is the centred page and 1 a page one width away or more; e.g. position -0.5
        // gives scale 0.925 and alpha 0.85.
        float offset = Math.min(Math.abs(position), 1f);
        float scale = 1f - (1f - MIN_SCALE) * offset;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * offset);
    }
}
