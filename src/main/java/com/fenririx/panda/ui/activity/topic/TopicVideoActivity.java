/*
 * Plays one video taken from the first element of a JSON event list passed in the intent, then
 * either shows the final grade or starts the screen for the next event. onCreate reads videoUrl
 * and strips that element from remainingJson before initPlayer binds the views and sets the video
 * path. Playback waits for the play button. When the video ends, the completion listener grades
 * and saves the level record, or forwards the remaining list, score and level.
 */
package com.fenririx.panda.ui.activity.topic;

import app.util.ActivityStack;
import app.util.AudioPlayer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.EventBean;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.util.List;

public class TopicVideoActivity extends BaseActivity implements View.OnClickListener {

    public VideoView videoView;
    /**
     * videoUrl comes from the first event; remainingJson holds the events after it and is empty
     * when this is the last screen.
     */
    public String videoUrl, remainingJson, level;
    public LottieAnimationView playButton;
    public RelativeLayout coverLayout, resultLayout;
    public TextView scoreText;
    public View gradeOne, gradeBase, gradeThree;
    /**
     * Score passed in as scoreNum; this screen only displays it or passes it on.
     */
    public int score;
    public ImageView backButton;


    /**
     * Binds views and prepares playback; it needs videoUrl set first, so onCreate calls it last.
     */
    public final void initPlayer() {
        backButton = findViewById(R.id.icon_back);
        backButton.setOnClickListener(this::onClick);
        playButton = findViewById(R.id.btn_play);
        playButton.setOnClickListener(this::onClick);
        coverLayout = findViewById(R.id.cover_layout);
        resultLayout = findViewById(R.id.result_layout);
        scoreText = findViewById(R.id.topic_score);
        gradeOne = findViewById(R.id.game_result_one);
        gradeBase = findViewById(R.id.game_result_base);
        gradeThree = findViewById(R.id.game_result_three);
        videoView = findViewById(R.id.video_player);
        // Plays the cache's path for the URL read in onCreate.
        videoView.setVideoPath(StudyApplication.getCache(this).getProxyUrl(this.videoUrl));
        // Runs when the video ends: at the end of the level it shows the grade, otherwise the
        // chain moves to the next event.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (TextUtils.isEmpty(remainingJson)) {
                    AudioPlayer.playAsset(TopicVideoActivity.this, "audio/977.mp3");
                    coverLayout.setVisibility(View.GONE);
                    scoreText.setText(score + "");
                    // Unlike the train round there is no floor at 60 here, so any score up to 60,
                    // including 0, gets grade 1; 61 to 75 gives 2 and above 75 gives 3.
                    int grade = 2;
                    if (score <= 60) {
                        grade = 1;
                        gradeBase.setBackgroundResource(R.drawable.btn_result_base_n);
                        gradeOne.setBackgroundResource(R.drawable.btn_result_one_y);
                        gradeThree.setBackgroundResource(R.drawable.btn_result_three_h);
                    } else if (score > 60 && score <= 75) {
                        grade = 2;
                        gradeBase.setBackgroundResource(R.drawable.btn_result_base_n);
                        gradeOne.setBackgroundResource(R.drawable.btn_result_base_y);
                        gradeThree.setBackgroundResource(R.drawable.btn_result_three_h);
                    } else {
                        grade = 3;
                        gradeBase.setBackgroundResource(R.drawable.btn_result_base_n);
                        gradeOne.setBackgroundResource(R.drawable.btn_result_base_y);
                        gradeThree.setBackgroundResource(R.drawable.btn_result_three_y);
                    }

                    String record = StudyApplication.getInstance().getSettings().getLevelRecords();

                    // Same level&grade record format as TopicTrainActivity: an existing entry for
                    // level is replaced in place, e.g. "5&1," becomes "5&3,", else a new entry is
                    // appended. Each stored item must contain '&'.
                    if (("," + record).contains("," + level + "&")) {
                        String[] items = record.split(",");
                        String updateString = "";
                        for (int i = 0; i < items.length; i++) {
                            String originRecord = items[i];
                            String oLevel = originRecord.substring(0, originRecord.indexOf("&"));
                            if (level.equals(oLevel)) {
                                originRecord = level + "&" + grade;
                            }
                            updateString = updateString + originRecord + ",";
                        }
                        if (!TextUtils.isEmpty(updateString)) {
                            StudyApplication.getInstance().getSettings().saveLevelRecords(updateString);
                        }
                    } else {
                        record = record + level + "&" + grade + ",";
                        StudyApplication.getInstance().getSettings().saveLevelRecords(record);
                    }

                    resultLayout.setVisibility(View.VISIBLE);

                    // The result panel stays for 5 seconds before the screen closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityStack.getInstance().finishActivity(TopicVideoActivity.this);
                        }
                    }, 5000);

                } else {
                    List<EventBean> events = JSON.parseArray(remainingJson, EventBean.class);
                    EventBean currentEvent = events.get(0);

                    Intent intent = null;
                    // A VIDEO event opens a fresh instance of this same screen, which strips its
                    // own first element. Unmatched events start nothing, and this screen closes
                    // either way.
                    if (currentEvent.getEvent().equals("GAME")){
                        if (currentEvent.getGameType() == 1){
                            intent = new Intent(TopicVideoActivity.this, TopicLinkActivity.class);
                        } else if (currentEvent.getGameType() == 2){
                            intent = new Intent(TopicVideoActivity.this, TopicJudgeActivity.class);
                        }
                    } else if (currentEvent.getEvent().equals("VIDEO")){
                        intent = new Intent(TopicVideoActivity.this, TopicVideoActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra("jsonStr", remainingJson);
                        intent.putExtra("scoreNum", score);
                        intent.putExtra("level", level);
                        startActivity(intent);
                    }
                    ActivityStack.getInstance().finishActivity(TopicVideoActivity.this);

                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides the cover and its animated button, starts playback, then shows the back
            // button.
            case R.id.btn_play: {
                playButton.pauseAnimation();
                coverLayout.setVisibility(View.GONE);
                videoView.start();
                backButton.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.icon_back: {
                ActivityStack.getInstance().finishActivity(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_topic_video);

        remainingJson = getIntent().getStringExtra("jsonStr");
        score = getIntent().getIntExtra("scoreNum", 0);
        level = getIntent().getStringExtra("level");

        // Closes without setting up the player when no events were passed.
        if (TextUtils.isEmpty(remainingJson)) {
            ActivityStack.getInstance().finishActivity(this);
        } else {
            JSONArray array = JSON.parseArray(remainingJson );
            // An empty or missing videoUrl closes the screen before any view is bound.
            videoUrl = array.getJSONObject(0).getString("videoUrl");

            if (TextUtils.isEmpty(videoUrl)){
                ActivityStack.getInstance().finishActivity(this);
                return;
            }

            // e.g. two events leave one for the next screen; one event leaves an empty string,
            // which marks this as the last screen.
            if (array.size() > 1) {
                array.remove(array.get(0));
                remainingJson = array.toJSONString();
            } else {
                remainingJson = "";
            }

            initPlayer();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
