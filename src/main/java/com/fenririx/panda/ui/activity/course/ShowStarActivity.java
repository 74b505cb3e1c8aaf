/*
 * Plays a bundled reward video once, then closes and returns result code 19 to the course screen
 * that opened it, which passes its own step number upward. The back button also returns 19, but
 * first calls ActivityStack.finishAllOf for ReadActivity and for TeacherCallActivity.
 */
package com.fenririx.panda.ui.activity.course;

import app.util.ActivityStack;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.fenririx.panda.R;
import com.fenririx.panda.ui.activity.BaseActivity;

public class ShowStarActivity extends BaseActivity implements View.OnClickListener {
    public VideoView videoView;
    public String jsonStr;

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.current_page_show_star);
        jsonStr = getIntent().getStringExtra("jsonStr");
        initVideo();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // setResult is called without an intent here, so the opener receives 19 with null
            // data.
            setResult(19);
            ActivityStack.getInstance().finishAllOf(ReadActivity.class);
            ActivityStack.getInstance().finishAllOf(TeacherCallActivity.class);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    public final void initVideo() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        videoView = findViewById(R.id.videoView);
        // The video is a raw resource, addressed by an android.resource URI built from the package
        // name and the resource id.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.get_a_big_start;
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The opening screens check for 19 in resultCode, not in requestCode, so this
                // value must stay 19.
                setResult(19);
                ActivityStack.getInstance().finishActivity(ShowStarActivity.this);
            }
        });
    }

    /**
     * Static accessor that returns the videoView field of the given instance.
     */
    public static VideoView getVideoView(ShowStarActivity activity) {
        return activity.videoView;
    }
}
