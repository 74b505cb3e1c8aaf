/*
 * Gives tests built on JobsBase short ways to drive the main tabs and their screens. The helpers
 * click a tab, lay a list out by advancing time, and reach rows and practice items through view
 * holders. They read the newest dialog that is not a ProgressDialog from ShadowDialog's shown
 * list, and they step time until an activity starts another.
 */
package com.fenririx.panda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenririx.panda.ui.activity.ExpansionPracticeActivity;
import com.fenririx.panda.ui.activity.MainActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** What the tests of the main tabs and the screens they open share: tabs, list rows, dialogs. */
public abstract class TabsJobsBase extends JobsBase {

    protected void tab(MainActivity main, int index) {
        main.tabViews.get(index).performClick();
        // Advancing 100 lets work that the click posts run before the caller inspects the tab.
        advance(100);
    }

    /** Lays the list out and gives its shown row count. */
    protected int rowCount(RecyclerView list) {
        advance(20);
        // getChildCount counts only the row views now laid out, so rows scrolled off screen are
        // not included.
        return list.getAdapter() == null ? 0 : list.getChildCount();
    }

    protected View row(RecyclerView list, int position) {
        // For a position that is not laid out, findViewHolderForAdapterPosition gives null and
        // this throws NullPointerException, so call rowCount first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The practice item at position in the group's row of the practice list. */
    protected View practiceItem(ExpansionPracticeActivity practice, int group, int position) {
        return ((ViewGroup) row(practice.recyclerView, group).findViewById(R.id.practice_items)).getChildAt(position);
    }

    protected String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The latest message dialog (the screens' wait dialogs are AlertDialogs too). */
    protected AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The loop walks from newest to oldest and has no end test. If no dialog is shown, or only
        // ProgressDialogs are, get(-1) throws IndexOutOfBoundsException. A newest non-progress
        // dialog that is not an AlertDialog throws ClassCastException.
        for (int i = shown.size() - 1; ; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
        }
    }

    protected String message() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** Lets timers and background work (a splash, a download) run until `from` opens a screen; gives its intent. */
    protected Intent screenOpenedBy(Activity from) {
        waitUntil(() -> {
            advance(100);
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity removes it,
        // so a second call waits for the next screen.
        return shadowOf(from).getNextStartedActivity();
    }
}
