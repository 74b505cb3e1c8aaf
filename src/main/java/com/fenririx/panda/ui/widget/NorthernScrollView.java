/*
 * Extends NestedScrollView to report each scroll offset change, with the new and previous x and y,
 * to one optional listener.
 */
package com.fenririx.panda.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class NorthernScrollView extends NestedScrollView {
    private ScrollViewListener scrollListener = null;

    public NorthernScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
        // The callback runs after the superclass has handled the change; only one listener is
        // kept, so setting another replaces it and null stops callbacks.
        if (scrollListener != null) {
            scrollListener.onScrolled(this, l, t, oldl, oldt);
        }

    }

    public void setScrollViewListener(ScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface ScrollViewListener {
        void onScrolled(NorthernScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    public NorthernScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NorthernScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
