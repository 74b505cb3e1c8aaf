/*
 * Drives the main screen's three tabs against the course API server: which tab shows first, the
 * microphone request, the course list's levels and lessons, the detail tab's steps and progress,
 * downloading and unzipping a lesson before its course map opens, refusals without the microphone,
 * network and token errors, and leaving or recreating the screen. Each test starts from the splash
 * through JobsBase, switches tabs with tab, and waits on row counts or fragment fields, because
 * the data arrives from background requests. Some tests keep the ActivityController so they can
 * pause, destroy or recreate the main screen at a chosen moment.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;

import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.ContactUsActivity;
import com.fenririx.panda.ui.activity.CourseMapActivity;
import com.fenririx.panda.ui.activity.ExpansionPracticeActivity;
import com.fenririx.panda.ui.activity.MainActivity;
import com.fenririx.panda.ui.activity.WelcomeActivity;
import com.fenririx.panda.ui.widget.CircleProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.course.fragment.CourseDetailFragment;
import app.course.fragment.CourseMapFragment;
import app.course.fragment.MenuFragment;
import app.net.ApiUrls;
import app.net.HttpClient;
import app.net.ResponseCallback;
import app.ui.widget.DownloadProgressDialog;
import app.util.FileUtils;

public class MainTabsJobsTest extends TabsJobsBase {

    /**
     * The toast expected whenever a lesson or practice is started without the microphone.
     */
    private static final String NO_PERMISSION = "Did not allow the required permissions, failed to start watching video.";

    @Test
    public void mainTabsShowDetailFirstAndAskForTheMicrophone() {
        // Denied after the base class granted it, so the app has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startApp();
        advance(100);
        // The detail tab, the second one, is what shows at launch.
        assertTrue(main.secondFragment.isVisible());
        AlertDialog confirm = latestAlert();
        assertTrue(confirm.isShowing());
        // No permission is requested until the user confirms the dialog.
        assertNull(shadowOf(main).getLastRequestedPermission());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Tab 0 holds the course list and tab 2 the menu.
        tab(main, 0);
        assertTrue(main.firstFragment.isVisible());
        assertFalse(main.secondFragment.isVisible());
        tab(main, 2);
        assertTrue(main.thirdFragment.isVisible());
        assertFalse(main.firstFragment.isVisible());

        while (shadowOf(app).getNextStartedActivity() != null) ; // the permission request screen
        // With the started-screen queue drained, startApp's check sees only what the new splash
        // starts; the same dialog stays the latest one, so the second launch shows no new
        // confirmation but still requests the permission.
        MainActivity later = startApp();
        assertSame(confirm, latestAlert());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(later).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void courseListShowsLevelsAndCoursesAndRefusesLockedOnes() {
        // While paused, animation frames run only as the clock is moved, so the shake can be
        // caught partway through.
        ShadowChoreographer.setPaused(true); // animations (a locked level's shake) run frame by frame
        MainActivity main = startApp();
        tab(main, 0);
        CourseMapFragment list = main.firstFragment;
        // Both lists fill from requests, so the test waits until each has two rows.
        waitUntil(() -> rowCount(list.courseList) == 2 && rowCount(list.levelList) == 2);
        assertEquals("Level 1", text(row(list.levelList, 0), R.id.level_title));
        assertEquals("Level 2", text(row(list.levelList, 1), R.id.level_title));
        assertEquals("Lesson 1 Fruit and pets", text(row(list.courseList, 0), R.id.course_name));
        assertEquals("Lesson 2 Colours", text(row(list.courseList, 1), R.id.course_name));
        row(list.levelList, 1).performClick();
        assertEquals("It's locked !", message());
        // Five 20 ms steps move the animation 100 ms along.
        for (int i = 0; i < 5; i++) advance(20); // frame by frame
        // A non-zero horizontal offset partway through shows that the row is moving.
        assertNotEquals(0f, row(list.levelList, 1).getTranslationX(), 0f); // it shakes
        // Clicking a locked level leaves the lesson list as it was.
        assertEquals(2, rowCount(list.courseList));
        row(list.levelList, 0).performClick();
        assertEquals(2, rowCount(list.courseList));
        // The second lesson is not open yet.
        row(list.courseList, 1).performClick();
        assertEquals("Not yet open, stay tuned.", message());
        list.practiceButton.performClick();
        assertEquals(ExpansionPracticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void courseRowDownloadsUnzipsAndOpensTheMap() {
        MainActivity main = startApp();
        tab(main, 0);
        CourseMapFragment list = main.firstFragment;
        waitUntil(() -> rowCount(list.courseList) == 2);
        row(list.courseList, 0).performClick();
        // The progress dialog shows while the zip downloads.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadProgressDialog && progress.isShowing());
        Intent map = screenOpenedBy(main);
        assertOpensLesson1(map);
        // A token with no stored progress starts the map at step 0.
        assertEquals(0, map.getIntExtra("courseStep", -1));
        assertEquals("L1-1", map.getStringExtra("lessonId"));
        // After unpacking, the zip is deleted and the progress dialog is gone.
        assertFalse(new File(FileUtils.getStorageDir(app), "lesson1.zip").exists());
        assertFalse(progress.isShowing());
    }

    @Test
    public void courseDetailShowsLevelsPictureAndStepsAndOpensContactAndPractice() {
        // startApp, keeping the main screen's controller to leave it and come back
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The main screen is built from the intent the splash started, keeping its controller for
        // the pause and resume below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, screenOpenedBy(welcome)).setup();
        CourseDetailFragment detail = screen.get().secondFragment;
        // The picture is the first child of the start button, and it loads on its own.
        ImageView picture = (ImageView) detail.startButton.getChildAt(0);
        // The banner and the picture load on their own, so the test waits for both.
        waitUntil(() -> {
            advance(20);
            return detail.bannerPager.getAdapter() != null && picture.getDrawable() != null;
        });
        assertSteps(detail, 0);
        // The step is stored on the server while the main screen still shows step 0.
        storeStep3();
        // Pausing and resuming makes the detail tab load the course again.
        screen.pause().resume(); // back from the course map
        waitUntil(() -> {
            advance(20);
            return detail.course.getStep() == 3;
        });
        // With step 3, indicators 0 to 2 show as selected and indicators 3 and 4 do not.
        assertSteps(detail, 3);
        assertEquals(2, detail.bannerPager.getAdapter().getCount());
        assertEquals("Level 1", text(detail.bannerPager.getChildAt(0), R.id.marathon_item_title));
        // The banner shows the step count out of twelve.
        assertEquals("3/12", text(detail.bannerPager.getChildAt(0), R.id.progress_text));
        // After 1500 ms the ring's animation has ended at 3 of 12, which is 25.
        advance(1500);
        assertEquals(25f, ((CircleProgress) detail.bannerPager.getChildAt(0).findViewById(R.id.level_item_progress)).getValue(), 0.01f);
        detail.contactButton.performClick();
        // The started screen is read from the application's queue, which holds what the fragment
        // started.
        assertEquals(ContactUsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        detail.practiceButton.performClick();
        assertEquals(ExpansionPracticeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCourseIsDownloadedOnceThenItsFolderOpensAtOnce() {
        MainActivity main = startApp();
        CourseDetailFragment detail = main.secondFragment;
        // The start button is clicked only after the course has loaded.
        waitUntil(() -> detail.course != null);
        detail.startButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        assertOpensLesson1(screenOpenedBy(main));
        assertFalse(new File(FileUtils.getStorageDir(app), "lesson1.zip").exists());

        // The second click finds the unpacked folder, so the map opens at once with nothing to
        // wait for.
        detail.startButton.performClick();
        assertOpensLesson1(shadowOf(main).getNextStartedActivity());
        tab(main, 0);
        waitUntil(() -> rowCount(main.firstFragment.courseList) == 2);
        // The list row for the same lesson also opens it without downloading it again.
        row(main.firstFragment.courseList, 0).performClick();
        assertOpensLesson1(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutTheMicrophoneNoCourseOrPracticeStarts() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = startApp();
        CourseDetailFragment detail = main.secondFragment;
        waitUntil(() -> detail.course != null);
        detail.startButton.performClick();
        // Without the microphone, the app shows a toast instead of starting a download.
        assertEquals(NO_PERMISSION, latestToast());
        tab(main, 0);
        waitUntil(() -> rowCount(main.firstFragment.courseList) == 2);
        // Cleared so that the next assertion cannot pass on the earlier toast.
        ShadowToast.reset();
        row(main.firstFragment.courseList, 0).performClick();
        assertEquals(NO_PERMISSION, latestToast());
        main.firstFragment.practiceButton.performClick();
        ExpansionPracticeActivity practice = open(main, ExpansionPracticeActivity.class);
        waitUntil(() -> rowCount(practice.recyclerView) == 2);
        ShadowToast.reset();
        practiceItem(practice, 0, 0).performClick();
        assertEquals(NO_PERMISSION, latestToast());
        // No download dialog appeared at any point during these refusals.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DownloadProgressDialog));
    }

    @Test
    public void anUnreachableApiToastsOnEachScreen() {
        // With a saved token the screens call the API; the server is stopped before the app
        // starts, so every call fails.
        StudyApplication.getInstance().getSettings().setToken("saved");
        server.stop();
        MainActivity main = startApp();
        // Each screen shows its own error text.
        waitUntil(() -> app.getString(R.string.toast_network_error).equals(latestToast()));
        tab(main, 0);
        waitUntil(() -> app.getString(R.string.load_failure).equals(latestToast()));
        main.firstFragment.practiceButton.performClick();
        open(main, ExpansionPracticeActivity.class);
        waitUntil(() -> app.getString(R.string.network_error).equals(latestToast()));
    }

    @Test
    public void anUnknownTokenToastsThatThereIsNoData() {
        // A token the server does not know.
        StudyApplication.getInstance().getSettings().setToken("unknown");
        MainActivity main = startApp();
        waitUntil(() -> app.getString(R.string.toast_result_error).equals(latestToast()));
        tab(main, 0);
        waitUntil(() -> app.getString(R.string.not_data).equals(latestToast()));
    }

    /**
     * The course map must receive, in jsonName, the path of the unpacked lesson file, and that
     * file must exist.
     */
    private void assertOpensLesson1(Intent map) {
        assertEquals(CourseMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(new File(FileUtils.getStorageDir(app), "lesson1/course_map_android.json"), new File(map.getStringExtra("jsonName")));
        assertTrue(new File(map.getStringExtra("jsonName")).isFile());
    }

    /** Stores step 3 of lesson L1-1 for the saved token, as the course map reports it. */
    private void storeStep3() {
        // Set from the request callback and read by waitUntil.
        AtomicBoolean stored = new AtomicBoolean();
        Map<String, String> step = new HashMap<>();
        step.put("lessonId", "L1-1");
        step.put("score", "3");
        step.put("step", "3");
        // Posts the step with the saved token, as the course map does.
        HttpClient.getInstance(null).post(ApiUrls.UPDATE_STEP, StudyApplication.getInstance().getSettings().getToken(), step, new ResponseCallback() {
            // Only a body containing true counts as stored; a failure leaves the flag false, so
            // waitUntil times out.
            public void onSuccess(String body, String url) { stored.set(body.contains("true")); }
            public void onFailure(String msg, String body) { }
        });
        waitUntil(stored::get);
    }

    /**
     * Indicator i is selected when i is less than step; with step 0 none are selected.
     */
    private void assertSteps(CourseDetailFragment detail, int step) {
        for (int i = 0; i < 5; i++) {
            assertEquals(i < step ? R.mipmap.bg_step_indicator_selected : R.mipmap.bg_step_indicator,
                    shadowOf(detail.stepIndicator.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void aLeftMainScreenTakesAFinishedDownloadAndLateAnswersQuietly() {
        ActivityController<MainActivity> screen = mainScreen();
        CourseDetailFragment detail = screen.get().secondFragment;
        waitUntil(() -> detail.course != null);
        detail.startButton.performClick();
        // The screen is left only after the download has finished.
        waitUntil(() -> !detail.downloading);
        screen.pause().stop().destroy();
        // A second later, the destroyed screen still has not opened a course map.
        advance(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The course still arrives for a screen destroyed before the answer came.
        CourseDetailFragment late = leftBeforeTheAnswer();
        waitUntil(() -> late.course != null);
        // With a token the server does not know, the refused answer to a left screen still hides
        // the progress dialog.
        StudyApplication.getInstance().getSettings().setToken("unknown");
        CourseDetailFragment refused = leftBeforeTheAnswer();
        waitUntil(() -> !refused.progressDialog.isShowing());
    }

    /** Opens the main screen and leaves it while the API holds its answer (it answers one at a time). */
    private CourseDetailFragment leftBeforeTheAnswer() {
        // Holding the server's lock keeps its answer back until the screen has been destroyed.
        synchronized (server) {
            return mainScreen().pause().stop().destroy().get().secondFragment;
        }
    }

    @Test
    public void aRecreatedMainScreenKeepsOneFragmentPerTabInTabOrder() {
        ActivityController<MainActivity> screen = mainScreen();
        tab(screen.get(), 0);
        waitUntil(() -> rowCount(screen.get().firstFragment.courseList) == 2 && screen.get().secondFragment.course != null);
        // recreate destroys the screen and builds it again from its saved state.
        MainActivity main = screen.recreate().get();
        // Only the course list and the detail tab were created before recreation, so two fragments
        // come back and the menu does not exist yet.
        assertEquals(2, tabFragments(main));
        Class<?>[] kinds = {CourseMapFragment.class, CourseDetailFragment.class, MenuFragment.class};
        for (int i = 0; i < 3; i++) {
            tab(main, i);
            // The fragment list follows tab order: the course list, then the detail, then the
            // menu.
            assertTrue(kinds[i].isInstance(main.fragments.get(i)) && main.fragments.get(i).isVisible());
        }
        // Opening the menu adds the third fragment without duplicating the restored ones.
        assertEquals(3, tabFragments(main));
    }

    private static long tabFragments(MainActivity main) {
        // Counts only the fragments placed in the tab container, leaving out any others the
        // manager holds.
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.frameLayoutContainer).count();
    }

    /** The main screen the splash opens, with its controller. */
    private ActivityController<MainActivity> mainScreen() {
        // Does what startApp does, but returns the controller so a test can drive the screen's
        // lifecycle.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, screenOpenedBy(welcome)).setup();
    }
}
