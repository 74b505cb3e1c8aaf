/*
 * Plays a lesson video divided into nodes and offers a hint button that jumps to a set point
 * within the current node. The intent's JSON gives comma-separated nodeStart, nodeEnd and nodeSeek
 * lists in ms, read by the same index. A 100 ms timer shows the hint button once playback passes
 * the first node's start, and each tap seeks to the seek time of the node that holds the position.
 * When the video ends, step 0 opens the star screen and passes its result 19 upward with
 * resultStep 1; later steps just close.
 */
package com.fenririx.panda.ui.activity.course;

import app.util.ActivityStack;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class StudyActivity extends BaseActivity implements View.OnClickListener {
    public String jsonStr;
    public VideoView videoView;

    public String[] nodeStarts;
    public String[] nodeEnds;
    public String[] nodeSeeks;

    public ImageView hintImage;

    public Timer positionTimer;
    public TimerTask positionTask;
    public int courseStep;


    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only ShowStarActivity sets 19. The step is passed upward as resultStep 1, and this
        // screen closes.
        if (resultCode == 19) {
            Intent intent = new Intent();
            intent.putExtra("resultStep", 1);
            setResult(19, intent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.current_page_study);
        courseStep = getIntent().getIntExtra("courseStep", 0);
        jsonStr = getIntent().getStringExtra("jsonStr");
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            nodeStarts = jsonObject.getString("nodeStart").split(",");
            nodeEnds = jsonObject.getString("nodeEnd").split(",");
            nodeSeeks = jsonObject.getString("nodeSeek").split(",");
            initVideo(jsonObject.getString("videoUrl"));
            // The timer starts before the video is prepared. Because it checks isPlaying, it does
            // nothing until playback begins.
            startPositionTimer();
        } else {
            // Without JSON there is nothing to play, so the screen closes.
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            ActivityStack.getInstance().finishActivity(this);
        } else if (v.getId() == R.id.iv_hint) {
            // A tap is ignored while the video is paused or has not started yet.
            if (!videoView.isPlaying()) {
                return;
            }

            int currentPosition = videoView.getCurrentPosition();

            // Every node except the last matches when the position lies strictly between its start
            // and end. The last node matches anywhere past its start, so nodeEnd may have one
            // entry fewer. Example with nodeStart 1000,5000, nodeEnd 4000 and nodeSeek 500,4500: a
            // tap at 2000 seeks to 500, a tap at 6000 seeks to 4500, and a tap at 4500 does
            // nothing.
            for (int i = 0; i < nodeStarts.length; i++) {
                if (i == nodeStarts.length - 1 && currentPosition > Long.parseLong(nodeStarts[i])) {
                    videoView.seekTo(Integer.parseInt(nodeSeeks[i]));
                } else if (i <= nodeEnds.length - 1) {
                    if (currentPosition > Long.parseLong(nodeStarts[i]) && currentPosition < Long.parseLong(nodeEnds[i])) {
                        videoView.seekTo(Integer.parseInt(nodeSeeks[i]));
                    }
                }
            }
        }
    }

    public final void initVideo(String videoUrl) {
        findViewById(R.id.btn_back).setOnClickListener(this);
        hintImage = findViewById(R.id.iv_hint);
        hintImage.setOnClickListener(this);

        videoView = findViewById(R.id.videoView);
        // The video path is the proxy URL that the application cache returns for videoUrl.
        String proxyUrl = StudyApplication.getCache(this).getProxyUrl(videoUrl);
        videoView.setVideoPath(proxyUrl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only step 0 shows the star screen. From step 1 on, the screen closes without
                // setting a result.
                if (courseStep < 1) {
                    Intent intent = new Intent(StudyActivity.this, ShowStarActivity.class);
                    startActivityForResult(intent, 19);
                } else {
                    ActivityStack.getInstance().finishActivity(StudyActivity.this);
                }
            }
        });
    }

    /**
     * Shows the hint button once playback passes nodeStarts[0], then cancels the timer for good.
     * This needs hintImage to start GONE; otherwise the timer keeps running until onDestroy.
     */
    public void startPositionTimer() {
        positionTimer = new Timer();
        positionTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView.isPlaying() && videoView.getCurrentPosition() > Integer.parseInt(nodeStarts[0]) && hintImage.getVisibility() == View.GONE) {
                            hintImage.setVisibility(View.VISIBLE);
                            positionTimer.cancel();
                        }
                    }
                });
            }
        };
        positionTimer.schedule(positionTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        // Closed before the hint showed, the timer would otherwise keep running.
        if (positionTimer != null) positionTimer.cancel();
        super.onDestroy();
    }

    /**
     * These static accessors return the current fields of the given instance. The arrays and views
     * stay null until onCreate has parsed the JSON and initVideo has bound the views.
     */
    public static VideoView getVideoView(StudyActivity activity) {
        return activity.videoView;
    }

    public static int getCourseStep(StudyActivity activity) {
        return activity.courseStep;
    }

    public static String[] getNodeStarts(StudyActivity activity) {
        return activity.nodeStarts;
    }

    public static ImageView getHintImage(StudyActivity activity) {
        return activity.hintImage;
    }

    public static Timer getPositionTimer(StudyActivity activity) {
        return activity.positionTimer;
    }
}
