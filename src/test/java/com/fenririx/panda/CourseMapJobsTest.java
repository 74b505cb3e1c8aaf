/*
 * Exercises the course map and its six step screens under Robolectric with frames paused, so every
 * animation, timer and layout pass moves only when a helper advances the app's clock. Most tests
 * unzip lesson1, build a map with a courseStep, tap a step's page to open its screen, drive the
 * screen's VideoView by calling its registered listeners directly, and hand finished screens'
 * results back up the chain. The star screen's result 19 and each step's resultStep carry the
 * outcome to the map.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.CourseMapActivity;
import com.fenririx.panda.ui.activity.course.LookActivity;
import com.fenririx.panda.ui.activity.course.PandaPracticeActivity;
import com.fenririx.panda.ui.activity.course.ReadActivity;
import com.fenririx.panda.ui.activity.course.ReportActivity;
import com.fenririx.panda.ui.activity.course.ShowStarActivity;
import com.fenririx.panda.ui.activity.course.StudyActivity;
import com.fenririx.panda.ui.activity.course.TeacherCallActivity;
import com.fenririx.panda.ui.widget.CircleProgress;
import com.fenririx.panda.ui.widget.CustomLayout;
import com.iflytek.cloud.SpeechEvaluator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.net.ApiUrls;
import app.net.HttpClient;
import app.net.ResponseCallback;
import app.util.FileUtils;

/** Jobs 9 to 16: the course map and its six steps, and the rules they rest on. */
public class CourseMapJobsTest extends JobsBase {

    /** Animations and layout passes then move only with the app's clock, as advance() moves it. */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Moves the app's clock on, 100 ms at a time, until the condition holds. */
    private void until(BooleanSupplier condition) {
        // The clock moves before each check, so even a condition that already holds costs one 100
        // ms step.
        waitUntil(() -> {
            advance(100);
            return condition.getAsBoolean();
        });
    }

    /** Lets the app's clock and its timers' threads run for about this many polls of 100 ms. */
    private void runFor(int polls) {
        // The count lives in a one-element array because a lambda captures only effectively final
        // locals; with polls 3 the third check is true, after 300 ms of app time.
        int[] n = {0};
        until(() -> ++n[0] >= polls);
    }

    /** Downloads and unzips lesson1.zip as the app does (once); returns the map's jsonName. */
    private String unzipMap() {
        String storage = FileUtils.getStorageDir(app);
        // Unzips only while the lesson1 folder is missing, so every later map in the run reuses
        // the same files.
        if (!new File(storage + "/lesson1").exists()) unzip("lesson1", "course_map_android.json");
        // File treats the doubled slash as one separator, so this names the JSON inside the folder
        // checked above.
        return storage + "//lesson1/course_map_android.json";
    }

    private CourseMapActivity courseMap(String jsonName, String lessonId, int courseStep) {
        Intent intent = new Intent(app, CourseMapActivity.class).putExtra("jsonName", jsonName)
                .putExtra("courseStep", courseStep).putExtra("lessonId", lessonId);
        // Judging by the tests below, pages up to courseStep open their screens and later ones
        // answer with a locked toast.
        return Robolectric.buildActivity(CourseMapActivity.class, intent).setup().get();
    }

    private CourseMapActivity map(int courseStep) {
        return courseMap(unzipMap(), "L1-1", courseStep);
    }

    /** The page of a step, after swiping the map to it. */
    private View page(CourseMapActivity map, int step) throws ReflectiveOperationException {
        // Frames are paused, so the jump without smooth scroll is laid out only once the clock
        // moves.
        map.viewPager.setCurrentItem(step, false);
        advance(100);
        // Pager children are not kept in page order; the private position field of each child's
        // layout params says which page it holds. Only pages near the current item have a child,
        // hence the jump first.
        Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
        position.setAccessible(true);
        for (int i = 0; i < map.viewPager.getChildCount(); i++) {
            View page = map.viewPager.getChildAt(i);
            if (position.getInt(page.getLayoutParams()) == step) return page;
        }
        throw new AssertionError("no page " + step);
    }

    /** Opens the screen of a step by tapping its page. */
    private <T extends Activity> T step(CourseMapActivity map, int step, Class<T> screen) throws ReflectiveOperationException {
        page(map, step).performClick();
        return open(map, screen);
    }

    private static int icon(View page) {
        // Compares by the drawable resource id the shadow recorded when the icon was loaded, not
        // by its pixels.
        return shadowOf(((ImageView) page.findViewById(R.id.resource_img)).getDrawable()).getCreatedFromResId();
    }

    private static void prepared(VideoView video) {
        // Robolectric plays no media, so this fires the listener the screen registered on its
        // VideoView.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    private static void completed(VideoView video) {
        // The player argument is null here, so a completion listener that used it would fail.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }

    /** Checks that a screen finished and hands its result to the screen that started it. */
    private static Intent handBack(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // receiveResult delivers to the parent's onActivityResult under the request code of the
        // child's starting intent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return shadowOf(child).getResultIntent();
    }

    /** Plays the star screen the step opened to its end; returns the step's resultStep (with result 19). */
    private int endWithStar(Activity step) {
        ShowStarActivity star = open(step, ShowStarActivity.class);
        prepared(star.videoView);
        completed(star.videoView);
        handBack(star, step);
        // The step finishes itself once the star screen returns, passing on the same code 19 with
        // its resultStep.
        assertTrue(step.isFinishing());
        assertEquals(19, shadowOf(step).getResultCode());
        return shadowOf(step).getResultIntent().getIntExtra("resultStep", -1);
    }

    /** Colours of the lesson's pictures (the star and the report near their corners). */
    private static final int BANANA = 0xfff0d228, DOG = 0xff8c5a32, STAR = 0xfffabe14, REPORT = 0xff78bef0;

    /** The colour near the corner of the picture an image view shows, 0 while it has none. */
    private static int colour(ImageView image) {
        Drawable picture = image.getDrawable();
        // Only a bitmap can be sampled; any other drawable, or none, reads as 0, which none of the
        // colours above equals.
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getPixel(2, 2) : 0;
    }

    private static ImageView card(PandaPracticeActivity practice, int position) {
        // findViewByPosition gives null for a card not laid out yet, so callers wait for it first,
        // as tap does.
        return practice.optionsRecycler.getLayoutManager().findViewByPosition(position).findViewById(R.id.img);
    }

    /** Opens the screen of a step by tapping its page, keeping its controller. */
    private <T extends Activity> ActivityController<T> stepController(CourseMapActivity map, int step, Class<T> screen) throws ReflectiveOperationException {
        page(map, step).performClick();
        // Building from the map's started intent here, rather than through open, keeps the
        // controller for driving pause, stop and destroy later.
        return Robolectric.buildActivity(screen, shadowOf(map).getNextStartedActivity()).setup();
    }

    /** The quiz on questions "cards|keyWords" (cards comma-separated), its video played. */
    private ActivityController<PandaPracticeActivity> quiz(String... questions) {
        JSONArray options = new JSONArray();
        for (String question : questions) {
            // The bar is escaped because split takes a regex: "/a.png,/b.png|1" gives optionArray
            // "/a.png,/b.png" and keyWords "1", which the tests treat as 1-based numbers of the
            // right cards.
            String[] parts = question.split("\\|");
            options.add(new JSONObject().fluentPut("optionArray", parts[0]).fluentPut("keyWords", parts[1])
                    .fluentPut("optionAudio", "/lesson1/audio/apple.mp3"));
        }
        // The quiz gets the same shape as a map event: a gameOption array inside a JSON string,
        // with courseStep 3.
        Intent intent = new Intent(app, PandaPracticeActivity.class).putExtra("courseStep", 3)
                .putExtra("jsonStr", new JSONObject().fluentPut("gameOption", options).toJSONString());
        ActivityController<PandaPracticeActivity> quiz = Robolectric.buildActivity(PandaPracticeActivity.class, intent).setup();
        // The intro video is made ready and finished at once so the cards come up.
        prepared(quiz.get().videoView);
        completed(quiz.get().videoView);
        return quiz;
    }

    /** Taps a quiz card and waits until the tap is judged. */
    private void tap(PandaPracticeActivity practice, int position) {
        until(() -> practice.optionsRecycler.getLayoutManager().findViewByPosition(position) != null);
        ImageView card = card(practice, position);
        card.performClick();
        // Waiting for the card to turn unclickable keeps consecutive taps from overlapping.
        until(() -> !card.isClickable());
    }

    /** Opens the read step with its video playing. */
    private ReadActivity readStep() throws ReflectiveOperationException {
        ReadActivity read = step(map(2), 2, ReadActivity.class);
        prepared(read.videoView);
        return read;
    }

    /** Waits for the read step's score; checks the number and band it shows. */
    private void assertScore(ReadActivity read, String score, int band) {
        until(() -> read.resultLayout.getVisibility() == View.VISIBLE);
        assertEquals(score, read.scoreText.getText().toString());
        // The band is the resource id of the background drawable, e.g. circle_good for 100 and
        // circle_difficult for 60.
        assertEquals(band, shadowOf(read.scoreBackground.getBackground()).getCreatedFromResId());
    }

    /** A parameter the read step set on the stand-in evaluator. */
    @SuppressWarnings("unchecked")
    private static String parameter(SpeechEvaluator evaluator, String key) throws ReflectiveOperationException {
        // Read by reflection from the evaluator's private parameters map; a key never set gives
        // null.
        Field parameters = SpeechEvaluator.class.getDeclaredField("parameters");
        parameters.setAccessible(true);
        return ((Map<String, String>) parameters.get(evaluator)).get(key);
    }

    /** The course the stand-in answers to COURSE_DETAIL for the app's token. */
    private JSONObject detailCourse() {
        String[] body = {null};
        // The request uses the app's stored token, so the answer reflects what this session
        // reported.
        HttpClient.getInstance(app).post(ApiUrls.COURSE_DETAIL, StudyApplication.getInstance().getSettings().getToken(),
                new HashMap<>(), new ResponseCallback() {
                    @Override
                    public void onSuccess(String answer, String url) {
                        body[0] = answer;
                    }

                    @Override
                    public void onFailure(String msg, String answer) {
                        // A failure ends the wait with an empty object, so the lookup below fails
                        // at once instead of polling forever.
                        body[0] = "{}";
                    }
                });
        // The callback arrives through the app's clock or threads, so the clock is advanced until
        // it has filled the slot.
        until(() -> body[0] != null);
        return JSON.parseObject(body[0]).getJSONObject("data").getJSONObject("course");
    }

    @Test
    public void courseMapShowsTheStepsUnlockedUpToCourseStepAndOpensOne() throws Exception {
        // With courseStep 1 the map still has all six pages; step 1 opens and receives entry 1 of
        // the file's eventList as its jsonStr, the same text the unzipped JSON holds.
        CourseMapActivity map = map(1);
        assertEquals(6, map.viewPager.getAdapter().getCount());
        assertEquals(R.drawable.icon_look_room, icon(page(map, 1)));
        assertEquals(R.drawable.icon_listen_time, icon(page(map, 2)));
        LookActivity look = step(map, 1, LookActivity.class);
        assertEquals(1, look.getIntent().getIntExtra("courseStep", -1));
        assertEquals(JSON.parseObject(FileUtils.readFile(unzipMap())).getJSONObject("data").getJSONArray("eventList")
                .get(1).toString(), look.jsonStr);
    }

    @Test
    public void studyStepPlaysThroughTheCacheShowsTheHintAndEndsWithStep1() throws Exception {
        String url = ApiUrls.BASE + "files/video/study.mp4";
        // Waits until the video cache hands out a URL other than the plain one, then expects the
        // screen to play exactly that URL.
        waitUntil(() -> !StudyApplication.getCache(app).getProxyUrl(url).equals(url));
        StudyActivity study = step(map(0), 0, StudyActivity.class);
        assertEquals(StudyApplication.getCache(app).getProxyUrl(url), shadowOf(study.videoView).getVideoPath());
        prepared(study.videoView);
        // Seeking to 1100 ms brings the hint up; after the star screen the step's result is 1.
        study.videoView.seekTo(1100);
        until(() -> study.hintImage.getVisibility() == View.VISIBLE);
        completed(study.videoView);
        assertEquals(1, endWithStar(study));
    }

    @Test
    public void lookStepArmsRegionsAtTheirTimesAndEndsWithStep2() throws Exception {
        LookActivity look = step(map(1), 1, LookActivity.class);
        prepared(look.videoView);
        // Region 5 arms at 1000 ms; passing on to 3000 unanswered sends the video back to 1000,
        // and its tap jumps to 4000. Region 3 arms at 5000 and jumps to 7000, but a second tap at
        // 7500 no longer moves the video.
        look.videoView.seekTo(1000);
        until(() -> look.region5View.hasOnClickListeners());
        look.videoView.seekTo(3000);
        until(() -> look.videoView.getCurrentPosition() == 1000);
        look.region5View.performClick();
        assertEquals(4000, look.videoView.getCurrentPosition());
        look.videoView.seekTo(5000);
        until(() -> look.region3View.hasOnClickListeners());
        look.region3View.performClick();
        assertEquals(7000, look.videoView.getCurrentPosition());
        look.videoView.seekTo(7500);
        look.region3View.performClick();
        assertEquals(7500, look.videoView.getCurrentPosition());
        completed(look.videoView);
        assertEquals(2, endWithStar(look));
    }

    @Test
    public void readStepScoresTheReadingAndEndsWithStep3() throws Exception {
        ReadActivity read = readStep();
        SpeechEvaluator.hear("apple");
        read.videoView.seekTo(1500);
        assertScore(read, "100", R.drawable.circle_good);
        assertEquals("read_word", parameter(read.evaluator, "category"));
        assertFalse(read.videoView.isPlaying());
        advance(3200);
        assertEquals(0, read.circleProgress.getValue(), 0);
        assertTrue(read.videoView.isPlaying());
        SpeechEvaluator.hear("I like");
        read.videoView.seekTo(3500);
        assertScore(read, "66", R.drawable.circle_nice);
        assertEquals("read_sentence", parameter(read.evaluator, "category"));
        advance(3200);
        completed(read.videoView);
        assertEquals(3, endWithStar(read));
    }

    @Test
    public void practiceStepTakesTheRightCardsAndEndsWithStep4() throws Exception {
        // Card 0 of the first question is wrong: it shakes, shows another picture and is locked
        // until the banana returns. Card 1 is right and shows the star; the second question's dog
        // card shows the report picture and the quiz ends with step 4.
        PandaPracticeActivity practice = step(map(3), 3, PandaPracticeActivity.class);
        prepared(practice.videoView);
        completed(practice.videoView);
        until(() -> colour(card(practice, 0)) == BANANA);
        ImageView banana = card(practice, 0);
        banana.performClick();
        until(() -> banana.getTranslationX() != 0);
        assertNotEquals(BANANA, colour(banana));
        assertFalse(banana.isClickable());
        until(() -> colour(banana) == BANANA && banana.isClickable());
        ImageView apple = card(practice, 1);
        apple.performClick();
        until(() -> colour(apple) == STAR);
        until(() -> practice.optionsRecycler.getAlpha() == 1 && colour(card(practice, 0)) == DOG);
        ImageView dog = card(practice, 0);
        dog.performClick();
        until(() -> colour(dog) == REPORT);
        until(() -> shadowOf(practice).peekNextStartedActivity() != null);
        assertEquals(4, endWithStar(practice));
    }

    @Test
    public void teacherCallStartsOnTheTapAndEndsWithStep5() throws Exception {
        TeacherCallActivity call = step(map(4), 4, TeacherCallActivity.class);
        assertFalse(call.videoView.isPlaying());
        // The video waits for the tap on the animation view, which also hides the hint.
        call.animationView.performClick();
        assertEquals(View.GONE, call.hintLayout.getVisibility());
        assertTrue(call.videoView.isPlaying());
        completed(call.videoView);
        assertEquals(5, endWithStar(call));
    }

    @Test
    public void reportStepShowsTheImageSavesItUnderDcimAndReturnsStep6() throws Exception {
        CourseMapActivity map = map(5);
        ReportActivity report = step(map, 5, ReportActivity.class);
        // The second tap saves the image: a success toast and exactly one .jpg directly under
        // DCIM, since no DCIM/Camera folder exists here.
        report.imageView.performClick();
        until(() -> colour(report.imageView) == REPORT);
        report.imageView.performClick();
        assertEquals("保存成功。", latestToast());
        String[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".jpg"));
        report.onBackPressed();
        // Leaving the report by back still hands step 6 to the map.
        assertEquals(6, handBack(report, map).getIntExtra("resultStep", -1));
    }

    @Test
    public void starScreenPlaysTheRawStarVideoAndReturns19() throws Exception {
        StudyActivity study = step(map(0), 0, StudyActivity.class);
        prepared(study.videoView);
        completed(study.videoView);
        ShowStarActivity star = open(study, ShowStarActivity.class);
        // The star video is the raw resource played through an android.resource URI, and
        // completion finishes the screen with 19.
        assertEquals("android.resource://com.fenririx.panda/" + R.raw.get_a_big_start, shadowOf(star.videoView).getVideoPath());
        prepared(star.videoView);
        assertTrue(star.videoView.isPlaying());
        completed(star.videoView);
        assertTrue(star.isFinishing());
        assertEquals(19, shadowOf(star).getResultCode());
    }

    @Test
    public void laterStepsStayLockedAndTheMapClosesWithoutItsFileOrLesson() throws Exception {
        CourseMapActivity map = map(0);
        page(map, 1).performClick();
        // With courseStep 0, page 1 only toasts and starts nothing; a map whose JSON file is
        // missing, or whose lessonId is null, finishes during setup.
        assertEquals("It's not unlocked yet！", latestToast());
        assertNull(shadowOf(map).getNextStartedActivity());
        assertTrue(courseMap(FileUtils.getStorageDir(app) + "//lesson2/course_map_android.json", "L1-2", 0).isFinishing());
        assertTrue(courseMap(unzipMap(), null, 0).isFinishing());
    }

    @Test
    public void aStepFinishedBeyondCourseStepIsReportedAndStoredOthersAreNot() throws Exception {
        startApp();
        CourseMapActivity map = map(0);
        StudyActivity study = step(map, 0, StudyActivity.class);
        prepared(study.videoView);
        completed(study.videoView);
        endWithStar(study);
        handBack(study, map);
        // Finishing step 0 with courseStep 0 goes beyond it, so the map shows its progress dialog
        // while the step is reported, then moves to page 1; the server's course then holds step 1
        // and score "1".
        assertTrue(map.progressDialog.isShowing());
        until(() -> map.viewPager.getCurrentItem() == 1);
        assertFalse(map.progressDialog.isShowing());
        assertEquals(R.drawable.icon_look_room, icon(page(map, 1)));
        assertEquals(1, detailCourse().getIntValue("step"));
        assertEquals("1", detailCourse().getString("score"));

        // With courseStep 6, finishing step 5 is not beyond it: no dialog, and the stored step
        // stays 1.
        CourseMapActivity finished = map(6);
        ReportActivity report = step(finished, 5, ReportActivity.class);
        report.onBackPressed();
        handBack(report, finished);
        assertFalse(finished.progressDialog.isShowing());
        assertEquals(1, detailCourse().getIntValue("step"));
    }

    @Test
    public void studyHintSeeksToTheNodeThePositionIsIn() throws Exception {
        StudyActivity study = step(map(0), 0, StudyActivity.class);
        prepared(study.videoView);
        // The hint seeks from 1500 back to 0 and from 4500 back to 3000, but leaves 3500 in place,
        // and does nothing while the video is paused.
        study.videoView.seekTo(1500);
        until(() -> study.hintImage.getVisibility() == View.VISIBLE);
        study.hintImage.performClick();
        assertEquals(0, study.videoView.getCurrentPosition());
        study.videoView.seekTo(3500);
        study.hintImage.performClick();
        assertEquals(3500, study.videoView.getCurrentPosition());
        study.videoView.seekTo(4500);
        study.hintImage.performClick();
        assertEquals(3000, study.videoView.getCurrentPosition());
        study.videoView.pause();
        study.videoView.seekTo(1500);
        study.hintImage.performClick();
        assertEquals(1500, study.videoView.getCurrentPosition());
    }

    @Test
    public void readStepRetriesOnceUnder61AndTakesTheSecondAttempt() throws Exception {
        ReadActivity read = readStep();
        // banana read for apple scores 0; 3000 ms later the record layout is up again with the
        // video still paused. The second attempt, 60, is still in the difficult band yet is taken,
        // and the video resumes.
        SpeechEvaluator.hear("banana");
        read.videoView.seekTo(1500);
        assertScore(read, "0", R.drawable.circle_difficult);
        advance(3000);
        assertEquals(View.VISIBLE, read.recordLayout.getVisibility());
        assertFalse(read.videoView.isPlaying());
        SpeechEvaluator.hear("banana");
        assertScore(read, "60", R.drawable.circle_difficult);
        advance(3200);
        assertTrue(read.videoView.isPlaying());
    }

    @Test
    public void reportImageIsSavedUnderDcimOnlyWithStoragePermission() throws Exception {
        // With the permission denied nothing is written, not even DCIM, and the request names the
        // storage permission. Once granted, an existing DCIM/Camera receives the one image.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportActivity report = step(map(5), 5, ReportActivity.class);
        until(() -> colour(report.imageView) == REPORT);
        report.imageView.performClick();
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM").exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(report).getLastRequestedPermission().requestedPermissions[0]);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report.imageView.performClick();
        assertEquals(1, camera.list().length);
    }

    @Test
    public void quizCountsEachQuestionOnceAndTakesATwoDigitCard() {
        PandaPracticeActivity practice = quiz("/a.png,/b.png,/c.png|1,2,3", "/a,/b,/c,/d,/e,/f,/g,/h,/i,/j|10", "/a.png|1").get();
        // The first question needs all three of cards 1, 2 and 3 before moving on, and 5 s more
        // shows it is counted once. On the second, keyWords 10 is the tenth card, position 9, not
        // card 1.
        tap(practice, 0);
        tap(practice, 1);
        tap(practice, 2);
        until(() -> practice.currentIndex == 1);
        advance(5000);
        assertEquals(1, practice.currentIndex);
        tap(practice, 9);
        until(() -> practice.currentIndex == 2);
    }

    @Test
    public void closedStepsLeaveNoTimerEvaluatorOrPendingStepRunning() throws Exception {
        ActivityController<StudyActivity> study = stepController(map(0), 0, StudyActivity.class);
        prepared(study.get().videoView);
        study.pause().stop().destroy();
        // Each screen is destroyed and the clock then run past times that would act: the study
        // hint stays gone and region 5 stays unarmed.
        runFor(3);
        study.get().videoView.seekTo(1500);
        runFor(20);
        assertEquals(View.GONE, study.get().hintImage.getVisibility());

        ActivityController<LookActivity> look = stepController(map(1), 1, LookActivity.class);
        prepared(look.get().videoView);
        look.pause().stop().destroy();
        runFor(3);
        look.get().videoView.seekTo(1000);
        runFor(20);
        assertFalse(look.get().region5View.hasOnClickListeners());

        ActivityController<ReadActivity> read = stepController(map(2), 2, ReadActivity.class);
        prepared(read.get().videoView);
        read.get().videoView.seekTo(1500);
        until(() -> read.get().recordLayout.getVisibility() == View.VISIBLE);
        read.pause().stop().destroy();
        runFor(3);
        // After destroy, a heard word and a seek past 3500 ms leave the score empty, so no
        // evaluator or timer is left acting; the video plays only because the test started it.
        SpeechEvaluator.hear("apple");
        read.get().videoView.start(); // as a resume left pending would
        read.get().videoView.seekTo(3500);
        runFor(40);
        assertEquals("", read.get().scoreText.getText().toString());
        assertTrue(read.get().videoView.isPlaying());

        ActivityController<PandaPracticeActivity> quiz = quiz("/a.png,/b.png|1");
        tap(quiz.get(), 0);
        // Back is pressed while the judged tap is pending; 5 s later no next screen has been
        // started.
        quiz.get().findViewById(R.id.btn_back).performClick();
        quiz.pause().stop().destroy();
        advance(5000);
        assertNull(shadowOf(quiz.get()).getNextStartedActivity());
    }

    @Test
    public void stepsTakeTimesSkippedBetweenPollsAndDecimalCommaLocales() throws Exception {
        Locale locale = Locale.getDefault();
        // Under Germany's locale, decimals are formatted with a comma.
        Locale.setDefault(Locale.GERMANY);
        try {
            LookActivity look = step(map(1), 1, LookActivity.class);
            prepared(look.videoView);
            look.videoView.seekTo(1000);
            until(() -> look.region5View.hasOnClickListeners());
            // 4900 then 5100 never lands on region 3's 5000 ms, yet it still arms.
            look.videoView.seekTo(4900);
            runFor(10);
            look.videoView.seekTo(5100);
            until(() -> look.region3View.hasOnClickListeners());

            ReadActivity read = readStep();
            SpeechEvaluator.hear("apple");
            read.videoView.seekTo(1500);
            assertScore(read, "100", R.drawable.circle_good);
            advance(3200);
            SpeechEvaluator.hear("I like apples");
            read.videoView.seekTo(3400);
            runFor(10);
            read.videoView.seekTo(3600);
            assertScore(read, "100", R.drawable.circle_good);
        } finally {
            // Restores the JVM default so later tests keep their locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void ringTicksCentreOnANonSquareViewAndTheLightCircleMovesBeforeMeasuring() {
        CircleProgress ring = new CircleProgress(app, null);
        // A 300 by 200 ring: the Canvas records only the vertical span of the tick lines, whose
        // midpoint must be 100 within 1, the view's vertical centre rather than half its width.
        ring.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        ring.layout(0, 0, 300, 200);
        float[] y = {Float.MAX_VALUE, -Float.MAX_VALUE};
        ring.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                y[0] = Math.min(y[0], Math.min(y0, y1));
                y[1] = Math.max(y[1], Math.max(y0, y1));
            }
        });
        assertEquals(100, (y[0] + y[1]) / 2, 1);
        // animateCircle on a layout never measured must run without throwing.
        new CustomLayout(app).animateCircle(0, 0, 100, 100);
    }
}
