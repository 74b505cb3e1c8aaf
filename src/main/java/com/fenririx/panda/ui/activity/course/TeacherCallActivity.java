/*
 * Shows a teacher video that waits behind a hint overlay until the user taps the animation on it.
 * The intent's JSON supplies the video URL, which is played through the application cache's proxy.
 * When the video ends, steps below 5 open the star screen, and its result 19 is passed upward with
 * resultStep 5; step 5 and later just close.
 */
package com.fenririx.panda.ui.activity.course;

import app.util.ActivityStack;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.BaseActivity;

public class TeacherCallActivity extends BaseActivity implements View.OnClickListener {
    public VideoView videoView;
    public String videoUrl;
    public RelativeLayout hintLayout;
    public LottieAnimationView animationView;
    public int courseStep;
    public String jsonStr;

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only ShowStarActivity sets 19. The step is passed upward as resultStep 5, and this
        // screen closes.
        if (resultCode == 19) {
            Intent intent = new Intent();
            intent.putExtra("resultStep", 5);
            setResult(19, intent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.current_page_teacher_call);
        courseStep = getIntent().getIntExtra("courseStep", 0);
        jsonStr = getIntent().getStringExtra("jsonStr");
        // With no JSON, it calls finishAll and returns before any view is bound or any listener is
        // set.
        if (TextUtils.isEmpty(jsonStr)) {
            ActivityStack.getInstance().finishAll();
            return;
        }
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        videoUrl = jsonObject.getString("videoUrl");
        initViews();
    }

    public final void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        videoView = findViewById(R.id.videoView);
        String proxyUrl = StudyApplication.getCache(this).getProxyUrl(videoUrl);
        // No prepared listener is set, so the video does not start on its own; onClick starts it.
        videoView.setVideoPath(proxyUrl);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Steps 0 to 4 open the star screen and wait for its result. From step 5 on, the
                // screen closes without setting a result.
                if (courseStep < 5) {
                    Intent intent = new Intent(TeacherCallActivity.this, ShowStarActivity.class);
                    startActivityForResult(intent, 19);
                } else {
                    ActivityStack.getInstance().finishActivity(TeacherCallActivity.this);
                }
            }
        });
        hintLayout = findViewById(R.id.rl_hint);
        animationView = findViewById(R.id.clickAnimation);
        animationView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            ActivityStack.getInstance().finishActivity(this);
        } else if (id == R.id.clickAnimation) {
            // A tap on the animation stops it, removes the hint overlay and starts playback.
            animationView.pauseAnimation();
            hintLayout.setVisibility(View.GONE);
            videoView.start();
        }
    }

    /**
     * Static accessor that returns the courseStep read from the intent, or 0 if the extra was
     * missing.
     */
    public static int getCourseStep(TeacherCallActivity activity) {
        return activity.courseStep;
    }
}
