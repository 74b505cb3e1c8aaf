/*
 * Sets up shared window behaviour for the app's screens. onCreate draws content under a light
 * status bar, keeps the screen on and builds a progress dialog, onResume applies the language
 * through ActivityStack, and onDestroy asks ActivityStack to finish whatever getActivity returns.
 * Each subclass must implement getActivity, and returning null skips that cleanup.
 */
package com.fenririx.panda.ui.activity;

import app.util.ActivityStack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.fenririx.panda.R;

/**
 * Base Activity
 * <p>
 * Lays content out behind the status bar, keeps the screen on and prepares a progress dialog
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Public so subclasses can show or dismiss it; it stays null until onCreate runs.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setImmersiveMode(this, true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        progressDialog = new ProgressDialog(this, R.style.CustomDialog);
        progressDialog.setMessage(getResources().getString(R.string.app_progress));
        progressDialog.setCancelable(true);
        // The back key can dismiss the dialog, but a touch outside it cannot.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public abstract Activity getActivity();

    @Override
    public void onDestroy() {
        // The null check lets a subclass opt out of the ActivityStack cleanup by returning null.
        if (getActivity() != null) {
            ActivityStack.getInstance().finishActivity(getActivity());
        }
        super.onDestroy();
    }

    /**
     * 设置全屏布局，lightStatusBar 为 true 时使用浅色状态栏
     */
    public static void setImmersiveMode(Activity activity, boolean lightStatusBar) {
        View decorView = activity.getWindow().getDecorView();
        if (lightStatusBar) {
            // The light status bar flag draws dark status bar icons so they stay readable over
            // light content.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    // Orientation requests are ignored.
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen returns to the foreground, not just once at creation.
        ActivityStack.applyLanguage(this, false);
    }
}
