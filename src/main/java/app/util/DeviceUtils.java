/*
 * Static helpers with no shared state: a device identifier, hiding the keyboard, dp to px, a bold
 * title typeface, and one-shot GIF playback with an end callback. playGifOnce starts a Glide GIF
 * load and, separately, schedules the callback after gifDuration, which decodes the same
 * resource's frame delays with Glide's StandardGifDecoder. The two are not linked, so the callback
 * does not wait for the image to load. getDeviceCode reads the content resolver from the
 * StudyApplication instance, so that application must already be created.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenririx.panda.ui.StudyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Device and view helpers.
 */
public class DeviceUtils {

    public static final String TAG = "DeviceUtils";

    /**
     * Called once when a one-shot animation has played to its end, on the main thread.
     */
    public interface AnimationEndCallback {
        void onAnimationEnd();
    }

    /**
     * A stable identifier of this device: Settings.Secure.ANDROID_ID, or, where that is empty (as
     * under Robolectric), a UUID made from the Build fields.
     */
    public static String getDeviceCode() {
        String id = Settings.Secure.getString(StudyApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The fallback is a name-based UUID (version 3, from an MD5 hash of the joined Build
        // fields), so the same Build values always give the same id.
        if (TextUtils.isEmpty(id)) {
            String build = Build.BRAND + Build.MANUFACTURER + Build.MODEL + Build.DEVICE + Build.BOARD
                    + Build.HARDWARE + Build.FINGERPRINT;
            id = UUID.nameUUIDFromBytes(build.getBytes(StandardCharsets.UTF_8)).toString();
        }
        return id;
    }

    /**
     * Hides the soft keyboard of the activity's window.
     */
    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used, which still identifies the
        // activity's window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The app's title typeface (there is no font asset: bold sans-serif).
     */
    public static void setTypeface(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    /**
     * Plays the GIF resource once in the ImageView (Glide asGif, loop count 1) and calls back on
     * the main thread when it has played through. The end is timed by the GIF's own frame delays,
     * read from the resource here, with a main-thread Handler, so it does not depend on Glide
     * drawing frames (which Robolectric does not do); a resource that is not a readable GIF calls
     * back at once. No callback comes once the activity is destroyed.
     */
    public static void playGifOnce(final Activity activity, int gifResId, ImageView imageView,
                                   final AnimationEndCallback callback) {
        Glide.with(activity).asGif().load(gifResId).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                // Returning false lets Glide handle the failure as usual; the timed callback below
                // still fires.
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                // A loop count of 1 stops the drawable after one pass; returning false lets Glide
                // put it on the target as usual.
                resource.setLoopCount(1);
                return false;
            }
        }).into(imageView);

        // Scheduled independently of the load, with the delay from gifDuration; a delay of 0 for
        // an unreadable resource runs it on the next main-loop turn.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the delay ends, so a screen closed meanwhile gets no callback; the
                // activity is referenced until then.
                if (!activity.isDestroyed()) {
                    callback.onAnimationEnd();
                }
            }
        }, gifDuration(activity, gifResId));
    }

    /**
     * The length of one loop of a GIF resource in ms (the sum of its frame delays), 0 when it
     * cannot be read as a GIF.
     */
    private static long gifDuration(Context context, int resId) {
        // The whole resource is read into memory, because the decoder takes a byte array.
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            StandardGifDecoder decoder = new StandardGifDecoder(
                    new GifBitmapProvider(Glide.get(context).getBitmapPool()));
            decoder.read(bytes.toByteArray());
            long duration = 0;
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                // getDelay gives each frame's delay in ms; e.g. 20 frames of 50 ms give 1000 ms.
                duration += decoder.getDelay(i);
            }
            decoder.clear();
            return duration;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot read GIF " + resId + ": " + e);
            return 0;
        }
    }
}
