/*
 * Runs one picture-choice round taken from the first element of a JSON event list passed in the
 * intent, then either shows the final grade or hands the rest of the list to the next topic
 * screen. onCreate parses that element into gameBean and strips it from remainingJson, then calls
 * loadOptions before initViews, which needs options filled to size the progress row. A worker
 * thread waits, then messages handler, which shows question currentIndex and wires the two image
 * clicks. A correct click reaches showAnswerFeedback, which advances currentIndex and messages
 * handler again; after the last question it slides the layout away and calls onRoundEnd.
 */
package com.fenririx.panda.ui.activity.topic;

import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.ViewAnimations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.EventBean;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.entity.GameOptionBean;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopicTrainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Questions of the round, in order; filled once by loadOptions and indexed by currentIndex.
     */
    public List<GameOptionBean> options = new ArrayList<>();
    public ImageView promptImage;
    /**
     * Index into options of the question on screen; the handler reads this field rather than the
     * message's what value.
     */
    public int currentIndex = 0;
    public ImageView leftImage, rightImage;
    public LinearLayout slideLayout, progressLayout;
    public TextView scoreText;
    public View gradeOne, gradeBase, gradeThree;
    public RelativeLayout resultLayout;
    /**
     * Running score carried in from the previous screen as scoreNum; it is passed on to the next
     * screen.
     */
    public int score;
    public GameBean gameBean;
    /**
     * remainingJson holds the events still to run after this one, and an empty value means this
     * round ends the level; level keys the saved grade record.
     */
    public String remainingJson, level;
    public ImageView decorImage,finalImage;

    /**
     * Created on the main thread while the activity is constructed, so its messages and posts run
     * on the UI thread even when sent from the worker threads below.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // A screen left during the delay shows no more questions.
            if (isFinishing()) return;

            // Uses the shared field, not msg.what; both senders in this class pass currentIndex,
            // so the two match.
            GameOptionBean bean = options.get(currentIndex);
            //播放此题开头的音频
            AudioPlayer.play(TopicTrainActivity.this, Uri.parse(FileUtils.getStorageDir(TopicTrainActivity.this) + bean.getOptionAudio()));

            // Media names in the option are relative and are appended to the app storage
            // directory.
            File pfile = new File(FileUtils.getStorageDir(TopicTrainActivity.this) + bean.getOptionImage());
            Glide.with(TopicTrainActivity.this).load(pfile).into(promptImage);
            ViewAnimations.fadeIn(promptImage);

            //加载左右两张图片
            String[] imgArr = bean.getOptionArray().split(",");

            // optionArray must hold at least two comma-separated file names: the first goes to the
            // left image, the second to the right.
            File leftImgFile = new File(FileUtils.getStorageDir(TopicTrainActivity.this) + imgArr[0]);
            Glide.with(TopicTrainActivity.this).load(leftImgFile).into(leftImage);
            ViewAnimations.fadeIn(leftImage);

            File rightImgFile = new File(FileUtils.getStorageDir(TopicTrainActivity.this) + imgArr[1]);
            Glide.with(TopicTrainActivity.this).load(rightImgFile).into(rightImage);
            ViewAnimations.fadeIn(rightImage);

            // correctPosition 1 makes the left image the right answer; any other value makes the
            // right image correct, as the mirrored check in the right listener shows.
            leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bean.getCorrectPosition() == 1){
                        // The prompt image is passed on so it can be shown in the progress slot
                        // for this question.
                        showAnswerFeedback(leftImage, rightImage, bean.getOptionImage());
                    } else {
                        //选择错误 抖动
                        AudioPlayer.playAsset(TopicTrainActivity.this, "audio/zaixiangxiang.mp3");
                        ViewAnimations.shake(leftImage);
                    }
                }
            });

            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bean.getCorrectPosition() == 1){
                        //选择错误 抖动
                        AudioPlayer.playAsset(TopicTrainActivity.this, "audio/zaixiangxiang.mp3");
                        ViewAnimations.shake(rightImage);
                    } else {
                        showAnswerFeedback(rightImage, leftImage, bean.getOptionImage());
                    }
                }
            });
        }
    };

    /**
     * Copies the option array from gameBean; with no gameBean the round has no questions.
     */
    public final void loadOptions() {
        if (gameBean != null) {
            options.addAll(Arrays.asList(gameBean.getGameOption()));
        }
    }

    public final void initViews() {
        findViewById(R.id.icon_back).setOnClickListener(this::onClick);
        promptImage = findViewById(R.id.train_prompt_image);
        leftImage = findViewById(R.id.train_left_image);
        rightImage = findViewById(R.id.train_right_image);
        slideLayout = findViewById(R.id.slide_layout);
        scoreText = findViewById(R.id.topic_score);
        gradeOne = findViewById(R.id.game_result_one);
        gradeBase = findViewById(R.id.game_result_base);
        gradeThree = findViewById(R.id.game_result_three);
        resultLayout = findViewById(R.id.result_layout);
        progressLayout = findViewById(R.id.progress_layout);
        decorImage = findViewById(R.id.decor_image);
        finalImage = findViewById(R.id.final_image);

        // Adds one car per question except the last, whose answer goes to finalImage instead; e.g.
        // 5 options give 4 cars at indexes 0 to 3, matching currentIndex 0 to 3 in
        // showAnswerFeedback.
        for (int i = 0; i < options.size() - 1; i++) {
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_progress, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dp2px(this, 130.0F));
            layout.setLayoutParams(params);
            // Child 0 of each item gets a car picture that cycles through four drawables by index;
            // indexes above 11 match no case and keep the layout's own image. Child 1 is left for
            // the answer picture.
            switch (i){
                case 0:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_frame);
                    break;
                case 1:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car);
                    break;
                case 2:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_engine);
                    break;
                case 3:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_before);
                    break;
                case 4:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_frame);
                    break;
                case 5:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car);
                    break;
                case 6:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_engine);
                    break;
                case 7:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_before);
                    break;
                case 8:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_frame);
                    break;
                case 9:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car);
                    break;
                case 10:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_engine);
                    break;
                case 11:
                    ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.train_car_before);
                    break;
            }

            progressLayout.addView(layout);
        }

        // Waits 7 seconds off the UI thread after the title audio started in onCreate, then asks
        // handler to show question 0.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    //延迟后显示第一题
                    Thread.sleep(7000L);
                    handler.sendEmptyMessage(currentIndex);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Called on a correct choice: marks the answer in the progress row and fades the question out,
     * then after 2 seconds either shows the next question or ends the round.
     */
    public void showAnswerFeedback(View trueView, View falseView, String prompt) {

        // Clearing both listeners keeps repeat taps from running this method again for the same
        // question.
        trueView.setOnClickListener(null);
        falseView.setOnClickListener(null);

        // After 2 seconds the images get the activity's onClick, which acts only on icon_back, so
        // they stay inert until handler installs the next question's listeners.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trueView.setOnClickListener(TopicTrainActivity.this::onClick);
                falseView.setOnClickListener(TopicTrainActivity.this::onClick);
            }
        }, 2000);
        AudioPlayer.playAsset(this, "audio/xiaochu.wav");
        //更换上面的图标,移除当前图片
        ImageView currentImage;
        // The last question has no car in progressLayout, so its answer goes into finalImage;
        // earlier ones go into child 1 of car currentIndex.
        if (currentIndex == options.size() - 1) {
            currentImage = finalImage;
        } else {
            currentImage = (ImageView) ((RelativeLayout) progressLayout.getChildAt(currentIndex)).getChildAt(1);
        }

        File pfile = new File(FileUtils.getStorageDir(this) + prompt);

        currentImage.setVisibility(View.VISIBLE);
        Glide.with(this).load(pfile).into(currentImage);
        ViewAnimations.fadeIn(currentImage);

        ViewAnimations.fadeOut(promptImage);
        ViewAnimations.fadeOut(trueView);
        ViewAnimations.fadeOut(falseView);
        // Sleeps on a worker thread and routes view work back through handler; on the
        // final-question path the TranslateAnimation object is built here.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(2000);
                    // e.g. with 5 options, currentIndex 4 is the last question and triggers the
                    // closing slide instead of another message.
                    if (currentIndex + 1 == options.size()) {
                        //进行过场动画
                        AudioPlayer.playAsset(TopicTrainActivity.this, "audio/train.wav");
                        Thread.sleep(2000);
                        // Moves slideLayout left by its x plus its right edge, which carries it
                        // fully past the left side over 2 seconds.
                        TranslateAnimation animation = new TranslateAnimation(0f, -(slideLayout.getX() + slideLayout.getRight()), 0f, 0f);
                        animation.setDuration(2000);
                        animation.setInterpolator(new DecelerateInterpolator());

                        handler.post(() -> slideLayout.startAnimation(animation));

                        // Fires as the 2-second slide ends; hiding the layout keeps it from
                        // reappearing at its old position once the animation stops.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A screen left during the closing slide ends here.
                                if (isFinishing()) return;
                                slideLayout.setVisibility(View.GONE);
                                onRoundEnd();
                            }
                        }, 2000);
                    } else {
                        // Incremented on this worker thread before the message is sent, so handler
                        // reads the new index.
                        currentIndex++;
                        handler.sendEmptyMessage(currentIndex);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Ends this screen: with no events left it shows and saves the grade; otherwise it starts the
     * screen for the next event and passes on the list, score and level.
     */
    public void onRoundEnd() {

        if (TextUtils.isEmpty(remainingJson)) {
            AudioPlayer.playAsset(this, "audio/feichangbang.mp3");

            //成绩判断
            if (score < 60) score = 60;
            // Scores below 60 were just raised to 60, so the first branch below is reached only at
            // exactly 60.
            scoreText.setText(score + "");
            int grade = 2;

            // Grades: up to 60 gives 1, 61 to 75 gives 2, above 75 gives 3; e.g. score 70 gives
            // grade 2.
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

            // Records are stored as comma-terminated level&grade items, e.g. "3&1,5&2,".
            String record = StudyApplication.getInstance().getSettings().getLevelRecords();

            // An entry is present only when its level part equals level exactly; the loop below
            // replaces that entry.
            if (("," + record).contains("," + level + "&")) {
                // Rebuilds the whole string, e.g. level "5" with grade 3 turns "3&1,5&2," into
                // "3&1,5&3,". Each item must contain '&', since its level part is cut at that
                // character.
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
                // A new level is appended with its own trailing comma, which keeps the format.
                record = record + level + "&" + grade + ",";
                StudyApplication.getInstance().getSettings().saveLevelRecords(record);
            }

            resultLayout.setVisibility(View.VISIBLE);

            // Leaves the result panel up for 5 seconds before closing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityStack.getInstance().finishActivity(TopicTrainActivity.this);
                }
            }, 5000);

        } else {
            // The first remaining event picks the next screen: GAME type 1 or 2, or VIDEO. Any
            // other event starts nothing, but this screen still closes.
            List<EventBean> events = JSON.parseArray(remainingJson, EventBean.class);
            EventBean currentEvent = events.get(0);

            Intent intent = null;
            if (currentEvent.getEvent().equals("GAME")){
                if (currentEvent.getGameType() == 1){
                    intent = new Intent(TopicTrainActivity.this, TopicLinkActivity.class);
                } else if (currentEvent.getGameType() == 2){
                    intent = new Intent(TopicTrainActivity.this, TopicJudgeActivity.class);
                }
            } else if (currentEvent.getEvent().equals("VIDEO")){
                intent = new Intent(TopicTrainActivity.this, TopicVideoActivity.class);
            }
            if (intent != null) {
                // The full remaining list is passed, with the next event still at its head.
                intent.putExtra("jsonStr", remainingJson);
                intent.putExtra("scoreNum", score);
                intent.putExtra("level", level);
                startActivity(intent);
            }
            ActivityStack.getInstance().finishActivity(TopicTrainActivity.this);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.icon_back: {
                ActivityStack.getInstance().finishActivity(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_topic_train);

        remainingJson = getIntent().getStringExtra("jsonStr");
        score = getIntent().getIntExtra("scoreNum", 0);
        level = getIntent().getStringExtra("level");

        // With no events the screen closes at once and no views are set up.
        if (TextUtils.isEmpty(remainingJson)) {
            ActivityStack.getInstance().finishActivity(this);
        } else {
            //取出列表第一个作为title启动音
            JSONArray array = JSON.parseArray(remainingJson);
            // Only the first element is parsed as this round's GameBean; its gameAudio plays as
            // the round's title sound.
            gameBean = JSON.parseObject(array.get(0).toString(), GameBean.class);

            AudioPlayer.play(this, Uri.parse(FileUtils.getStorageDir(this) + gameBean.getGameAudio()));

            // e.g. a 3-event list leaves 2 for the next screens; a 1-event list leaves an empty
            // string, which onRoundEnd takes to mean the last screen.
            if (array.size() > 1) {
                array.remove(array.get(0));
                remainingJson = array.toJSONString();
            } else {
                remainingJson = "";
            }

            // loadOptions must run first because initViews sizes the progress row from options.
            loadOptions();
            initViews();
        }
    }

    @Override
    public Activity getActivity() {
        return null;
    }
}
