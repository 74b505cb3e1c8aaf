/*
 * Starts one-shot animations on a view and returns at once; no state is kept between calls, so
 * each call builds, configures and starts its own animator or Animation. The two fades
 * auto-cancel, so one started while the other runs replaces it instead of both writing alpha, and
 * slideOutToBottom alone touches visibility.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Small view animations. All but startScaleAnimation animate view properties (alpha,
 * translation, rotation), so they combine with a view Animation the caller starts on the same
 * view and leave the property at its end value.
 */
public class ViewAnimations {

    /**
     * Alpha 0 to 1.
     */
    public static void fadeIn(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        // Auto-cancel stops a running animator on this view's alpha, so a fadeIn started mid
        // fade-out does not fight it.
        animator.setAutoCancel(true);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Alpha from its current value to 0; the view stays laid out.
     */
    public static void fadeOut(View view) {
        // With one value the start is read from the current alpha, so a half-faded view fades on
        // from where it is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f);
        animator.setAutoCancel(true);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * A short horizontal shake that ends where it started.
     */
    public static void shake(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX",
                0f, 25f, -25f, 20f, -20f, 10f, -10f, 0f);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Slides the view down out of its parent. At the end the view is made INVISIBLE and its
     * translation is reset, so nothing is left behind for the next fade-in.
     */
    public static void slideOutToBottom(Context context, final View view) {
        View parent = (View) view.getParent();
        // Moving by the parent's height minus the view's top puts the view's top edge on the
        // parent's bottom edge: top 600 in a parent 1000 tall gives 400. Without a parent it moves
        // by its own height.
        float distance = parent != null ? parent.getHeight() - view.getTop() : view.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 0f, distance);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(800);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
                view.setTranslationY(0f);
            }
        });
        animator.start();
    }

    /**
     * A repeating pulse (a view Animation, stopped with view.clearAnimation()).
     */
    public static void startScaleAnimation(Context context, View view) {
        // Pivots of 0.5 relative to the view scale about its centre, from full size to 110%.
        ScaleAnimation animation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * One full turn.
     */
    public static void spin(View view) {
        // Starting from an explicit 0 makes each call a full turn, though the view is left at 360.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        animator.setDuration(1000);
        animator.start();
    }
}
