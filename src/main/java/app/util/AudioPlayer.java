/*
 * Keeps a static FIFO of clips and at most one MediaPlayer; the state is touched only in Runnables
 * posted to the main looper and in MediaPlayer callbacks, which arrive on that looper because the
 * players are created there. enqueue adds a clip and calls playNext only when no player exists.
 * playNext opens the head of the queue and prepares it asynchronously. done releases the finished
 * player and calls playNext again, so clips play back to back until the queue is empty. reset
 * clears both the queue and the player, and done ignores callbacks from a player that is no longer
 * current.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;

/**
 * Plays short clips with MediaPlayer, one at a time. The methods may be called from any thread
 * and never block: the work is posted to the main thread and the player prepares asynchronously.
 * <p>
 * Overlap: a clip asked for while another is playing does not interrupt it; it is queued and
 * played right after (the screens often ask for a feedback clip and a "try again" clip in the same
 * tick and mean both to be heard). reset() stops the current clip and drops the queue. A clip
 * that cannot be opened is skipped.
 */
public class AudioPlayer {

    public static final String TAG = "AudioPlayer";

    /**
     * A single handler on the main looper; posting through it keeps enqueue and reset requests in
     * the order they were made.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Waiting clips; each is {path, assetPath}, one of the two null. Main thread only.
     */
    private static final LinkedList<String[]> queue = new LinkedList<>();
    /**
     * The player of the current clip, or null when idle; done compares against it to tell a
     * current callback from a stale one.
     */
    private static MediaPlayer player;
    /**
     * The application context from the latest enqueue, used by playNext to open assets, so no
     * activity is kept.
     */
    private static Context appContext;

    /**
     * Plays a file; the Uri is an absolute path without a scheme (a "file:" Uri works too).
     */
    public static void play(Context context, Uri uri) {
        // getPath drops the scheme, and playNext hands the remaining path to setDataSource as a
        // file path.
        enqueue(context, uri.getPath(), null);
    }

    /**
     * Plays a file from assets/, e.g. "audio/xiaochu.wav".
     */
    public static void playAsset(Context context, String assetPath) {
        enqueue(context, null, assetPath);
    }

    /**
     * Stops the clip that is playing and forgets the queued ones.
     */
    public static void reset() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                queue.clear();
                if (player != null) {
                    player.release();
                    // With player null, any later done call from the released player returns at
                    // the mp != player check.
                    player = null;
                }
            }
        });
    }

    private static void enqueue(Context context, final String path, final String assetPath) {
        final Context app = context.getApplicationContext();
        handler.post(new Runnable() {
            @Override
            public void run() {
                appContext = app;
                queue.add(new String[]{path, assetPath});
                // A clip added while a player exists waits here; done reaches it after the current
                // clip ends.
                if (player == null) {
                    playNext();
                }
            }
        });
    }

    private static void playNext() {
        String[] clip = queue.poll();
        if (clip == null) {
            return;
        }
        final MediaPlayer mp = new MediaPlayer();
        // Set before opening the source, so that done(mp) in the catch block matches the current
        // player and moves on to the next clip.
        player = mp;
        try {
            if (clip[1] != null) {
                // openFd works only on assets stored uncompressed; the offset and length select
                // the clip inside the package file.
                AssetFileDescriptor afd = appContext.getAssets().openFd(clip[1]);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mp.setDataSource(clip[0]);
            }
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer p) {
                    p.start();
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    done(p);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer p, int what, int extra) {
                    done(p);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for this player.
                    return true;
                }
            });
            mp.prepareAsync();
        } catch (Exception e) {
            // Robolectric's MediaPlayer throws IllegalArgumentException for media it was not told
            // about; a real one throws IOException for a missing file.
            Log.w(TAG, "cannot play " + (clip[1] != null ? clip[1] : clip[0]) + ": " + e);
            // Releases the player that failed to open and starts the next queued clip, so the
            // queue keeps moving.
            done(mp);
        }
    }

    /**
     * Releases a finished player and starts the next clip. A player released by reset is ignored.
     */
    private static void done(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        mp.release();
        player = null;
        playNext();
    }
}
