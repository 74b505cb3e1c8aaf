/*
 * Tests app start-up against the course API server that JobsBase provides. A normal start must
 * store a token and reach the main screen. With the server stopped, a saved token must still reach
 * the main screen once the splash ends, while no token must leave the welcome screen where it is.
 * A failed token request must show the network-error toast and then be repeated until the
 * restarted server answers.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;

import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.MainActivity;
import com.fenririx.panda.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import courseapi.ApiServer;

public class StartJobsTest extends JobsBase {

    @Test
    public void startSavesTheTokenAndOpensTheMainScreen() {
        MainActivity main = startApp();
        assertFalse(TextUtils.isEmpty(StudyApplication.getInstance().getSettings().getToken()));
        assertEquals(MainActivity.class, main.getClass());
    }

    @Test
    public void withoutTheApiASavedTokenOpensTheMainScreenAfterTheSplashAndNoTokenStays() {
        server.stop();
        StudyApplication.getInstance().getSettings().setToken("saved");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Nothing may start just before the splash ends; with the next advance of 100, the switch
        // must fall between 2900 and 3000 of advanced time.
        advance(2900);
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        advance(100);
        open(welcome, MainActivity.class);
        assertTrue(welcome.isFinishing());

        // With no token and the API still stopped, twenty steps of 500 (10000 in all) must open
        // nothing.
        StudyApplication.getInstance().getSettings().setToken(null);
        WelcomeActivity alone = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        for (int i = 0; i < 20; i++) advance(500);
        assertNull(shadowOf(alone).peekNextStartedActivity());
    }

    @Test
    public void aFailedTokenRequestIsToldAndAskedAgain() {
        server.stop();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitUntil(() -> app.getString(R.string.network_error).equals(latestToast()));
        // stop cleared the running instance, so start builds and listens on a fresh one with empty
        // tokens and progress.
        server = ApiServer.start();
        // No call in the test asks again, so the app must retry by itself; stepping 100 at a time
        // lets its timers run until a screen opens.
        waitUntil(() -> {
            advance(100);
            return shadowOf(welcome).peekNextStartedActivity() != null;
        });
        open(welcome, MainActivity.class);
    }
}
