/*
 * Plays a lesson video and pauses it at cue times so the learner's reading aloud can be scored by
 * a speech evaluator. The intent's JSON holds three comma-separated lists: cue times in ms,
 * evaluation types and texts, all read by the same index. Once the video is prepared, a 100 ms
 * timer watches the position. At a cue it pauses the video and starts an evaluation, the listener
 * turns the result into a 0-100 score, and showScore either evaluates the same text once more or
 * shows the score and resumes the video. When the video ends, a star screen may follow, and its
 * result is passed up to the caller.
 */
package com.fenririx.panda.ui.activity.course;

import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.result.EvaluationResult;
import app.util.parser.ResultParser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.BaseActivity;
import com.fenririx.panda.ui.widget.CircleProgress;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ReadActivity extends BaseActivity implements View.OnClickListener {
    public String jsonStr;
    public int courseStep;
    public VideoView videoView;
    public TextView scoreText;
    public RelativeLayout recordLayout;

    public RelativeLayout resultLayout;
    public View scoreBackground;

    /**
     * Each of these arrays is split from the intent's JSON. The cue loop reads evaluationTypes[i]
     * and textStrs[i] for every index i of voiceTimeLongs, so the other two lists need at least as
     * many entries.
     */
    public String[] voiceTimeLongs;
    public String[] evaluationTypes;
    public String[] textStrs;

    /**
     * Holds the text of the cue being evaluated, so a retry started in showScore evaluates the
     * same text again.
     */
    public String currentText;

    /**
     * Runs the delayed steps in showScore, which touch views. onDestroy removes all of them.
     */
    public Handler handler = new Handler();

    /**
     * startEvaluation resets this to 0 at each cue, and each finished attempt raises it by one.
     * Because the second attempt makes it 2, showScore allows at most one retry per cue.
     */
    public int attemptCount = 0; // 尝试次数

    public Timer positionTimer;
    /**
     * Position in ms at the last poll that passed the 90 ms check. It starts at 0, so the first
     * cue window begins at 0.0 s.
     */
    public long lastPosition;
    public TimerTask positionTask;
    /**
     * Sum of the scores that ended a cue in showScore. A first-attempt score that led to a retry
     * is not added.
     */
    public int totalScore;

    public CircleProgress circleProgress;

    public SpeechEvaluator evaluator;

    public String language;
    public String category;
    public String resultLevel;

    @Override
    public Activity getActivity() {
        return this;
    }

    public EvaluatorListener evaluatorListener = new EvaluatorListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            // Only the final result chunk is used.
            if (isLast) {
                StringBuilder evaluationString = new StringBuilder();
                evaluationString.append(result.getResultString());
                // A blank final result counts as an attempt scoring 0. On the first attempt
                // showScore then retries; on the second it moves on with 0.
                if (!TextUtils.isEmpty(evaluationString)) {
                    // 转换String数据为Json
                    circleProgress.setAnimTime(5L);
                    circleProgress.setValue(0);
                    handleEvaluation(String.valueOf(evaluationString));
                } else {
                    attemptCount++;
                    showScore(0);
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            if (speechError != null) {
                Log.e("error:", "语音测评错误" + speechError.getErrorCode() + "," + speechError.getErrorDescription());
            } else {
                Log.d("error", "evaluator over");
            }
            // An error drops the current cue: the ring resets, both overlays hide and the video
            // resumes with no score, so totalScore does not change.
            circleProgress.setAnimTime(5L);
            circleProgress.setValue(0);
            recordLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
            videoView.start();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only ShowStarActivity sets 19. The result is passed upward as 19 with resultStep 3, and
        // this screen closes.
        if (resultCode == 19) {
            Intent intent = new Intent();
            intent.putExtra("resultStep", 3);
            setResult(19, intent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.current_page_read);
        // courseStep defaults to 0 when the extra is missing. It is used only in onCompletion, to
        // decide whether the star screen follows.
        courseStep = getIntent().getIntExtra("courseStep", 0);
        // The evaluator is created before the JSON is parsed, so loadSettings finds it when called
        // below.
        evaluator = SpeechEvaluator.createEvaluator(this, null);
        jsonStr = getIntent().getStringExtra("jsonStr");
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            // Each key must be present, because fastjson's getString gives null for a missing key
            // and split would then throw.
            voiceTimeLongs = jsonObject.getString("voiceTimeLong").split(",");
            evaluationTypes = jsonObject.getString("evaluationType").split(",");
            textStrs = jsonObject.getString("textStr").split(",");
            initVideo(jsonObject.getString("videoUrl"));
            // Evaluation can only start after the video is prepared, and that callback runs after
            // onCreate returns. By then these parameters are already set.
            loadSettings();
        } else {
            // Without JSON there is nothing to play, so the screen closes at once.
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    public final void initVideo(String videoUrl) {
        findViewById(R.id.btn_back).setOnClickListener(this);
        recordLayout = findViewById(R.id.rl_record);
        circleProgress = findViewById(R.id.circleProgress);
        videoView = findViewById(R.id.videoView);
        // The video path is the proxy URL that the application cache returns for videoUrl.
        String proxyUrl = StudyApplication.getCache(this).getProxyUrl(videoUrl);
        videoView.setVideoPath(proxyUrl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                // The cue timer starts only after preparation, so no cue can fire before playback.
                // startPositionTimer cancels any earlier timer if preparation runs again.
                startPositionTimer();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Steps 0 to 2 open the star screen and wait for its result. From step 3 on, the
                // screen closes without setting a result.
                if (courseStep < 3) {
                    Intent intent = new Intent(ReadActivity.this, ShowStarActivity.class);
                    startActivityForResult(intent, 19);
                } else {
                    ActivityStack.getInstance().finishActivity(ReadActivity.this);
                }
            }
        });
        scoreBackground = findViewById(R.id.view_background);
        scoreText = findViewById(R.id.txt_score);
        resultLayout = findViewById(R.id.rl_result);

    }

    public void handleEvaluation(String response) {
        // 结果为空时：第二次尝试给60分，否则给0分
        if (TextUtils.isEmpty(response)) {
            // The first empty attempt scores 0 and leads to a retry. An empty second attempt is
            // given 60, so the cue still moves on.
            attemptCount++;
            if (attemptCount == 2) {
                showScore(60);
                return;
            }
            showScore(0);
            return;
        }

        ResultParser resultParser = new ResultParser();
        EvaluationResult result = resultParser.parse(response);
        int score = 0;
        if (result != null)
            score = (int) (result.score * 20);
        attemptCount++;
        // 从第二次尝试起分数至少为60分
        if (attemptCount > 1 && score < 60) {
            // For example, a second-attempt 40 becomes 60, which showScore accepts because
            // attemptCount is then 2.
            score = 60;
        }
        showScore(score);
    }

    /**
     * Maps a cue's evaluation type to a category: 2 gives read_word, 3 gives read_sentence and any
     * other value gives read_syllable. A category saved in the ise_settings preferences overrides
     * this default, so a type-3 cue with a saved read_word is still evaluated as read_word.
     */
    public final void loadCategory(int evaluationType) {
        // 设置测评类型
        // 支持：read_syllable（单字朗读，汉语专有）read_word（词语朗读）read_sentence（句子朗读）
        // 默认根据evaluationType来设置
        String defaultCategory = "read_syllable";
        if (evaluationType == 2) {
            defaultCategory = "read_word";
        } else if (evaluationType == 3) {
            defaultCategory = "read_sentence";
        }
        SharedPreferences pref = getSharedPreferences("ise_settings", MODE_PRIVATE);
        category = pref.getString("category", defaultCategory);
        evaluator.setParameter("category", category);
    }

    /**
     * Reads the evaluator options from the ise_settings preferences, falling back to the defaults
     * shown, and passes them to the evaluator as strings. loadCategory replaces the category set
     * here before each evaluation.
     */
    public final void loadSettings() {
        SharedPreferences pref = getSharedPreferences("ise_settings", MODE_PRIVATE);

        // 设置测评语言
        language = pref.getString("language", "zh_cn");
        // 设置测评内容
        // 支持：read_syllable（单字朗读，汉语专有）read_word（词语朗读）read_sentence（句子朗读）
        String defaultCategory = "read_syllable";
        category = pref.getString("category", defaultCategory);
        // 设置返回结果格式
        resultLevel = pref.getString("result_level", "complete");

        // 设置静音超时，即静音多长时间后引擎自动停止录音
        String vad_bos = pref.getString("vad_bos", "5000");

        // 设置语音后端点：后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
        // 自动停止录音
        String vad_eos = pref.getString("vad_eos", "5000");

        // 语音输入超时时间，即用户最多可以连续说多长时间；
        String speech_timeout = pref.getString("speech_timeout", "5000");

        if (evaluator == null) {
            // With no evaluator, the values stay only in the fields.
            return;
        }
        // 设置评测语言
        evaluator.setParameter("language", language);
        // 设置需要评测的类型
        evaluator.setParameter("category", category);
        // 设置字符编码格式
        evaluator.setParameter("text_encoding", "utf-8");
        // 语音超时设置
        evaluator.setParameter("vad_bos", vad_bos);
        evaluator.setParameter("vad_eos", vad_eos);
        evaluator.setParameter("speech_timeout", speech_timeout);
        // 设置结果等级
        evaluator.setParameter("result_level", resultLevel);

        // 设置音频编码、录音格式及保存路径
        evaluator.setParameter("aue", "opus");
        evaluator.setParameter("audio_format", "wav");
        // Every evaluation uses this same recording path.
        evaluator.setParameter("ise_audio_path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/ise.wav");
    }

    /**
     * Shows a score and decides whether to move on or retry. It moves on when the score is above
     * 60 or this is not the first attempt: the score is added to totalScore and the video resumes
     * after 3200 ms. Otherwise it plays a retry prompt and, after 3000 ms, runs the evaluator
     * again on currentText. For example, a first attempt of 55 retries, while a first attempt of
     * 80 moves on.
     */
    public void showScore(int score) {
        if (score > 60 || attemptCount > 1) { // 分数超过60或已重试过时继续播放视频
            totalScore += score;
            if (score <= 60) {
                AudioPlayer.playAsset(this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
            }
            // Score bands: 60 or below shows circle_difficult, 61 to 75 shows circle_nice, and
            // anything above 75 shows circle_good.
            if (score <= 60) {
                scoreBackground.setBackgroundResource(R.drawable.circle_difficult);
            } else if (score > 60 && score <= 75) {
                scoreBackground.setBackgroundResource(R.drawable.circle_nice);
            } else {
                scoreBackground.setBackgroundResource(R.drawable.circle_good);
            }
            scoreText.setText(score + "");
            recordLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            // The 3.2 s delay keeps the score and its sound on screen before playback resumes.
            // Polls made while the video was paused found isPlaying false and did nothing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.start();
                    resultLayout.setVisibility(View.GONE);
                }
            }, 2000 + 1200);
        } else {
            if (score <= 60) {
                AudioPlayer.playAsset(this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
            }
            if (score <= 60) {
                scoreBackground.setBackgroundResource(R.drawable.circle_difficult);
            } else if (score > 60 && score <= 75) {
                scoreBackground.setBackgroundResource(R.drawable.circle_nice);
            } else {
                scoreBackground.setBackgroundResource(R.drawable.circle_good);
            }
            scoreText.setText(score + "");
            recordLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            AudioPlayer.playAsset(this, "audio/zaishiyici.mp3");
            // After 3 s the record view returns and the ring refills over 5000 ms. The same text
            // is evaluated again, and since attemptCount is not reset, this is the second attempt.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                    circleProgress.setAnimTime(5000);
                    circleProgress.setValue(100);
                    evaluator.startEvaluating(currentText, null, evaluatorListener);
                }
            }, 2000 + 1000);
        }
    }

    /**
     * 开始语音评测
     */
    public void startEvaluation(int evaluationType, String text) {
        loadCategory(evaluationType);
        currentText = text;
        // Each cue starts fresh at attempt 0, which allows one retry per cue.
        attemptCount = 0;
        recordLayout.setVisibility(View.VISIBLE);
        circleProgress.setAnimTime(5000);
        circleProgress.setValue(100);
        // Results arrive in evaluatorListener, which calls handleEvaluation or showScore.
        evaluator.startEvaluating(text, null, evaluatorListener);
    }

    /**
     * Polls every 100 ms on the UI thread. A cue matches when the position, formatted to one
     * decimal second, equals voiceTimeLongs[i] / 1000. For example, cue 12300 gives "12.3", and
     * position 12345 formats to "12.3". A cue skipped between two polls, or one that is not a
     * multiple of 100 ms, such as 12340 ("12.34"), matches when it lies strictly between the
     * previous poll's formatted time and this one's.
     */
    public void startPositionTimer() {
        if (positionTimer != null) positionTimer.cancel();
        positionTimer = new Timer();
        positionTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView.isPlaying()) {
                            int currentPosition = videoView.getCurrentPosition();
                            // A poll returns early if fewer than 90 ms have passed since the last
                            // handled one. It also returns while the position is below
                            // lastPosition, for example after seeking back, and lastPosition is
                            // not updated in that case.
                            if ((currentPosition - lastPosition) < 90) {
                                return;
                            }
                            // Locale.US fixes the decimal point as '.', so Float.parseFloat and
                            // the comparison with Float.toString work whatever the device locale.
                            DecimalFormat df = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));
                            String format = df.format((float) currentPosition / 1000.0);
                            // last is rounded to one decimal in the same way as now, so both ends
                            // of the window are tenth-second values.
                            float last = Float.parseFloat(df.format((float) lastPosition / 1000.0));
                            float now = Float.parseFloat(format);
                            // The pause position is stored here, so the window of the cue that
                            // fires now lies behind lastPosition and that cue does not fire again
                            // when playback resumes.
                            lastPosition = currentPosition;
                            for (int i = 0; i < voiceTimeLongs.length; i++) {
                                // Integer.parseInt throws on a blank entry or one with spaces, so
                                // the list must contain plain digits between the commas.
                                float cue = (float) (Integer.parseInt(voiceTimeLongs[i]) / 1000.0);
                                if (format.equals("" + cue) || (last < cue && cue < now)) {
                                    // While the video is paused, later polls stop at the isPlaying
                                    // check until showScore or onError resumes it.
                                    videoView.pause();
                                    startEvaluation(Integer.parseInt(evaluationTypes[i]), textStrs[i]);
                                }
                            }
                        }

                    }
                });
            }
        };
        // The task runs at once and then every 100 ms on the timer's own thread. Its body is
        // posted to the UI thread because the VideoView must be used there.
        positionTimer.schedule(positionTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        // The position timer, the pending score and retry steps and the listening evaluator all
        // end with the screen.
        if (positionTimer != null) positionTimer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (evaluator != null) evaluator.destroy();
        super.onDestroy();
    }
}
