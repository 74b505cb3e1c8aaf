/*
 * Gives each Robolectric test the application, a fresh course API server and granted microphone
 * and storage permissions, and after the test waits for the HTTP client's thread pool to drain
 * before stopping that server. Tests move time in two ways: waitUntil sleeps in real time so
 * background threads make progress and then idles the main looper so the results they posted run,
 * while advance moves the looper's clock so delayed handlers fire. startApp builds the splash
 * screen, steps its clock until it starts another screen and hands that intent to open. unzip
 * chains a download, a wait on its progress callback and unpacking, then reads one JSON file from
 * the unpacked folder.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.ui.activity.MainActivity;
import com.fenririx.panda.ui.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.net.ApiUrls;
import app.net.HttpClient;
import app.util.FileUtils;
import courseapi.ApiServer;

/**
 * What the job tests share: the course API stand-in running on the setting's address with fresh
 * state for each test, the permissions a user grants, and ways to let the app's threads, handlers
 * and timers run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {

    /**
     * Set before every test; subclasses use it for the storage dir, string resources and the
     * shared started-screen queue.
     */
    protected Application app;
    /**
     * One per test, stopped in stopServer; subclasses may stop it early or lock on it to hold back
     * its answers.
     */
    protected ApiServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start();
        // Granted before any screen starts, so permission checks pass unless a test denies a
        // permission again after this method has run.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's MediaPlayer plays any clip as 300 ms of nothing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        // Requests still under way answer within this test, not on the next test's main looper.
        Field executor = HttpClient.class.getDeclaredField("executor");
        // The pool is read from the instance that getInstance returns, so the wait below watches
        // the same executor the app's requests run on.
        executor.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) executor.get(HttpClient.getInstance(null));
        // Both counts must be zero, because a task still in the queue has not yet started and so
        // is not counted as active.
        waitUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // One more idle runs the callbacks that the last finished request posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The server stops only after the requests have finished, so none of them meets a closed
        // server.
        server.stop();
    }

    /** Lets background work (requests, downloads) land on the main thread until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        // At most 250 rounds of 20 ms, about 5 s of real time; the condition is checked before
        // each round, so one that already holds returns without sleeping.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than letting the loop carry on.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This last check counts the results that landed during the final round.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting");
    }

    /** Moves the app's clock on by ms, running the handlers and timers that fall due. */
    protected void advance(long ms) {
        // idleFor moves the shadowed clock forward and runs every message that becomes due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the app from its launcher and returns the main screen the splash opens. */
    protected MainActivity startApp() {
        // setup() takes the splash screen through create, start and resume.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil(() -> {
            // Each round also moves the clock 100 ms, so a delayed start from the splash can fire;
            // peek leaves the intent in the queue for open to take.
            advance(100);
            return shadowOf(welcome).peekNextStartedActivity() != null;
        });
        return open(welcome, MainActivity.class);
    }

    /** Opens the screen that `from` started last, checking that it is of the given class. */
    protected <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so the next call returns the
        // screen started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The screen is built from the intent itself, so its extras reach it.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Downloads BASE/files/name.zip into the storage dir and unzips it there; returns file's JSON. */
    protected JSONObject unzip(String name, String file) {
        String zip = FileUtils.getStorageDir(app) + "/" + name + ".zip";
        // A one-element array, so the lambda can set it.
        boolean[] done = {false};
        // Only a progress report of exactly 100 marks the download as done.
        FileUtils.downloadFile(ApiUrls.BASE + "files/" + name + ".zip", zip, p -> done[0] = p == 100);
        waitUntil(() -> done[0]);
        FileUtils.unzip(zip);
        // The read path assumes the archive unpacks into a folder named after the zip.
        return JSON.parseObject(FileUtils.readFile(FileUtils.getStorageDir(app) + "/" + name + "/" + file));
    }
}
