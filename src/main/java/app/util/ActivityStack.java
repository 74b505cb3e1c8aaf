/*
 * Keeps one process-wide list of weak references to activities, in push order. push and live prune
 * entries whose activity was collected, is finishing or is destroyed before they add or read, and
 * finishActivity removes both the given activity and cleared entries. finishAll and finishAllOf
 * iterate over a copy made by live, so removals made while finishing do not disturb the iteration.
 * applyLanguage does not touch the list; it only updates a context's resource configuration.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The stack of open screens. Activities are held through weak references and finished or
 * destroyed ones are pruned, so screens closed by the system Back key (which never call
 * finishActivity) are not kept alive. All methods are meant for the main thread.
 */
public class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();

    /**
     * Public and mutable; entries may hold cleared references until the next prune.
     */
    public List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    /**
     * Registers a screen, normally right after super.onCreate.
     */
    public void push(Activity activity) {
        prune();
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Removes the activity from the stack and finishes it. An activity that is not in the stack,
     * already finishing or already destroyed (the call from BaseActivity.onDestroy) is only
     * removed.
     */
    public void finishActivity(Activity activity) {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            // Compared by identity; every entry for this activity is removed, together with
            // references that were already cleared.
            if (a == null || a == activity) {
                it.remove();
            }
        }
        // A null activity only clears the collected entries.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /**
     * Finishes every stacked instance of the given class.
     */
    public void finishAllOf(Class<?> cls) {
        for (Activity a : live()) {
            if (cls.isInstance(a)) {
                // Goes through finishActivity, so the entry is removed from the stack as well as
                // finished.
                finishActivity(a);
            }
        }
    }

    /**
     * Finishes every stacked activity and empties the stack.
     */
    public void finishAll() {
        List<Activity> open = live();
        // Cleared before the finish calls run, so the stack is already empty while they run.
        activities.clear();
        for (Activity a : open) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }

    /**
     * Applies the app language (the default locale) to the context's resources, without
     * recreating the activity (BaseActivity passes false on every resume).
     */
    public static void applyLanguage(Context context, boolean recreate) {
        Resources resources = context.getResources();
        // Only the locale of a copy of the current configuration is changed, so every other
        // setting is written back as it was.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Drops references to collected, finishing or destroyed activities.
     */
    private void prune() {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            // Finishing activities are dropped too, so a screen that has called finish but is not
            // yet destroyed is no longer counted as open.
            if (a == null || a.isFinishing() || a.isDestroyed()) {
                it.remove();
            }
        }
    }

    /**
     * The activities still open, oldest first (a copy, safe to iterate while finishing).
     */
    private List<Activity> live() {
        prune();
        List<Activity> open = new ArrayList<>();
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            if (a != null) {
                open.add(a);
            }
        }
        return open;
    }
}
