/*
 * Drives the course video screen and the bundled test level, whose timelines arm tap regions, loop
 * the video, pause for readings and score them as the video position passes each event time. Each
 * test builds a screen through course() or level(), which also fires the video's prepared listener
 * so the timeline starts. The test then seeks the shadow video, waits with until or ticks, and
 * checks regions, the hand, the score text and the evaluator's category. The video, control and
 * screen fields are overwritten by each helper call, so later seeks and checks act on the screen
 * built last. opened checks the intent a screen starts when its video completes.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import app.net.ApiUrls;
import app.util.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.ui.activity.CourseActivity;
import com.fenririx.panda.ui.activity.TestActivity;
import com.fenririx.panda.ui.activity.topic.TopicLinkActivity;
import com.fenririx.panda.ui.activity.topic.TopicVideoActivity;
import com.iflytek.cloud.SpeechEvaluator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/** Jobs 25 and 26: the course video and the bundled test level, and the timeline they share. */
public class CourseVideoJobsTest extends PlayBase {

    /**
     * Video of the screen built last; course() and level() both replace it, so a test that builds
     * a second screen steers only that one from then on.
     */
    private VideoView video;
    /**
     * The parsed control file that unzip returns; its data.complete array is what the course must
     * pass on unchanged when its video completes.
     */
    private JSONObject control;
    /**
     * Controller of the course screen, kept so a test can run pause, stop and destroy on it later.
     */
    private ActivityController<CourseActivity> screen;

    /** CourseActivity on the unzipped lesson's course_video_android.json, its video prepared. */
    private CourseActivity course() {
        // Unzips the lesson before the screen starts, because the screen reads the same file
        // through the jsonName extra.
        control = unzip("lesson1", "course_video_android.json");
        Intent intent = new Intent(app, CourseActivity.class)
                .putExtra("jsonName", FileUtils.getStorageDir(app) + "/lesson1/course_video_android.json")
                .putExtra("videoUrl", ApiUrls.BASE + "files/video/course.mp4");
        // setup runs create, start and resume, so by the next line the screen has already given
        // its video a path.
        screen = Robolectric.buildActivity(CourseActivity.class, intent).setup();
        CourseActivity course = screen.get();
        video = course.findViewById(R.id.video);
        assertTrue(shadowOf(video).getVideoPath().endsWith("files/video/course.mp4"));
        // The shadow video never prepares media itself, so the listener is called directly; until
        // it is called the timeline has nothing to follow.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return course;
    }

    /** The bundled test level, its video prepared. */
    private ActivityController<TestActivity> level() {
        ActivityController<TestActivity> level = Robolectric.buildActivity(TestActivity.class).setup();
        video = level.get().findViewById(R.id.videoView);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return level;
    }

    /** Lets the timeline's timer (every 100 ms, on its own thread) tick a few times. */
    private void ticks() {
        // Five 60 ms sleeps give the 100 ms timer about 300 ms of real time, about three ticks.
        // play(16) after each sleep lets the main thread handle what the timer posted.
        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, so a wait that was cut
                // short cannot pass as real ticks.
                throw new AssertionError(e);
            }
            play(16);
        }
    }

    private static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** The evaluation category the screen's evaluator was last given. */
    private static Object category(Object screen, String evaluator) throws ReflectiveOperationException {
        // The evaluator field's name differs per screen (speechEvaluator on the course, mIse on
        // the test level), so the caller passes it in.
        Field ise = screen.getClass().getDeclaredField(evaluator);
        ise.setAccessible(true);
        // Reads SpeechEvaluator's private parameters map and returns its category entry, for
        // example read_word or read_sentence as asserted below.
        Field parameters = SpeechEvaluator.class.getDeclaredField("parameters");
        parameters.setAccessible(true);
        return ((Map<?, ?>) parameters.get(ise.get(screen))).get("category");
    }

    /** Checks the screen opened at the end: the complete queue, the score and the level. */
    private static void opened(Activity from, Class<?> cls, Object queue, int scoreNum, String level) {
        // getNextStartedActivity takes the intent off the shadow's list, so each hand-off can be
        // checked only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // Compared as parsed JSON, so the layout of the extra's text does not matter, only its
        // entries.
        assertEquals(queue, JSON.parseArray(next.getStringExtra("jsonStr")));
        assertEquals(scoreNum, next.getIntExtra("scoreNum", 0));
        assertEquals(level, next.getStringExtra("level"));
        // Handing on must also finish the screen that hands on.
        assertTrue(from.isFinishing());
    }

    @Test
    public void courseVideoArmsRegionsScoresReadingsAndOpensTheCompleteQueue() throws Exception {
        CourseActivity course = course();
        View region = course.findViewById(R.id.region5);
        View hand = course.findViewById(R.id.iv_hand);
        View eval = course.findViewById(R.id.eval_layout);
        TextView score = course.findViewById(R.id.score_text);
        // Seeking to 1000 arms region5. Seeking past it to 3000 must then loop the video back to
        // 1000 while the region waits for a tap.
        video.seekTo(1000);
        until(region::hasOnClickListeners);
        video.seekTo(3000);
        until(() -> video.getCurrentPosition() == 1000);
        assertTrue(shows(hand));
        // A tap on the armed region jumps to 4000 and hides the hand.
        region.performClick();
        assertEquals(4000, video.getCurrentPosition());
        assertFalse(shows(hand));
        // The event at 5000 pauses the video, which resumes within 1.5 s without any tap.
        video.seekTo(5000);
        until(() -> !video.isPlaying());
        play(1500);
        assertTrue(video.isPlaying());
        // banana is heard where apple is expected, so the score shows 0. The retry with apple
        // scores 100, playback resumes and the evaluation layout is hidden.
        SpeechEvaluator.hear("banana");
        video.seekTo(6000);
        until(() -> "0".equals(text(score)));
        assertEquals("read_word", category(course, "speechEvaluator"));
        SpeechEvaluator.hear("apple");
        until(() -> "100".equals(text(score)));
        until(video::isPlaying);
        assertFalse(shows(eval));
        video.seekTo(7000);
        until(() -> !video.isPlaying());
        until(video::isPlaying);
        // A partial sentence scores 66, under the read_sentence category.
        SpeechEvaluator.hear("I like");
        video.seekTo(8000);
        until(() -> "66".equals(text(score)));
        assertEquals("read_sentence", category(course, "speechEvaluator"));
        until(video::isPlaying);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // 83 matches (100 + 66) / 2 in integer division; the failed first attempt at the word does
        // not take part.
        opened(course, TopicLinkActivity.class, control.getJSONObject("data").getJSONArray("complete"), 83, "Lesson1");
    }

    @Test
    public void testLevelAsksForStorageThenPlaysTheBundledTimeline() throws Exception {
        // With storage denied, the level asks for it with request code 20 and does not give its
        // video a prepared listener until the result arrives.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        video = test.findViewById(R.id.videoView);
        assertEquals(20, shadowOf(test).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(video).getOnPreparedListener());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call the result callback on its own, so the test calls it after
        // granting.
        test.onRequestPermissionsResult(20, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The video path must open through the content resolver, which proves that it points at
        // readable bundled content.
        assertNotNull(app.getContentResolver().openInputStream(Uri.parse(shadowOf(video).getVideoPath())));
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        View region = test.findViewById(R.id.region7);
        // region7 is armed at 2000, the video loops back to it from 4000, and a tap jumps to 5000.
        video.seekTo(2000);
        until(region::hasOnClickListeners);
        video.seekTo(4000);
        until(() -> video.getCurrentPosition() == 2000);
        assertTrue(shows(test.findViewById(R.id.hand)));
        region.performClick();
        assertEquals(5000, video.getCurrentPosition());
        SpeechEvaluator.hear("cat");
        video.seekTo(7000);
        until(() -> "100".equals(text(test.findViewById(R.id.scoreText))));
        assertEquals("read_word", category(test, "mIse"));
        until(video::isPlaying);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The expected queue is read from the same bundled asset the level plays.
        Object complete = JSON.parseObject(FileUtils.readAsset("json/Level1Class3_android.json", app))
                .getJSONObject("data").get("complete");
        // peek leaves the intent in place for opened to take, and keeps a copy to start the next
        // screen with.
        Intent next = shadowOf(test).peekNextStartedActivity();
        opened(test, TopicVideoActivity.class, complete, 60, "Level1Class3");
        TopicVideoActivity clip = Robolectric.buildActivity(TopicVideoActivity.class, next).setup().get();
        // The clip of the handed-on queue's first entry plays from a raw resource URI inside the
        // app package.
        assertEquals("android.resource://com.fenririx.panda/raw/practice_intro",
                shadowOf((VideoView) clip.findViewById(R.id.video_player)).getVideoPath());
    }

    @Test
    public void timelineFiresEventsAtTheirTimesOnceAndOnlyTheArmedRegionJumps() {
        CourseActivity course = course();
        View region = course.findViewById(R.id.region5);
        // At 900, before the event at 1000, region5 is not armed yet, so a tap leaves the position
        // unchanged.
        video.seekTo(900);
        ticks();
        region.performClick();
        assertEquals(900, video.getCurrentPosition());
        video.seekTo(1000);
        until(region::hasOnClickListeners);
        // Only region5 is armed at 1000; a tap on region4 must not move the video.
        course.findViewById(R.id.region4).performClick();
        assertEquals(1000, video.getCurrentPosition());
        // Two loops show that the region stays armed each time the video returns to 1000.
        for (int loop = 0; loop < 2; loop++) {
            video.seekTo(3000);
            until(() -> video.getCurrentPosition() == 1000);
        }
        region.performClick();
        assertEquals(4000, video.getCurrentPosition());
        // The jump removes the listener, so a region fires at most once.
        assertFalse(region.hasOnClickListeners());
        // At 4900 nothing pauses yet. The pause at 5000 happens once, and ticks after the resume
        // must not pause again.
        video.seekTo(4900);
        ticks();
        assertTrue(video.isPlaying());
        video.seekTo(5000);
        until(() -> !video.isPlaying());
        until(video::isPlaying);
        ticks();
        assertTrue(video.isPlaying());
        // After a passing reading at 6000 the pause is not repeated, and the evaluation layout
        // stays hidden.
        SpeechEvaluator.hear("apple");
        video.seekTo(6000);
        until(() -> !video.isPlaying());
        until(video::isPlaying);
        ticks();
        assertTrue(video.isPlaying());
        assertFalse(shows(course.findViewById(R.id.eval_layout)));
    }

    @Test
    public void aCourseWithoutItsControlFileCloses() {
        // Started without its jsonName extra, the course closes at once.
        assertTrue(Robolectric.buildActivity(CourseActivity.class).setup().get().isFinishing());
    }

    @Test
    public void timelinesFireUnderADecimalCommaLocaleAndAtTimesSkippedBetweenTicks() {
        Locale locale = Locale.getDefault();
        // German formatting uses a decimal comma; region events must still fire under it.
        Locale.setDefault(Locale.GERMANY);
        try {
            CourseActivity course = course();
            video.seekTo(900);
            ticks();
            // Jumping from 900 to 1100 steps over 1000 between ticks, so the event must fire on
            // the first tick past its time. The level is checked the same way from 1900 to 2100.
            video.seekTo(1100);
            until(course.findViewById(R.id.region5)::hasOnClickListeners);
            TestActivity test = level().get();
            video.seekTo(1900);
            ticks();
            video.seekTo(2100);
            until(test.findViewById(R.id.region7)::hasOnClickListeners);
        } finally {
            // Restores the default locale so that later tests run under the one they started with.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void closedScreensStopTheirTimelinesAndEvaluationsEvenWhenPreparedTwice() {
        CourseActivity course = course();
        // A second prepared call, as on coming back from the background, must not leave a second
        // timer running after destroy.
        shadowOf(video).getOnPreparedListener().onPrepared(null); // back from the background
        screen.pause().stop().destroy();
        // The first ticks drain work posted before destroy. After that, seeking to 1000 must not
        // arm the region.
        ticks(); // what the timer had posted before
        video.seekTo(1000);
        ticks();
        assertFalse(course.findViewById(R.id.region5).hasOnClickListeners());

        ActivityController<TestActivity> level = level();
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        level.pause().stop().destroy();
        ticks();
        video.seekTo(2000);
        ticks();
        assertFalse(level.get().findViewById(R.id.region7).hasOnClickListeners());

        ActivityController<TestActivity> reading = level();
        video.seekTo(2000);
        until(reading.get().findViewById(R.id.region7)::hasOnClickListeners);
        reading.get().findViewById(R.id.region7).performClick();
        video.seekTo(7000);
        // The evaluating layout shows that a reading is in progress when the screen is destroyed.
        // A reading heard afterwards must leave the score text empty.
        until(() -> shows(reading.get().findViewById(R.id.rl_evaluating)));
        reading.pause().stop().destroy();
        SpeechEvaluator.hear("cat");
        ticks();
        assertEquals("", text(reading.get().findViewById(R.id.scoreText)));
    }
}
