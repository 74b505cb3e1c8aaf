/*
 * Used by the game and course-video tests. Pausing the choreographer makes animations and their
 * end listeners run only as the clock is stepped, so play moves time in 16 ms frames. Every clip
 * that the media player prepares is recorded for heard to check. until combines frame-stepping
 * with real sleeps, so that background work can land while a game runs.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertTrue;

import app.util.FileUtils;

import com.fenririx.panda.ui.StudyApplication;

import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the game and course-video tests share: the clock runs frame by frame, so animations and
 * their end listeners run as on a device; the clips played are kept.
 */
public abstract class PlayBase extends JobsBase {

    /**
     * Every clip, in the order it was prepared.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void playFrameByFrame() {
        ShadowChoreographer.setPaused(true);
        // Replaces the provider set in JobsBase, since a superclass @Before method runs first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /** Whether the clip at this path under the storage dir was played. */
    protected boolean heard(String path) {
        // The path is taken relative to the storage dir.
        return played.contains(DataSource.toDataSource(FileUtils.getStorageDir(app) + path));
    }

    /** Moves the app's clock on by ms, one 16 ms frame at a time. */
    protected void play(long ms) {
        // For example, 40 ms runs as frames of 16, 16 and 8 ms.
        for (long t = 0; t < ms; t += 16) {
            advance(Math.min(16, ms - t));
        }
    }

    /** Plays on, 50 ms at a time with background work landing, until cond holds (at most 100 s). */
    protected void until(BooleanSupplier cond) {
        // 2000 rounds of 50 ms give at most 100 s on the app's clock.
        for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            play(50);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    protected static String records() {
        return StudyApplication.getInstance().getSettings().getLevelRecords();
    }
}
