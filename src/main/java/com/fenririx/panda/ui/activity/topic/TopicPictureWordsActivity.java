/*
 * Runs a spoken picture-word game: for each option it shows two images, plays the option's audio,
 * then after a pause starts the speech evaluator on the option's keywords and shows a score.
 * messageHandler drives the flow, where a message's what is the index of the option to show and a
 * value past the last option ends the game. Evaluator results go through evaluatorListener,
 * handleResultText and showScore, which either accepts the score and moves on or asks for a retry
 * of the same keywords. Every delayed step checks resumed and is parked in skippedStep while
 * paused, to be posted again by onResume. When the options run out, the first entry still left in
 * the incoming JSON array picks the next activity, which gets the rest of the array, the level and
 * half the summed score.
 */
package com.fenririx.panda.ui.activity.topic;

import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.FileUtils;
import app.util.result.EvaluationResult;
import app.util.parser.ResultParser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.entity.GameOptionBean;
import com.fenririx.panda.ui.activity.BaseActivity;
import com.fenririx.panda.ui.widget.CircleProgress;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listens only for clicks on the close button, wired in initViews.
 */
public class TopicPictureWordsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled once by loadOptions in onCreate; a message's what value indexes into this list.
     */
    public List<GameOptionBean> options = new ArrayList<>();

    public LottieAnimationView leftAnim;
    public LottieAnimationView rightAnim;
    public ImageView leftImage;
    public ImageView rightImage;
    public RelativeLayout panelSuccess;
    public RelativeLayout panelEvaluating;
    public RelativeLayout panelResult;
    public CircleProgress progressCircle;
    public TextView scoreText;
    public View feedbackBackground;

    /**
     * Position of the next option to show. It is incremented when evaluation of the current option
     * starts, so during evaluation it already points past it. Example: message 0 shows option 0,
     * the delayed step sets index to 1, and the accepted result then sends message 1.
     */
    public int index = 0;
    /**
     * Sum of accepted scores across options, halved by integer division when passed on. Example:
     * accepted scores 80 and 65 give 145, passed on as 72.
     */
    public int scoreSum;

    public GameBean gameBean;
    public SpeechEvaluator evaluator;
    public String category, language, resultLevel;

    /**
     * After onCreate this holds the incoming array without its first entry, or an empty string
     * when that entry was the only one.
     */
    public String jsonStr;
    public String level;

    /**
     * Counts scored attempts at the current option and is reset when an option is shown. Once it
     * passes 1, the option's score is accepted without another retry.
     */
    public int wrongCount = 0;

    /**
     * Keywords of the current option, passed to startEvaluating both on the first try and on a
     * retry.
     */
    public String keywords;
    /**
     * Set true in onResume and false in onPause; every delayed step tests it before touching views
     * or the evaluator.
     */
    public boolean resumed = false;
    /**
     * A delayed step that came due while the activity was paused; onResume posts it again.
     */
    public Runnable skippedStep;

    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Any what at or past the list size, including every message when the list is empty,
            // takes the end-of-game branch.
            if (msg.what < options.size()) {
                GameOptionBean optionBean = options.get(msg.what);

                File fileLeft = new File(FileUtils.getStorageDir(TopicPictureWordsActivity.this) + optionBean.getOptionLeft());
                Glide.with(TopicPictureWordsActivity.this).load(fileLeft).into(leftImage);
                File fileRight = new File(FileUtils.getStorageDir(TopicPictureWordsActivity.this) + optionBean.getOptionRight());
                Glide.with(TopicPictureWordsActivity.this).load(fileRight).into(rightImage);
                keywords = optionBean.getKeyWords();
                // Each new option starts with no scored attempts, so showScore allows one retry
                // again.
                wrongCount = 0;
                AudioPlayer.play(TopicPictureWordsActivity.this, Uri.parse(FileUtils.getStorageDir(TopicPictureWordsActivity.this) + optionBean.getOptionAudio()));

                // Sets the category field and passes it on to the evaluator for this option.
                loadCategory(optionBean.getEvaluationType());
                // Evaluation begins only after the option's own pause time has elapsed.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is paused when the delay ends, this step is kept and
                        // onResume posts it again.
                        if (resumed) {
                            index++;
                            panelSuccess.setVisibility(View.VISIBLE);
                            panelEvaluating.setVisibility(View.VISIBLE);
                            panelResult.setVisibility(View.GONE);
                            rightAnim.pauseAnimation();
                            leftAnim.playAnimation();
                            // The progress circle fills over 5000 ms, the same as the default vad
                            // and speech timeouts set in applyEvaluatorParams.
                            progressCircle.setAnimTime(5000);
                            progressCircle.setValue(100);
                            evaluator.startEvaluating(keywords, null, evaluatorListener);

                        } else {
                            skippedStep = this;
                        }
                    }
                }, optionBean.getPauseTimeLong());
            } else {
                // With no games left there is no next screen, so this game is just left.
                if (TextUtils.isEmpty(jsonStr)) {
                    ActivityStack.getInstance().finishActivity(TopicPictureWordsActivity.this);
                    return;
                }
                // Only the first remaining entry is read: GAME with gameType 1 or 2, or VIDEO,
                // gives a next screen. For any other combination intent stays null, and the
                // activity neither starts anything nor finishes.
                JSONArray objects = JSON.parseArray(jsonStr);
                String event = ((JSONObject) objects.get(0)).getString("event");
                Integer gameType = ((JSONObject) objects.get(0)).getInteger("gameType");
                Intent intent = null;
                if (event.equals("GAME")) {
                    if (gameType == 1) {
                        intent = new Intent(TopicPictureWordsActivity.this, TopicLinkActivity.class);
                    } else if (gameType == 2) {
                        intent = new Intent(TopicPictureWordsActivity.this, TopicJudgeActivity.class);
                    }
                } else if (event.equals("VIDEO")) {
                    intent = new Intent(TopicPictureWordsActivity.this, TopicVideoActivity.class);
                }
                if (intent != null) {
                    intent.putExtra("jsonStr", jsonStr);
                    intent.putExtra("level", level);
                    // Integer division, so an odd sum loses its half point.
                    intent.putExtra("scoreNum", scoreSum / 2);
                    startActivity(intent);
                    ActivityStack.getInstance().finishActivity(TopicPictureWordsActivity.this);
                }
            }
        }
    };
    public EvaluatorListener evaluatorListener = new EvaluatorListener() {
        @Override
        public void onError(SpeechError speechError) {
            // A null error still takes the same reset path below.
            if (null != speechError) {
                Log.e("error:", "语音测评错误" + speechError.getErrorCode() + "," +
                        speechError.getErrorDescription());
                Log.e("error:", speechError.toString());
            } else {
                Log.d("error", "evaluator over");
            }
            // An error resets the circle and sends the already advanced index, so the option is
            // skipped without a score and nothing is added to scoreSum.
            progressCircle.setAnimTime(5);
            progressCircle.setValue(0);

            panelSuccess.setVisibility(View.GONE);
            leftAnim.pauseAnimation();
            messageHandler.sendEmptyMessage(index);
        }

        @Override
        public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {

            // Only the final result chunk is used; earlier chunks are ignored.
            if (isLast) {
                StringBuilder builder = new StringBuilder();
                builder.append(evaluatorResult.getResultString());
                if (!TextUtils.isEmpty(builder)) {
                    progressCircle.setAnimTime(5);
                    progressCircle.setValue(0);
                    handleResultText(builder.toString());
                } else {
                    // An empty final result counts as an attempt scored 0: the first time it leads
                    // to a retry, and on the next empty result the 0 is accepted.
                    wrongCount++;
                    showScore(0);
                }
            }
        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * Parses the evaluator text with ResultParser and scales its score by 20, truncating toward
     * zero. Example: 3.46 gives 69. A null parse result scores 0 but still counts as an attempt.
     */
    public void handleResultText(String text) {
        if (!TextUtils.isEmpty(text)) {
            EvaluationResult result = new ResultParser().parse(text);
            int sc = 0;
            if (result != null) {
                sc = (int) (result.score * 20);
            }
            wrongCount++;
            // From the second attempt on, a score below 60 is raised to 60
            if (wrongCount > 1 && sc < 60) {
                sc = 60;
            }
            showScore(sc);
        } else {
            wrongCount++;
            if (wrongCount == 2 && scoreSum < 60) {
                showScore(60);
            } else {
                showScore(0);
            }
        }
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    /**
     * Clearing resumed makes pending delayed steps park themselves in skippedStep instead of
     * running.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // A parked step is posted once and then cleared, so it does not run a second time on a
        // later resume.
        if (skippedStep != null) {
            messageHandler.post(skippedStep);
            skippedStep = null;
        }
    }

    @Override
    public void onDestroy() {
        // Drops every pending delayed step and message so none reach the views or the destroyed
        // evaluator.
        messageHandler.removeCallbacksAndMessages(null);
        if (evaluator != null) {
            evaluator.destroy();
        }
        super.onDestroy();
    }

    /**
     * A stored category setting takes precedence. Otherwise evaluationType 2 gives read_word, 3
     * gives read_sentence, and any other value gives read_syllable. The value is set on evaluator,
     * so this must run after onCreate has created it.
     */
    public final void loadCategory(int evaluationType) {
        SharedPreferences mSharedPreferences = getSharedPreferences("ise_settings",
                MODE_PRIVATE);
        category = mSharedPreferences.getString("category", evaluationType == 2 ? "read_word" : (evaluationType == 3 ? "read_sentence" : "read_syllable"));
        evaluator.setParameter("category", category);

    }

    /**
     * Reads the evaluator settings with their defaults and applies them. The category set here is
     * replaced for each option by loadCategory. When evaluator is null, the fields are still read
     * but nothing is applied.
     */
    public final void applyEvaluatorParams() {
        SharedPreferences mSharedPreferences = getSharedPreferences("ise_settings",
                MODE_PRIVATE);
        language = mSharedPreferences.getString("language", "zh_cn");
        category = mSharedPreferences.getString("category", "read_syllable");
        resultLevel = mSharedPreferences.getString("result_level", "complete");
        String vad_bos = mSharedPreferences.getString("vad_bos", "5000");
        String vad_eos = mSharedPreferences.getString("vad_eos", "5000");
        String speech_timeout = mSharedPreferences.getString("speech_timeout", "5000");

        if (null == evaluator) {
            // 评测对象创建失败
            return;
        }

        evaluator.setParameter("language", language);
        evaluator.setParameter("category", category);
        evaluator.setParameter("text_encoding", "utf-8");

        // 设置最长前端点
        evaluator.setParameter("vad_bos", vad_bos);

        // 设置最长后端点
        evaluator.setParameter("vad_eos", vad_eos);

        // 语音输入超时时间，即用户最多可以连续说多长时间；
        evaluator.setParameter("speech_timeout", speech_timeout);

        // 设置评测结果等级
        evaluator.setParameter("result_level", resultLevel);

        evaluator.setParameter("aue", "opus");
        evaluator.setParameter("audio_format", "wav");

        // 设置音频保存路径
        evaluator.setParameter("ise_audio_path",
                FileUtils.getStorageDir(this) + "/msc/ise" + ".wav");
    }

    /**
     * Accepts the score when it is above 60 or this is at least the second attempt; otherwise it
     * shows the score and retries. Exactly 60 on a first attempt is not accepted. The background
     * is bg_3 up to 60, bg_1 for 61 to 75, and bg_2 above 75.
     */
    public void showScore(int sc) {
        if (sc > 60 || wrongCount > 1) {
            // Only accepted scores are added, so a rejected first attempt never counts toward the
            // sum.
            scoreSum += sc;
            if (sc <= 60) {
                AudioPlayer.playAsset(TopicPictureWordsActivity.this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(TopicPictureWordsActivity.this, "audio/feichangbang.mp3");
            }
            if (sc <= 60) {
                feedbackBackground.setBackgroundResource(R.drawable.icon_evaluation_result_bg_3);
            } else if (sc > 60 && sc <= 75) {
                feedbackBackground.setBackgroundResource(R.drawable.icon_evaluation_result_bg_1);
            } else {
                feedbackBackground.setBackgroundResource(R.drawable.icon_evaluation_result_bg_2);
            }
            scoreText.setText(sc + "");
            panelEvaluating.setVisibility(View.GONE);

            panelResult.setVisibility(View.VISIBLE);

            rightAnim.playAnimation();
            // After 3200 ms the next option is requested through index, which was already advanced
            // when evaluation began.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (resumed) {
                        panelSuccess.setVisibility(View.GONE);
                        leftAnim.pauseAnimation();
                        messageHandler.sendEmptyMessage(index);
                    } else {
                        skippedStep = this;
                    }
                }
            }, 3200);
        } else {
            // Rejected branch: the same feedback as above, then a retry prompt.
            if (sc <= 60) {
                AudioPlayer.playAsset(TopicPictureWordsActivity.this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(TopicPictureWordsActivity.this, "audio/feichangbang.mp3");
            }
            if (sc <= 60) {
                feedbackBackground.setBackgroundResource(R.drawable.icon_evaluation_result_bg_3);
            } else if (sc > 60 && sc <= 75) {
                feedbackBackground.setBackgroundResource(R.drawable.icon_evaluation_result_bg_1);
            } else {
                feedbackBackground.setBackgroundResource(R.drawable.icon_evaluation_result_bg_2);
            }
            scoreText.setText(sc + "");
            panelEvaluating.setVisibility(View.GONE);

            panelResult.setVisibility(View.VISIBLE);

            rightAnim.playAnimation();
            AudioPlayer.playAsset(TopicPictureWordsActivity.this, "audio/zaishiyici.mp3");
            // After 3000 ms the same keywords are evaluated again; index is not changed, so the
            // retry belongs to the same option.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (resumed) {
                        panelSuccess.setVisibility(View.VISIBLE);
                        leftAnim.playAnimation();

                        panelEvaluating.setVisibility(View.VISIBLE);
                        panelResult.setVisibility(View.GONE);

                        rightAnim.pauseAnimation();
                        progressCircle.setAnimTime(5000);
                        progressCircle.setValue(100);
                        evaluator.startEvaluating(keywords, null, evaluatorListener);
                    } else {
                        skippedStep = this;
                    }
                }
            }, 3000);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        // The player is reset before finishing, so audio that is still playing stops with the
        // game.
        if (view.getId() == R.id.game_close) {
            AudioPlayer.reset();
            ActivityStack.getInstance().finishActivity(TopicPictureWordsActivity.this);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(TopicPictureWordsActivity.this);
        setContentView(R.layout.activity_topic_picturewords);
        jsonStr = getIntent().getStringExtra("jsonStr");
        level = getIntent().getStringExtra("level");
        // Without content the activity finishes at once and no evaluator is created.
        if (TextUtils.isEmpty(jsonStr)) {
            ActivityStack.getInstance().finishActivity(TopicPictureWordsActivity.this);
        } else {
            // The evaluator must exist before initViews, because applyEvaluatorParams and the
            // later per-option steps use it.
            evaluator = SpeechEvaluator.createEvaluator(TopicPictureWordsActivity.this, null);
            AudioPlayer.playAsset(TopicPictureWordsActivity.this, "audio/duyidu.mp3");
            JSONArray objects = JSON.parseArray(jsonStr);
            // The first entry is this game; the rest stay in jsonStr for the screen that follows.
            gameBean = JSON.parseObject(objects.get(0).toString(), GameBean.class);
            if (objects.size() > 1) {
                objects.remove(objects.get(0));
                jsonStr = objects.toJSONString();
            } else {
                jsonStr = "";
            }
            loadOptions();
            initViews();
        }
    }

    /**
     * A null gameBean leaves the list empty, so the first message goes straight to the end-of-game
     * branch.
     */
    public final void loadOptions() {
        if (gameBean != null) {
            options.addAll(Arrays.asList(gameBean.getGameOption()));
        }
    }

    /**
     * Must run after setContentView, since it looks up the views that the handler and listener
     * use. applyEvaluatorParams runs before the first option is posted, so loadCategory's
     * per-option category replaces the default.
     */
    public final void initViews() {
        findViewById(R.id.game_close).setOnClickListener(this::onClick);
        leftImage = findViewById(R.id.lefthand_image);
        rightImage = findViewById(R.id.righthand_image);
        leftAnim = findViewById(R.id.left_animation);
        rightAnim = findViewById(R.id.right_animation);

        progressCircle = findViewById(R.id.progress_circular);
        panelSuccess = findViewById(R.id.row_left);
        panelEvaluating = findViewById(R.id.row_evaluating);

        panelResult = findViewById(R.id.row_result);

        scoreText = findViewById(R.id.score_text);
        feedbackBackground = findViewById(R.id.feedback_background);

        applyEvaluatorParams();
        // The first option is shown 1500 ms after setup, or when the activity resumes if it is
        // paused by then.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumed)
                    messageHandler.sendEmptyMessage(index);
                else
                    skippedStep = this;
            }
        }, 1500);
    }
}
