/*
 * Runs one two-choice picture quiz taken from the head of a JSON event list. Afterwards it either
 * hands the rest of the list to the next activity or shows a star result. onCreate splits the
 * first event off into gameBean and keeps the remainder in jsonStr, initOptions copies its
 * options, and initViews schedules the first option. Each tap goes through onClick to
 * onCorrectAnswer or onWrongAnswer, which disable both images and re-enable them later through the
 * shared handler, so one answer per option is handled at a time. NextOptionTask advances
 * currentIndex and calls goNextOrFinish once every option has been used.
 */
package com.fenririx.panda.ui.activity.topic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.FileUtils;
import app.util.ViewAnimations;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.entity.GameOptionBean;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TopicJudgeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Events left after onCreate removed this activity's own event; an empty value marks the last
     * event, which goNextOrFinish treats as the end of the level.
     */
    public String jsonStr;

    /**
     * Score carried over from the previous activity (0 when absent); here it is only read, to pick
     * the star count and show the result.
     */
    public int scoreNum;

    /**
     * Level key used to build the "level&stars," record entry.
     */
    public String level;
    public GameBean gameBean;
    public ImageView optionImage1;
    public ImageView optionImage2;
    public LottieAnimationView lottieView;
    public View barView1;
    public View barView2;
    public View barView3;
    public TextView scoreText;
    public RelativeLayout resultLayout;

    /**
     * Options of the current game in array order; currentIndex points at the one on screen.
     */
    public List<GameOptionBean> options = new ArrayList<>();

    /**
     * Index into options; only NextOptionTask advances it, after a correct answer.
     */
    public int currentIndex = 0;
    /**
     * Shared handler for the delayed steps; onDestroy removes all its callbacks so none run after
     * the activity is gone.
     */
    public Handler handler = new Handler();

    /**
     * Hides the praise animation, then shows the next option or ends the game when none is left.
     */
    public static class NextOptionTask implements Runnable {
        private final TopicJudgeActivity activity;
        /**
         * The tapped (correct) image and the other image; EnableClickTask gives both their
         * listener back.
         */
        private final View chosenView;
        private final View otherView;

        public NextOptionTask(TopicJudgeActivity topicJudgeActivity, View chosenView, View otherView) {
            this.activity = topicJudgeActivity;
            this.chosenView = chosenView;
            this.otherView = otherView;
        }

        @Override
        public void run() {
            // Runs 3500 ms after the correct tap, so the praise animation started at 1000 ms has
            // played for about 2.5 s.
            this.activity.lottieView.setVisibility(View.GONE);
            this.activity.lottieView.pauseAnimation();
            this.activity.currentIndex++;
            // With 3 options, the third correct answer moves currentIndex to 3, which equals size
            // and ends the game instead of reading past the list.
            if (this.activity.currentIndex >= this.activity.options.size()) {
                this.activity.goNextOrFinish();
                return;
            }
            AudioPlayer.play(this.activity, Uri.parse(FileUtils.getStorageDir(this.activity) + this.activity.options.get(this.activity.currentIndex).getOptionAudio()));
            this.activity.showOption();
            // Clicks stay off for the new option's pause time, counted from when its audio starts.
            this.activity.handler.postDelayed(new EnableClickTask(this), this.activity.options.get(this.activity.currentIndex).getPauseTimeLong());
        }

        /**
         * Makes both option images clickable again.
         */
        public static class EnableClickTask implements Runnable {
            private final NextOptionTask task;

            public EnableClickTask(NextOptionTask nextOptionTask) {
                this.task = nextOptionTask;
            }

            @Override
            public void run() {
                // Restores the listeners removed in onCorrectAnswer; both views are the two option
                // images, so the pair becomes clickable for the new option.
                this.task.chosenView.setOnClickListener(this.task.activity);
                this.task.otherView.setOnClickListener(this.task.activity);
            }
        }
    }

    /**
     * Loads the current option's two images by splitting optionArray on commas and appending
     * entries 0 and 1 (e.g. "a.png,b.png") to the storage directory path. The array needs at least
     * two entries. Fading both images in also brings back an image that a previous correct answer
     * faded out.
     */
    public void showOption() {
        String[] split = this.options.get(this.currentIndex).getOptionArray().split(",");
        Glide.with(this).load(new File(FileUtils.getStorageDir(this) + split[0])).into(this.optionImage1);
        Glide.with(this).load(new File(FileUtils.getStorageDir(this) + split[1])).into(this.optionImage2);
        ViewAnimations.fadeIn(this.optionImage1);
        ViewAnimations.fadeIn(this.optionImage2);
    }

    /**
     * Plays the intro audio and binds the views; only the back button is clickable at once. The
     * first option appears after 2000 ms, and its audio plays and its images become clickable
     * after a further getPauseTimeLong delay.
     */
    public final void initViews() {
        AudioPlayer.playAsset(this, "audio/zhengquedaan.mp3");
        findViewById(R.id.iv_back).setOnClickListener(this);
        this.optionImage1 = findViewById(R.id.iv_option1);
        this.optionImage2 = findViewById(R.id.iv_option2);
        this.lottieView = findViewById(R.id.lottie_animation);
        this.scoreText = findViewById(R.id.tv_score);
        this.barView1 = findViewById(R.id.iv_bar1);
        this.barView2 = findViewById(R.id.iv_bar2);
        this.barView3 = findViewById(R.id.iv_bar3);
        this.resultLayout = findViewById(R.id.rl_result_layout);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TopicJudgeActivity.this.showOption();
                TopicJudgeActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // currentIndex is still 0 here, because no answer can be given before the
                        // listeners are set on the next lines.
                        AudioPlayer.play(TopicJudgeActivity.this, Uri.parse(FileUtils.getStorageDir(TopicJudgeActivity.this) + TopicJudgeActivity.this.options.get(TopicJudgeActivity.this.currentIndex).getOptionAudio()));
                        TopicJudgeActivity.this.optionImage1.setOnClickListener(TopicJudgeActivity.this);
                        TopicJudgeActivity.this.optionImage2.setOnClickListener(TopicJudgeActivity.this);
                    }
                }, TopicJudgeActivity.this.options.get(TopicJudgeActivity.this.currentIndex).getPauseTimeLong());
            }
        }, 2000L);
    }

    /**
     * A null bean, a null array or an empty array leaves options empty.
     */
    public final void initOptions() {
        if (this.gameBean != null && this.gameBean.getGameOption() != null && this.gameBean.getGameOption().length > 0) {
            for (int i = 0; i < this.gameBean.getGameOption().length; i++) {
                this.options.add(this.gameBean.getGameOption()[i]);
            }
        }
    }

    /**
     * Clicks are removed at once so a second tap cannot schedule another NextOptionTask. The
     * praise animation and audio start after 1000 ms, and the next option follows at 3500 ms.
     */
    public void onCorrectAnswer(View chosenView, View otherView) {
        AudioPlayer.playAsset(this, "audio/xiaochu.wav");
        ViewAnimations.fadeOut(chosenView);
        chosenView.setOnClickListener(null);
        otherView.setOnClickListener(null);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TopicJudgeActivity.this.lottieView.setVisibility(View.VISIBLE);
                TopicJudgeActivity.this.lottieView.playAnimation();
                AudioPlayer.playAsset(TopicJudgeActivity.this, "audio/feichangbang.mp3");
            }
        }, 1000L);
        this.handler.postDelayed(new NextOptionTask(this, chosenView, otherView), 3500L);
    }

    /**
     * A wrong answer changes neither currentIndex nor scoreNum. The hint audio plays at 500 ms and
     * both images are clickable again at 2500 ms, so the same option is retried.
     */
    public void onWrongAnswer(View chosenView, View otherView) {
        AudioPlayer.playAsset(this, "audio/cuowu.wav");
        ViewAnimations.shake(chosenView);
        chosenView.setOnClickListener(null);
        otherView.setOnClickListener(null);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayer.playAsset(TopicJudgeActivity.this, "audio/zaixiangxiang.mp3");
            }
        }, 500L);
        // Options stay disabled until the hint audio has had time to play
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chosenView.setOnClickListener(TopicJudgeActivity.this);
                otherView.setOnClickListener(TopicJudgeActivity.this);
            }
        }, 2500L);
    }

    /**
     * Shows the final result when no events remain, otherwise opens the activity for the next
     * event. On the result path a scoreNum of 50 gives 1 star, 70 gives 2 and 80 gives 3.
     */
    public void goNextOrFinish() {
        if (TextUtils.isEmpty(this.jsonStr)) {
            this.lottieView.setVisibility(View.GONE);
            this.lottieView.pauseAnimation();
            AudioPlayer.playAsset(this, "audio/977.mp3");
            this.scoreText.setText(this.scoreNum + "");
            // The default of 2 stars applies to scores 61 to 75, which reach the final else.
            int stars = 2;
            if (this.scoreNum <= 60) {
                this.barView2.setBackgroundResource(R.mipmap.btn_result_base_n);
                this.barView1.setBackgroundResource(R.mipmap.btn_result_one_y);
                this.barView3.setBackgroundResource(R.mipmap.btn_result_three_h);
                stars = 1;
            } else if (this.scoreNum <= 60 || this.scoreNum > 75) {
                stars = 3;
                this.barView2.setBackgroundResource(R.mipmap.btn_result_base_n);
                this.barView1.setBackgroundResource(R.mipmap.btn_result_base_y);
                this.barView3.setBackgroundResource(R.mipmap.btn_result_three_y);
            } else {
                this.barView2.setBackgroundResource(R.mipmap.btn_result_base_n);
                this.barView1.setBackgroundResource(R.mipmap.btn_result_base_y);
                this.barView3.setBackgroundResource(R.mipmap.btn_result_three_h);
            }
            // Records are stored as "level&stars," entries; an entry already present for this level is rewritten
            String records = StudyApplication.getInstance().getSettings().getLevelRecords();
            // An entry counts as present only when its level part equals the level exactly.
            if (("," + records).contains("," + this.level + "&")) {
                // The records are rebuilt entry by entry, so every other level keeps its place and
                // only the matching entry's star count changes; e.g. "1&2,2&3," with level 1 and 3
                // stars becomes "1&3,2&3,".
                String updatedRecords = "";
                for (String entry : records.split(",")) {
                    if (!entry.startsWith(this.level + "&")) {
                        updatedRecords = updatedRecords + entry + ",";
                    } else {
                        updatedRecords = updatedRecords + this.level + "&" + stars + ",";
                    }
                }
                // The rewritten entry keeps updatedRecords non-empty, so the records are always saved.
                if (!TextUtils.isEmpty(updatedRecords)) {
                    StudyApplication.getInstance().getSettings().saveLevelRecords(updatedRecords);
                }
            } else {
                // A level with no entry yet is appended; e.g. "1&2," plus level 2 with 1 star
                // gives "1&2,2&1,".
                StudyApplication.getInstance().getSettings().saveLevelRecords(records + this.level + "&" + stars + ",");
            }
            this.resultLayout.setVisibility(View.VISIBLE);
            // This delay uses a new Handler rather than the field, so onDestroy's
            // removeCallbacksAndMessages does not cancel it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityStack.getInstance().finishActivity(TopicJudgeActivity.this);
                }
            }, 5000L);
            return;
        }
        // jsonStr still holds the next event at index 0. The whole array is forwarded so the next
        // activity can split that event off itself, as onCreate does here.
        JSONArray events = JSON.parseArray(this.jsonStr);
        String event = ((JSONObject) events.get(0)).getString("event");
        Intent intent = null;
        if (event.equals("GAME")) {
            // gameType 1 opens the link game and 2 another judge round. Other types, and events
            // other than GAME or VIDEO, leave intent null, so nothing starts and this activity
            // stays open.
            int gameType = ((JSONObject) events.get(0)).getInteger("gameType");
            if (gameType == 1) {
                intent = new Intent(this, TopicLinkActivity.class);
            } else if (gameType == 2) {
                intent = new Intent(this, TopicJudgeActivity.class);
            }
        } else if (event.equals("VIDEO")) {
            intent = new Intent(this, TopicVideoActivity.class);
        }
        if (intent != null) {
            intent.putExtra("jsonStr", this.jsonStr);
            intent.putExtra("scoreNum", this.scoreNum);
            intent.putExtra("level", this.level);
            startActivity(intent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View view) {
        // Each option branch compares getCorrectPosition with the tapped image: 1 means the first
        // image is right, 2 the second. The tapped view is passed first, so it is the one faded or
        // shaken.
        switch (view.getId()) {
            case R.id.iv_back:
                ActivityStack.getInstance().finishActivity(this);
                return;
            case R.id.iv_option1:
                if (this.options.get(this.currentIndex).getCorrectPosition() == 1) {
                    onCorrectAnswer(this.optionImage1, this.optionImage2);
                    return;
                } else {
                    onWrongAnswer(this.optionImage1, this.optionImage2);
                    return;
                }
            case R.id.iv_option2:
                if (this.options.get(this.currentIndex).getCorrectPosition() == 2) {
                    onCorrectAnswer(this.optionImage2, this.optionImage1);
                    return;
                } else {
                    onWrongAnswer(this.optionImage2, this.optionImage1);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onDestroy() {
        // Drops every pending delayed task, such as NextOptionTask, so none touch views after
        // destruction.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered first, since every exit path here closes through
        // ActivityStack.finishActivity.
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_topic_judge);
        this.jsonStr = getIntent().getStringExtra("jsonStr");
        this.scoreNum = getIntent().getIntExtra("scoreNum", 0);
        this.level = getIntent().getStringExtra("level");
        // Without events there is no game to show, so the activity closes immediately.
        if (TextUtils.isEmpty(this.jsonStr)) {
            ActivityStack.getInstance().finishActivity(this);
            return;
        }
        JSONArray events = JSON.parseArray(this.jsonStr);
        // The first event becomes this screen's game, and the rest is kept for goNextOrFinish;
        // e.g. three events leave a two-event array, and a single event leaves an empty string.
        this.gameBean = JSON.parseObject(events.get(0).toString(), GameBean.class);
        if (events.size() > 1) {
            events.remove(events.get(0));
            this.jsonStr = events.toJSONString();
        } else {
            this.jsonStr = "";
        }
        initOptions();
        initViews();
    }
}
