/*
 * Plays a course video and drives its interactive events from a 100 ms poll of the playback
 * position: click prompts that loop a segment until a screen region is tapped, and read-aloud
 * pauses scored by the iFlytek speech evaluator. onCreate reads the intent extras and the course
 * JSON, initViews parses the event list and the follow-up levels and wires the player, and
 * loadSettings configures the evaluator; the prepared callback then starts the timeline. Reading
 * results flow from evaluatorListener through handleResult to handleScore, which either retries
 * with the same text or adds the score to totalScore and resumes the video. When the video ends,
 * the first follow-up level decides which topic activity opens next, and it receives the level
 * JSON, the halved total score and the course level.
 */
package com.fenririx.panda.ui.activity;

import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.FileUtils;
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
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.EventBean;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.topic.TopicJudgeActivity;
import com.fenririx.panda.ui.activity.topic.TopicLinkActivity;
import com.fenririx.panda.ui.activity.topic.TopicVideoActivity;
import com.fenririx.panda.ui.widget.CircleProgress;
import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// 课程页
public class CourseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Hand image that animateHint slides toward the region to tap; it is hidden when that region
     * is tapped or when the animation ends.
     */
    private View handView;

    /**
     * Nine tap targets that animateHint treats as a 3x3 grid numbered row by row, 1 to 3 on top
     * and 7 to 9 at the bottom, matching the clickRegion values of CLICK events.
     */
    private View region1, region2, region3, region4, region5, region6, region7, region8, region9;

    private VideoView videoView;

    private TextView scoreText;

    private CircleProgress circleProgress;

    private LottieAnimationView lottieOne, lottieTwo;

    /**
     * Polls playback every 100 ms; startTimeline replaces it and onDestroy cancels it.
     */
    private Timer timer;

    private TimerTask timerTask;

    /**
     * evalLayout is the reading overlay; questionLayout and resultLayout inside it are swapped
     * between the prompt and the score view.
     */
    private RelativeLayout evalLayout, questionLayout, resultLayout;

    private View resultBackground;

    /**
     * Its width and height set the hand offsets in animateHint.
     */
    private Display display;

    /**
     * Both come from the intent: videoUrl directly, and jsonStr as the text of the file named by
     * the jsonName extra.
     */
    private String videoUrl, jsonStr;

    private SpeechEvaluator speechEvaluator;

    /**
     * category is set again by loadCategory before each reading; language and resultLevel are only
     * set from preferences in loadSettings.
     */
    private String category, language, resultLevel;

    /** 视频事件list */
    private List<EventBean> events;

    /** 接下来的关卡 */
    private List<GameBean> gameBeans = new ArrayList<>();

    /** 关卡json集合 */
    private String completeJson;

    /** 当前发音内容 */
    private String currentText;

    /** 上一次计时的秒数 */
    public String lastSecond = "";

    /** The one-decimal time of the previous poll, so event times skipped between two polls still count. */
    public float lastPolled;

    /**
     * Created with the activity, so its delayed runnables run on the UI thread; onDestroy removes
     * all of them.
     */
    private Handler handler = new Handler();

    /** 发音评测次数 */
    private int attempts = 0;

    /** 累计发音得分 */
    private int totalScore;

    /** 课程难度 */
    private String classLevel;

    /**
     * 返回当前Activity
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with ActivityStack, which is also what closes this screen everywhere below.
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.play_course);
        String jsonName = getIntent().getStringExtra("jsonName");
        videoUrl = getIntent().getStringExtra("videoUrl");
        // Without a course file name the screen closes at once and nothing else is set up.
        if (TextUtils.isEmpty(jsonName)) {
            ActivityStack.getInstance().finishActivity(this);
            return;
        } else {
            jsonStr = FileUtils.readFile(jsonName);
        }
        // 初始化评测对象
        speechEvaluator = SpeechEvaluator.createEvaluator(this, null);
        display = this.getWindowManager().getDefaultDisplay();
        // initViews needs jsonStr, so it runs after the file is read; loadSettings runs after the
        // evaluator is created and returns early if creation gave null.
        initViews();
        loadSettings();
    }

    private void initViews() {
        findViewById(R.id.go_back).setOnClickListener(this);
        // The course JSON is expected to hold a data object with classLevel, an eventList array
        // and a complete array.
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        classLevel = jsonObject.getJSONObject("data").getString("classLevel");
        // An empty video URL closes the screen before any player listener or view is wired.
        if (TextUtils.isEmpty(videoUrl)) {
            ActivityStack.getInstance().finishActivity(this);
            return;
        }
        // The event array is turned back into text and parsed into EventBean objects; a null
        // result becomes an empty list so the timeline loop can still iterate.
        events = JSON.parseArray(jsonObject.getJSONObject("data").getJSONArray("eventList").toJSONString(), EventBean.class);
        if (events == null) {
            events = new ArrayList<>();
        }
        // The complete array is kept as raw text because it is handed whole to the next activity,
        // and it is also parsed here to choose that activity.
        completeJson = jsonObject.getJSONObject("data").getJSONArray("complete").toJSONString();
        gameBeans = JSON.parseArray(completeJson, GameBean.class);
        lottieOne = findViewById(R.id.lottie_one);
        lottieTwo = findViewById(R.id.lottie_two);
        videoView = findViewById(R.id.video);
        // Playback goes through the application's cache proxy URL rather than videoUrl directly.
        String path = StudyApplication.getCache(this).getProxyUrl(videoUrl);
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                // The timeline is started from here each time the player reports that it is
                // prepared.
                startTimeline();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
                // Only the first follow-up level is used: GAME with gameType 1 opens
                // TopicLinkActivity, GAME with 2 opens TopicJudgeActivity, and VIDEO opens
                // TopicVideoActivity. Any other combination builds no intent, and this screen then
                // stays open with the video hidden; an empty list simply closes it.
                if (gameBeans.size() > 0) {
                    GameBean gameBean = gameBeans.get(0);
                    Intent intent = null;
                    if (gameBean.getEvent().equals("GAME")) {
                        if (gameBean.getGameType() == 1) {
                            intent = new Intent(CourseActivity.this, TopicLinkActivity.class);
                        } else if (gameBean.getGameType() == 2) {
                            intent = new Intent(CourseActivity.this, TopicJudgeActivity.class);
                        }
                    } else if (gameBean.getEvent().equals("VIDEO")) {
                        intent = new Intent(CourseActivity.this, TopicVideoActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra("jsonStr", completeJson);
                        // Half the accumulated reading score, but at least 60: totalScore 170
                        // sends 85, while totalScore 100 gives 50 and sends 60.
                        intent.putExtra("scoreNum", totalScore / 2 >= 60 ? totalScore / 2 : 60);
                        intent.putExtra("level", classLevel);
                        startActivity(intent);
                        ActivityStack.getInstance().finishActivity(CourseActivity.this);
                    }
                } else {
                    ActivityStack.getInstance().finishActivity(CourseActivity.this);
                }
            }
        });

        handView = this.findViewById(R.id.iv_hand);
        region1 = this.findViewById(R.id.region1);
        region2 = this.findViewById(R.id.region2);
        region3 = this.findViewById(R.id.region3);
        region4 = this.findViewById(R.id.region4);
        region5 = this.findViewById(R.id.region5);
        region6 = this.findViewById(R.id.region6);
        region7 = this.findViewById(R.id.region7);
        region8 = this.findViewById(R.id.region8);
        region9 = this.findViewById(R.id.region9);
        circleProgress = findViewById(R.id.progress);
        evalLayout = findViewById(R.id.eval_layout);
        questionLayout = findViewById(R.id.question_layout);
        resultLayout = findViewById(R.id.result_layout);
        scoreText = findViewById(R.id.score_text);
        resultBackground = findViewById(R.id.result_background);
    }

    /**
     * Runs the event timeline: every 100 ms a timer task hops to the UI thread and, while the
     * video plays, compares the rounded position with each event's click, pause and read times.
     * Matches change the player, the hint and the reading overlay, which is why every step runs on
     * the UI thread.
     */
    public void startTimeline() {
        // A video prepared again (back from the background) replaces the old timer.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView.isPlaying()) {
                            // Position in seconds, formatted to one decimal with US symbols so the
                            // separator is always a point, matching float-to-text conversion:
                            // 12340 ms becomes "12.3".
                            float vCurrent = (float) (videoView.getCurrentPosition() / 1000.0);
                            DecimalFormat format = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));
                            String polledSecond = format.format(vCurrent);
                            // last keeps the previous poll's time as the lower edge of the
                            // skipped-time window; after a backward seek last is larger than
                            // lastPolled, and that window is then empty.
                            float last = lastPolled;
                            lastPolled = Float.parseFloat(polledSecond);
                            for (int i = 0; i < events.size(); i++) {
                                final EventBean eventBean = events.get(i);
                                // Event times are stored in milliseconds; as floats they print
                                // with one decimal for multiples of 100 ms, e.g. 12300 gives
                                // "12.3" and 12000 gives "12.0", the same text the formatter
                                // produces.
                                float clickTime = (float) (eventBean.getClickableTime() / 1000.0);
                                float pauseTime = (float) (eventBean.getPauseTimeLong() / 1000.0);
                                float startReadTime = (float) (eventBean.getVoiceTimeLong() / 1000.0);
                                // Event times are matched as text. A time that lies strictly
                                // between the previous poll's time and this one's, e.g. 12300 ms
                                // between "12.2" and "12.4", counts as reached at this poll.
                                String currentSecond = polledSecond;
                                // If more than one of the three times falls in the window, the
                                // last one checked wins, in the order click, pause, read.
                                for (float skipped : new float[]{clickTime, pauseTime, startReadTime}) {
                                    if (last < skipped && skipped < lastPolled) currentSecond = skipped + "";
                                }
                                if (currentSecond.equals(clickTime + "") || currentSecond.equals(pauseTime + "") || currentSecond.equals(startReadTime + "")) {
                                    //因为这个100毫秒的回调几乎是不延迟的，所以会有将同一个（同一个数值的）秒数执行多次的情况，因此这里仅处理略有不同的秒数
                                    if (!currentSecond.equals(lastSecond)) {
                                        // Recording the handled time blocks a second firing on the
                                        // next poll at the same position. Because lastSecond is
                                        // shared by all events, it also blocks any later event in
                                        // the list that has the very same time.
                                        lastSecond = currentSecond;
                                        // A CLICK event acts at its click time, by arming the
                                        // region, and at its pause time, by looping back; its read
                                        // time is ignored.
                                        if (eventBean.getEvent().equals("CLICK") && (currentSecond.equals(clickTime + "") || currentSecond.equals(pauseTime + ""))) {
                                            // clickRegion 1 to 9 picks the region view; any other
                                            // value leaves targetView as the previous event set
                                            // it.
                                            int region = eventBean.getClickRegion();
                                            if (region == 1) {
                                                targetView = region1;
                                            } else if (region == 2) {
                                                targetView = region2;
                                            } else if (region == 3) {
                                                targetView = region3;
                                            } else if (region == 4) {
                                                targetView = region4;
                                            } else if (region == 5) {
                                                targetView = region5;
                                            } else if (region == 6) {
                                                targetView = region6;
                                            } else if (region == 7) {
                                                targetView = region7;
                                            } else if (region == 8) {
                                                targetView = region8;
                                            } else if (region == 9) {
                                                targetView = region9;
                                            }
                                            if (currentSecond.equals(clickTime + "")) {
                                                // Arming the region: a tap hides the hand, disarms
                                                // the region, jumps to jumpTime in milliseconds and
                                                // resumes playback. Until that tap the video keeps
                                                // running toward the pause time handled below.
                                                targetView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        handView.clearAnimation();
                                                        handView.setVisibility(View.GONE);
                                                        targetView.setOnClickListener(null);
                                                        videoView.seekTo((int)eventBean.getJumpTime());
                                                        // The jump itself passes no event times.
                                                        lastPolled = (float) (eventBean.getJumpTime() / 1000.0);
                                                        videoView.start();
                                                    }
                                                });
                                            } else if (currentSecond.equals(pauseTime + "")) {
                                                // Resetting lastSecond lets this pause time fire
                                                // again on the next pass, and the seek to repeatTime
                                                // replays the segment up to it, so the video loops
                                                // there until the armed region is tapped. A click
                                                // time inside that segment re-arms the region on
                                                // every pass.
                                                lastSecond = "";
                                                videoView.seekTo((int)eventBean.getRepeatTime());
                                                //若需要显示小手提示，则播放小手点击动画
                                                if (eventBean.isShowHands()) {
                                                    // The hint is replayed on every loop, because this
                                                    // branch runs each time the pause time is reached.
                                                    animateHint(targetView, handView);
                                                }
                                            }
                                        } else if (eventBean.getEvent().equals("VOICE") && (currentSecond.equals(pauseTime + "") || currentSecond.equals(startReadTime + ""))) {
                                            // Both voice times pause the video. The pause time
                                            // plays the read-along prompt and resumes after 1.5 s,
                                            // while the read time leaves it paused until the
                                            // evaluator callbacks resume it.
                                            videoView.pause();
                                            if (currentSecond.equals(pauseTime + "")) {
                                                // A new reading begins, so the attempt counter used
                                                // by handleResult and handleScore goes back to zero.
                                                attempts = 0;
                                                AudioPlayer.playAsset(CourseActivity.this, "audio/duyidu.mp3");
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        videoView.start();
                                                    }
                                                },1500);
                                            } else if (currentSecond.equals(startReadTime + "")) {
                                                // The evaluator category is set now, and evaluation
                                                // starts one second later once the overlay is shown.
                                                loadCategory(eventBean.getEvaluationType());
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        evalLayout.setVisibility(View.VISIBLE);
                                                        questionLayout.setVisibility(View.VISIBLE);
                                                        resultLayout.setVisibility(View.GONE);
                                                        lottieTwo.pauseAnimation();
                                                        lottieOne.playAnimation();
                                                        // The progress ring fills over 5000 ms, the same as
                                                        // the default speech_timeout in loadSettings.
                                                        circleProgress.setAnimTime(5000);
                                                        circleProgress.setValue(100);
                                                        // The text is kept so that a retry in handleScore
                                                        // evaluates the same words again.
                                                        currentText = eventBean.getText();
                                                        speechEvaluator.startEvaluating(currentText, null,
                                                                evaluatorListener);
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        // First run immediately, then every 100 ms; a run while the video is paused does nothing.
        timer.schedule(timerTask, 0, 100);
    }

    /**
     * 侦听器对象
     * <p>评测返回结果等操作在此回调处理</p>
     */
    private EvaluatorListener evaluatorListener = new EvaluatorListener() {

        @Override
        public void onResult(EvaluatorResult result, boolean isLast) {
            // Only the final callback of an evaluation is handled. A non-empty result drops the
            // ring to zero almost at once and goes to handleResult; an empty one counts as an
            // attempt scoring 0, which handleScore turns into a retry on the first attempt and a
            // recorded 0 afterwards.
            if (isLast) {
                StringBuilder builder = new StringBuilder();
                builder.append(result.getResultString());
                if (!TextUtils.isEmpty(builder)) {
                    circleProgress.setAnimTime(5);
                    circleProgress.setValue(0);
                    handleResult(builder.toString());
                } else {
                    attempts++;
                    handleScore(0);
                }
            }
        }

        @Override
        public void onError(SpeechError error) {
            // An error, reported or null, ends the reading without a score: attempts and
            // totalScore are left as they are, and the video resumes.
            if (error != null) {
                Log.e("error:", "语音测评错误" + error.getErrorCode() + "," + error.getErrorDescription());
            } else {
                Log.d("error", "evaluator over");
            }

            circleProgress.setAnimTime(5);
            circleProgress.setValue(0);
            evalLayout.setVisibility(View.GONE);
            lottieOne.pauseAnimation();
            videoView.start();
        }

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
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

    };

    /**
     * 处理语音评测结果
     * @param result 评测返回的结果字符串
     */
    public void handleResult(String result) {
        //解析呈现结果
        int currentScore = 0;
        // The parsed score is multiplied by 20 and truncated, so 4.5 becomes 90 and 2.99 becomes
        // 59. From the second attempt on, anything below 60 is raised to 60, and a null parse
        // counts as 0 before that rule applies.
        if (!TextUtils.isEmpty(result)) {
            ResultParser parser = new ResultParser();
            EvaluationResult evaluationResult = parser.parse(result);
            if (evaluationResult != null) {
                currentScore = (int)(evaluationResult.score * 20);
            }
            attempts++;
            if (attempts > 1 && currentScore < 60) {
                currentScore = 60;
            }
        } else {
            // An empty result string still counts as an attempt; it gives 60 only on exactly the
            // second attempt and 0 otherwise.
            attempts++;
            if (attempts == 2) {
                currentScore = 60;
            }
        }
        // Example: a first try parsing to 2.5 gives 50 with attempts at 1, so handleScore asks for
        // a retry; a second try parsing to 2.0 gives 40, is raised to 60 and is recorded.
        handleScore(currentScore);
    }

    /**
     * 处理用户的得分
     * @param score 本次发音最终得分
     */
    public void handleScore(final int score) {
        // A score is accepted when it is above 60 or when this is not the first attempt, so
        // exactly 60 on a first attempt still means a retry. Accepted scores add to totalScore,
        // which the completion listener later halves.
        if (score > 60 || attempts > 1) {
            totalScore += score;
            // Feedback is the same on both paths: 60 or less plays the encouragement clip with the
            // strive background, 61 to 75 shows the good background, above 75 the perfect one, and
            // anything above 60 plays the praise clip.
            if (score<=60) {
                AudioPlayer.playAsset(this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
            }
            if (score <= 60) {
                resultBackground.setBackgroundResource(R.mipmap.strive_background);
            } else if (score > 60 && score <= 75) {
                resultBackground.setBackgroundResource(R.mipmap.good_background);
            } else {
                resultBackground.setBackgroundResource(R.mipmap.perfect_background);
            }
            scoreText.setText(score+"");
            questionLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);

            lottieTwo.playAnimation();

            // 延迟一定时间再继续播放视频
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.start();
                    evalLayout.setVisibility(View.GONE);
                    lottieOne.pauseAnimation();
                }
            }, 3200);
        } else {
            if (score<=60) {
                AudioPlayer.playAsset(this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
            }
            if (score <= 60) {
                resultBackground.setBackgroundResource(R.mipmap.strive_background);
            } else if (score > 60 && score <= 75) {
                resultBackground.setBackgroundResource(R.mipmap.good_background);
            } else {
                resultBackground.setBackgroundResource(R.mipmap.perfect_background);
            }
            scoreText.setText(score+"");
            questionLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);

            lottieTwo.playAnimation();

            // The retry prompt is started right after the feedback clip. After 3 s the question
            // view returns, the ring refills over 5 s, and the same currentText is evaluated
            // again.
            AudioPlayer.playAsset(this, "audio/zaishiyici.mp3");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    evalLayout.setVisibility(View.VISIBLE);
                    lottieOne.playAnimation();
                    questionLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                    lottieTwo.pauseAnimation();
                    circleProgress.setAnimTime(5000);
                    circleProgress.setValue(100);
                    speechEvaluator.startEvaluating(currentText, null,
                            evaluatorListener);
                }
            }, 3000);
        }
    }

    /**
     * 加载语言和类别设置
     */
    private void loadSettings() {
        // Values come from the ise_settings preferences, with defaults of zh_cn, read_syllable,
        // complete, and 5000 ms each for vad_bos, vad_eos and speech_timeout.
        SharedPreferences pref = getSharedPreferences("ise_settings", Activity.MODE_PRIVATE);
        language = pref.getString("language", "zh_cn");
        category = pref.getString("category", "read_syllable");
        resultLevel = pref.getString("result_level", "complete");
        String vadBos = pref.getString("vad_bos", "5000");
        String vadEos = pref.getString("vad_eos", "5000");
        String speechTimeout = pref.getString("speech_timeout", "5000");

        // Preferences are read even when no evaluator exists, but no parameter is set in that
        // case.
        if (speechEvaluator == null) {
            return;
        }
        // 设置参数
        speechEvaluator.setParameter("language", language);
        speechEvaluator.setParameter("category", category);
        speechEvaluator.setParameter("text_encoding", "utf-8");
        speechEvaluator.setParameter("vad_bos", vadBos);
        speechEvaluator.setParameter("vad_eos", vadEos);
        speechEvaluator.setParameter("speech_timeout", speechTimeout);
        speechEvaluator.setParameter("result_level", resultLevel);
        speechEvaluator.setParameter("aue", "opus");
        speechEvaluator.setParameter("audio_format", "wav");
        // Each evaluation's recording goes to msc/ise.wav under external storage.
        speechEvaluator.setParameter("ise_audio_path",
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/ise.wav");
    }

    /**
     * Region chosen by the latest CLICK event; both the tap listener and the hint use it.
     */
    private View targetView;

    /**
     * 点击区域提示动画：将小手从当前位置平移到目标区域对应的位置，重复播放后隐藏
     * @param target 实际需要点击的区域
     * @param animaView 需要移动的动画目标
     */
    public void animateHint(View target, View animaView) {
        // The offsets are the moves that bring the hand's centre to the centre of the target's
        // grid cell when the hand starts flush with the display's bottom-right corner. For a width
        // of 1920 and a 120 px hand, the left, middle and right columns give -1540, -900 and -260;
        // the rows follow the same rule with the height.
        animaView.setVisibility(View.VISIBLE);
        // 横向偏移量
        float targetX = -1;
        // 竖直偏移量
        float targetY = -1;

        // 横向偏移量
        if (target == region1 ||
                target == region4 ||
                target == region7) {
            // Integer division: width/3/2 is one sixth of the width, the distance from a screen
            // edge to the centre of the nearest column.
            targetX = display.getWidth() / 3 / 2 - display.getWidth() + animaView.getWidth() / 2;
        } else if (target == region2 ||
                target == region5 ||
                target == region8) {
            targetX = -(display.getWidth() / 2 - animaView.getWidth() / 2);
        } else if (target == region3 ||
                target == region6 ||
                target == region9) {
            targetX = -(display.getWidth() / 3 / 2 - animaView.getWidth() / 2);
        }

        // 竖直偏移量
        if (target == region1 ||
                target == region2 ||
                target == region3) {
            targetY = display.getHeight() / 3 / 2 - display.getHeight() + animaView.getHeight() / 2;
        } else if (target == region4 ||
                target == region5 ||
                target == region6) {
            targetY = -(display.getHeight() / 2 - animaView.getHeight() / 2);
        } else if (target == region7 ||
                target == region8 ||
                target == region9) {
            targetY = -(display.getHeight() / 3 / 2 - animaView.getHeight() / 2);
        }

        // The cells nearest the bottom-right corner get shorter runs: 1 s for regions 5, 6 and 8,
        // 0.8 s for region 9, and 2 s for the rest.
        long duration = 2000;
        if (target == region5 ||
                target == region6 ||
                target == region8) {
            duration = 1000;
        } else if (target == region9) {
            duration = 800;
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(0,
                targetX, 0, targetY);
        translateAnimation.setDuration(duration);
        // Two repeats make the slide play three times before onAnimationEnd hides the hand.
        translateAnimation.setRepeatCount(2);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        // 通过监听 一个动画 来管理动画的执行情况
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animaView.clearAnimation();
                animaView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animaView.startAnimation(translateAnimation);
    }

    /**
     * 加载类别设置
     * @param type 评测类型
     */
    private void loadCategory(int type) {
        // Evaluation type 2 defaults to word reading, 3 to sentence reading and anything else to
        // syllable reading; a category saved in the preferences overrides the type in every case.
        SharedPreferences pref = getSharedPreferences("ise_settings", MODE_PRIVATE);
        String defaultValue = "read_syllable";
        switch (type) { //评测类型：2:单词；3:句子；其他:音节
            case 2:
                defaultValue = "read_word";
                break;
            case 3:
                defaultValue = "read_sentence";
                break;
        }
        category = pref.getString("category", defaultValue);
        // This has to happen before startEvaluating, so the read-time handler calls it one second
        // before starting.
        speechEvaluator.setParameter("category", category);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is routed here; the region views get their own listeners in
        // startTimeline.
        if (v.getId() == R.id.go_back) {
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onDestroy() {
        // Stops polling, drops pending delayed restarts and re-evaluations so none of them touch
        // the views afterwards, and releases the evaluator.
        if (timer != null) timer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (speechEvaluator != null) speechEvaluator.destroy();
        super.onDestroy();
    }
}
