/*
 * Plays a bundled lesson video and drives interactive cues from a level JSON asset by polling the
 * playback position every 100 ms. CLICK cues loop a video segment and can animate a hand toward
 * one of nine screen regions until that region is tapped, which jumps the video ahead. VOICE cues
 * pause the video, play a prompt, then run the speech evaluator and show a score, with one retry
 * for a low first attempt. The tick loop, tap listeners, evaluator callbacks and delayed runnables
 * share state: the last fired time text, the previous tick time, the attempt counter, the running
 * total score and the target region. When the video completes, the first entry of the level's
 * "complete" list picks the next screen, which receives half the total score with a floor of 60.
 */
package com.fenririx.panda.ui.activity;

import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.FileUtils;
import app.util.result.EvaluationResult;
import app.util.parser.ResultParser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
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
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.EventBean;
import com.fenririx.panda.entity.GameBean;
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

/**
 * Acts as its own click listener, and only the back button is routed here; region taps get their
 * own listeners from the tick loop.
 */
public class TestActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Replaced by each call to startPlaybackTimer and cancelled in onDestroy; task is the job
     * scheduled on it.
     */
    public Timer timer;
    public TimerTask task;
    public VideoView videoView;

    public String classLevel;
    /**
     * Timed cues from the level's eventList, scanned in full on every tick; an empty list is used
     * when parsing yields null, so the loop needs no null check.
     */
    public List<EventBean> events;
    /**
     * Parsed from the "complete" array; only its first entry is read, when the video completes.
     */
    public List<GameBean> games = new ArrayList<>();
    /**
     * Raw text of the "complete" array, forwarded unchanged to the next screen.
     */
    public String jsonStr;
    public View handView;
    /**
     * Region targeted by the current CLICK cue, set on a tick and read later by the tap listener
     * and the hand animation, so it must be set before either runs.
     */
    public View clickView;
    /**
     * Nine tap regions in a 3×3 grid; in animateHandTo, 1–3 form the top row and 1, 4, 7 the left
     * column.
     */
    public View regionView1;
    public View regionView2;
    public View regionView3;
    public View regionView4;
    public View regionView5;
    public View regionView6;
    public View regionView7;
    public View regionView8;
    public View regionView9;
    public Display display;
    /**
     * Runs every delayed step (resume, re-evaluate, hide layers); onDestroy removes all of them at
     * once.
     */
    public Handler handler = new Handler();

    /**
     * Moves the hand from where it sits by a per-column and per-row offset toward the given
     * region, runs the move three times, then hides it; a view that is none of the nine regions
     * leaves both offsets at -1.
     */
    public void animateHandTo(View clickView, final View handView) {

        handView.setVisibility(View.VISIBLE);
        float offsetX = -1;
        float offsetY = -1;
        if (clickView == regionView1 || clickView == regionView4 || clickView == regionView7) {
            // Column offsets come from integer division and lie one third of the width apart. For
            // a width of 1080 and a hand 120 wide, columns 1, 2 and 3 give -840, -480 and -120.
            offsetX = display.getWidth() / 2 / 3 - display.getWidth() + handView.getWidth() / 2;
        } else if (clickView == regionView2 || clickView == regionView5 || clickView == regionView8) {
            offsetX = -(display.getWidth() / 2 - handView.getWidth() / 2);
        } else if (clickView == regionView3 || clickView == regionView6 || clickView == regionView9) {
            offsetX = -(display.getWidth() / 3 / 2 - handView.getWidth() / 2);
        }
        if (clickView == regionView1 || clickView == regionView2 || clickView == regionView3) {
            // Row offsets follow the same pattern for height. For a height of 1920 and a hand 200
            // tall, rows 1, 2 and 3 give -1500, -860 and -220.
            offsetY = display.getHeight() / 2 / 3 - display.getHeight() + handView.getHeight() / 2;
        } else if (clickView == regionView4 || clickView == regionView5 || clickView == regionView6) {
            offsetY = -(display.getHeight() / 2 - handView.getHeight() / 2);
        } else if (clickView == regionView7 || clickView == regionView8 || clickView == regionView9) {
            offsetY = -(display.getHeight() / 3 / 2 - handView.getHeight() / 2);
        }

        // Regions 5, 6 and 8 take 1000 ms per run, region 9 takes 800 ms, and the rest take 2000
        // ms.
        long duration = 2000;
        if (clickView == regionView5 || clickView == regionView6 || clickView == regionView8) {
            duration = 1000;
        } else if (clickView == regionView9) {
            duration = 800;
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, offsetX, 0f, offsetY);

        translateAnimation.setDuration(duration);
        // A repeat count of 2 means three runs in all, so region 1 animates for about 6 s before
        // the end callback hides the hand.
        translateAnimation.setRepeatCount(2);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding at the end leaves no hand on screen after the last run; a tap also clears
                // the animation early.
                handView.clearAnimation();
                handView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        handView.startAnimation(translateAnimation);
    }

    public LottieAnimationView evaluatingAnimation;
    public LottieAnimationView scoreAnimation;
    public RelativeLayout evaluatingLayer;
    public RelativeLayout idleLayer;
    public RelativeLayout scoreLayer;
    public CircleProgress progressRing;
    public TextView scoreText;
    public View scoreBadge;
    /**
     * Raw text of the level asset, read in onCreate and parsed only in loadLevelData.
     */
    public String levelJson;

    /**
     * Speech evaluator created in onCreate, configured by loadSettings and loadCategory, and
     * destroyed in onDestroy.
     */
    public SpeechEvaluator mIse;


    /**
     * Order matters: the asset must be read before loadLevelData parses it, and the evaluator must
     * exist before loadSettings configures it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_test);

        levelJson = FileUtils.readAsset("json/Level1Class3_android.json", this);

        mIse = SpeechEvaluator.createEvaluator(this, null);
        display = getWindowManager().getDefaultDisplay();

        findViewById(R.id.iv_back).setOnClickListener(this);

        // On API 23+ without storage permission, level loading waits for the permission result,
        // while loadSettings below still runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(TestActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 20 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(TestActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        20);
            } else {
                Log.i("aaa", "权限已申请");
                loadLevelData();
            }
        } else {
            // 低版本系统无需运行时权限
            loadLevelData();
        }

        loadSettings();
    }

    /**
     * Parses the "data" object of the level JSON, wires the video and its listeners, and looks up
     * all views. Nothing else happens until this runs, because the video is prepared only after
     * its path is set here, and preparation is what starts the timer.
     */
    public final void loadLevelData() {
        // Missing "data", "eventList" or "complete" keys fail here with a null dereference, since
        // each lookup is chained.
        JSONObject levelJo = JSON.parseObject(levelJson);
        classLevel = levelJo.getJSONObject("data").getString("classLevel");
        events = JSON.parseArray(levelJo.getJSONObject("data").getJSONArray("eventList").toJSONString(), EventBean.class);
        if (events == null){
            events = new ArrayList<>();
        }
        jsonStr = levelJo.getJSONObject("data").getJSONArray("complete").toJSONString();
        games = JSON.parseArray(jsonStr, GameBean.class);

        evaluatingAnimation = this.findViewById(R.id.lottie_animation_view2);
        scoreAnimation = this.findViewById(R.id.lottie_animation_view1);


        videoView = this.findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        //本地视频文件uri
        String videoUri = "android.resource://" + getPackageName() + "/" + R.raw.level1_class3;
        videoView.setVideoPath(videoUri);

        // Preparation can happen again after the activity returns from the background;
        // startPlaybackTimer cancels the old timer so only one ticks at a time.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoView.start();
                startPlaybackTimer();
            }
        });
        // At the end of the video the first "complete" entry picks the next screen; an empty list
        // just finishes this screen.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.setVisibility(View.GONE);

                if (games.size() > 0) {

                    GameBean gameBean = games.get(0);
                    Intent intent = null;
                    // "GAME" with type 1 opens the link topic, type 2 opens the judge topic, and
                    // "VIDEO" opens the video topic. Any other combination leaves intent null, and
                    // then the activity neither moves on nor finishes.
                    if (gameBean.getEvent().equals("GAME")) {
                        if (gameBean.getGameType() == 1) {
                            intent = new Intent(TestActivity.this, TopicLinkActivity.class);
                        } else if (gameBean.getGameType() == 2) {
                            intent = new Intent(TestActivity.this, TopicJudgeActivity.class);
                        }
                    } else if (gameBean.getEvent().equals("VIDEO")) {
                        intent = new Intent(TestActivity.this, TopicVideoActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra("jsonStr", jsonStr);
                        // Integer half of the total, with a floor of 60. For example, totals of 80
                        // and 60 give 140, so 70 is sent; a total of 100 gives 50, so 60 is sent.
                        intent.putExtra("scoreNum", totalScore / 2 >= 60 ? totalScore / 2 : 60);
                        intent.putExtra("level", classLevel);
                        startActivity(intent);
                        ActivityStack.getInstance().finishActivity(TestActivity.this);
                    }
                } else {
                    ActivityStack.getInstance().finishActivity(TestActivity.this);
                }
            }
        });

        // The listeners above refer to these fields, but they only run after asynchronous
        // preparation, by which time these lookups are done.
        regionView1 = findViewById(R.id.region1);
        regionView2 = findViewById(R.id.region2);
        regionView3 = findViewById(R.id.region3);
        regionView4 = findViewById(R.id.region4);
        regionView5 = findViewById(R.id.region5);
        regionView6 = findViewById(R.id.region6);
        regionView7 = findViewById(R.id.region7);
        regionView8 = findViewById(R.id.region8);
        regionView9 = findViewById(R.id.region9);
        handView = findViewById(R.id.hand);
        progressRing = findViewById(R.id.circle_progress);
        evaluatingLayer = findViewById(R.id.rl_evaluating);
        idleLayer = findViewById(R.id.rl_idle);
        scoreLayer = findViewById(R.id.rl_score);
        scoreText = findViewById(R.id.scoreText);
        scoreBadge = findViewById(R.id.scoreBadge);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant for request 20 loads the level; a denial leaves the screen without data or
        // video.
        if (requestCode == 20 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadLevelData();
        }
    }

    @Override
    public Activity getActivity() {
        return TestActivity.this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            // Finishing through ActivityStack keeps its record in step with the push in onCreate.
            ActivityStack.getInstance().finishActivity(TestActivity.this);
        }
    }

    @Override
    public void onDestroy() {
        // Stops ticks, pending delayed steps and the evaluator before super.onDestroy, so no
        // callback touches views after teardown.
        if (timer != null) timer.cancel();
        handler.removeCallbacksAndMessages(null);
        if (mIse != null) mIse.destroy();
        super.onDestroy();
    }


    /**
     * Starts a 100 ms poll of the video position that matches each cue's click, pause and voice
     * times and runs the cue's action once per matched time.
     */
    public void startPlaybackTimer() {
        // A video prepared again (back from the background) replaces the old timer.
        if (timer != null) timer.cancel();
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Timer ticks run on a background thread, so the work is posted to the UI thread,
                // where the video view and other views may be touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //更新视频进度
                        if (videoView.isPlaying()) {
                            // Position in seconds, rounded to one decimal. US symbols make the
                            // decimal point a '.', matching the text of event times built with
                            // float + "".
                            float time = (float) (videoView.getCurrentPosition() / 1000.0);
                            DecimalFormat decimalFormat = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));//构造方法的字符格式这里如果小数不足1位,会以0补足.
                            String tick = decimalFormat.format(time);//format 返回的是字符串
                            float last = lastTickTime;
                            // Kept as the lower bound for the next tick's skipped-time check.
                            lastTickTime = Float.parseFloat(tick);
                            for (int i = 0; i < events.size(); i++) {
                                final EventBean event = events.get(i);
                                // Event times are stored in ms; 15000 becomes 15.0f, whose text
                                // "15.0" equals a tick of "15.0".
                                float clickTime = (float) (event.getClickableTime() / 1000.0);
                                float pauseTime = (float) (event.getPauseTimeLong() / 1000.0);
                                float voiceTime = (float) (event.getVoiceTimeLong() / 1000.0);
                                // An event fires when the formatted position equals one of its
                                // times converted the same way. For example, 12300 ms becomes
                                // 12.3f, which prints as "12.3", and a position of 12345 ms
                                // formats to "12.3", so they match. A time that lies strictly
                                // between the previous tick's text and this one's, e.g. 12.3
                                // between "12.2" and "12.4", counts as reached at this tick.
                                String matchedTime = tick;
                                // When several of an event's times fall in the gap, the later one
                                // in click, pause, voice order wins; a time with more than one
                                // decimal can only match through this gap check.
                                for (float skipped : new float[]{clickTime, pauseTime, voiceTime}) {
                                    if (last < skipped && skipped < lastTickTime) matchedTime = skipped + "";
                                }
                                if (matchedTime.equals(clickTime + "") || matchedTime.equals(pauseTime + "") || matchedTime.equals(voiceTime + "")) {
                                    // Skips a time text that was just handled, so consecutive
                                    // ticks that format to the same text, or a later event sharing
                                    // that time in the same pass, do not fire again.
                                    if (!matchedTime.equals(lastTimeText)) {
                                        lastTimeText = matchedTime;
                                        if (event.getEvent().equals("CLICK")
                                                && (matchedTime.equals(clickTime + "") || matchedTime.equals(pauseTime + ""))) {

                                            // A region number outside 1–9 leaves clickView at its
                                            // previous value.
                                            if (event.getClickRegion() == 1) {
                                                clickView = regionView1;
                                            } else if (event.getClickRegion() == 2) {
                                                clickView = regionView2;
                                            } else if (event.getClickRegion() == 3) {
                                                clickView = regionView3;
                                            } else if (event.getClickRegion() == 4) {
                                                clickView = regionView4;
                                            } else if (event.getClickRegion() == 5) {
                                                clickView = regionView5;
                                            } else if (event.getClickRegion() == 6) {
                                                clickView = regionView6;
                                            } else if (event.getClickRegion() == 7) {
                                                clickView = regionView7;
                                            } else if (event.getClickRegion() == 8) {
                                                clickView = regionView8;
                                            } else if (event.getClickRegion() == 9) {
                                                clickView = regionView9;
                                            }

                                            if (matchedTime.equals(clickTime + "")) {
                                                //点击
                                                clickView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        handView.clearAnimation();
                                                        handView.setVisibility(View.GONE);
                                                        clickView.setOnClickListener(null);
                                                        videoView.seekTo((int) event.getJumpTime());
                                                        // The jump itself passes no event times.
                                                        lastTickTime = (float) (event.getJumpTime() / 1000.0);
                                                        videoView.start();
                                                    }
                                                });
                                            } else if (matchedTime.equals(pauseTime + "")) {
                                                // Cleared so the same pause time can fire again when
                                                // the seek below replays up to it.
                                                lastTimeText = "";
                                                //暂停后控制手指动画
                                                videoView.seekTo((int) event.getRepeatTime());
                                                if (event.isShowHands()) {
                                                    animateHandTo(clickView, handView);
                                                }
                                            }
                                        } else if (event.getEvent().equals("VOICE")
                                                && (matchedTime.equals(pauseTime + "") || matchedTime.equals(voiceTime + ""))) {
                                            //录音
                                            videoView.pause();
                                            if (matchedTime.equals(pauseTime + "")) {
                                                // A new VOICE cue starts its attempt count at zero,
                                                // which decides whether a low score gets a retry.
                                                attempt = 0;
                                                AudioPlayer.playAsset(TestActivity.this, "audio/duyidu.mp3");
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        videoView.start();
                                                    }
                                                }, 1500);
                                            } else if (matchedTime.equals(voiceTime + "")) {
                                                // The category must be set before evaluation starts
                                                // one second later.
                                                loadCategory(event.getEvaluationType());
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        evaluatingLayer.setVisibility(View.VISIBLE);
                                                        idleLayer.setVisibility(View.VISIBLE);
                                                        scoreLayer.setVisibility(View.GONE);
                                                        scoreAnimation.pauseAnimation();
                                                        evaluatingAnimation.playAnimation();

                                                        // The ring fills over 5 s while the speaker reads;
                                                        // results and errors reset it to 0.
                                                        progressRing.setAnimTime(5 * 1000);
                                                        progressRing.setValue(100);

                                                        // Stored so a retry in showScore evaluates the same
                                                        // text.
                                                        evaluationText = event.getText();
                                                        mIse.startEvaluating(evaluationText, null, mEvaluatorListener);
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
        // First tick at once, then every 100 ms, fast enough that a one-decimal time is seldom
        // skipped and the gap check covers the rest.
        timer.schedule(task, 0, 100);
    }


    public String language;
    public String category;
    public String resultLevel;


    /**
     * Maps the event's evaluation type to an evaluator category (1 syllable, 2 word, 3 sentence,
     * others syllable) and applies it. A stored "category" preference takes precedence over this
     * mapping.
     */
    public final void loadCategory(int evaluationType) {
        SharedPreferences pref = getSharedPreferences("ise_settings", MODE_PRIVATE);
        String defaultCategory = "read_syllable";
        if (evaluationType == 1) {
            defaultCategory = "read_syllable";
        } else if (evaluationType == 2) {
            defaultCategory = "read_word";
        } else if (evaluationType == 3) {
            defaultCategory = "read_sentence";
        }
        category = pref.getString("category", defaultCategory);
        mIse.setParameter("category", category);
    }

    /**
     * Reads evaluator settings from the "ise_settings" preferences with defaults, then applies
     * them all to the evaluator.
     */
    public final void loadSettings() {
        SharedPreferences pref = getSharedPreferences("ise_settings", MODE_PRIVATE);

        // 设置评测语言
        language = pref.getString("language", "zh_cn");
        // 设置评测题型
        category = pref.getString("category", "read_syllable");
        // 设置结果等级
        resultLevel = pref.getString("result_level", "complete");
        // 设置前后断点
        String vadBos = pref.getString("vad_bos", "5000");
        String vadEos = pref.getString("vad_eos", "5000");
        // 设置最大等待时长
        String speechTimeout = pref.getString("speech_timeout", "5000");

        // Fields are still filled from preferences when there is no evaluator; only the parameter
        // calls are skipped.
        if (null == mIse) {
            return;
        }

        // 设置评测语言
        mIse.setParameter("language", language);
        // 设置需要评测的类型
        mIse.setParameter("category", category);
        // 设置文本编码格式
        mIse.setParameter("text_encoding", "utf-8");

        // 设置前后端点
        mIse.setParameter("vad_bos", vadBos);
        mIse.setParameter("vad_eos", vadEos);
        // 设置最大的等待超时时长
        mIse.setParameter("speech_timeout", speechTimeout);
        // 设置结果等级
        mIse.setParameter("result_level", resultLevel);
        // 设置音频编码
        mIse.setParameter("aue", "opus");
        // 设置音频保存格式
        mIse.setParameter("audio_format", "wav");
        // Recordings go to msc/ise.wav under external storage, which the storage permission in
        // onCreate covers.
        mIse.setParameter("ise_audio_path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/ise.wav");
    }


    /**
     * Sum of final scores, one per VOICE cue that reaches the final branch of showScore; halved
     * and sent to the next screen.
     */
    public int totalScore;
    /**
     * Attempts at the current VOICE cue; attempt 1 with a score of 60 or less gets a retry.
     */
    public int attempt = 0;
    /**
     * Last time text that fired, compared on every tick to suppress duplicates.
     */
    public String lastTimeText = "";
    /** The one-decimal time of the previous tick, so event times skipped between two ticks still count. */
    public float lastTickTime;
    public String evaluationText;
    /**
     * Only onResult and onError act; both run after evaluation started from a VOICE cue or a
     * retry.
     */
    public EvaluatorListener mEvaluatorListener = new EvaluatorListener() {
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

            // Only the final callback is scored; partial results are ignored.
            if (isLast) {
                StringBuilder resultBuf = new StringBuilder();
                resultBuf.append(result.getResultString());
                if (!TextUtils.isEmpty(resultBuf)) {
                    progressRing.setAnimTime(5);
                    progressRing.setValue(0);
                    handleResultText(resultBuf.toString());
                } else {
                    // An empty result counts as an attempt with a score of 0, so the first one
                    // leads to a retry.
                    attempt ++;
                    showScore(0);
                }
            }

        }

        @Override
        public void onError(SpeechError error) {
            // An error skips scoring: attempt and totalScore stay as they are, the overlay is
            // hidden and the lesson resumes.
            if (error != null) {
                Log.e("error:", "语音测评错误" + error.getErrorCode() + "," + error.getErrorDescription());
            } else {
                Log.d("error", "evaluator over");
            }

            progressRing.setAnimTime(5);
            progressRing.setValue(0);
            evaluatingLayer.setVisibility(View.GONE);
            evaluatingAnimation.pauseAnimation();
            videoView.start();
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * Turns a result into a shown score. The first attempt shows the raw score, and later attempts
     * are raised to at least 60.
     */
    public void handleResultText(String result) {
        if (TextUtils.isEmpty(result)) {
            attempt++;
            // An empty text on the second attempt shows 60 only while the total is still below 60;
            // otherwise it shows 0.
            if (attempt == 2 && totalScore < 60) {
                showScore(60);
            } else {
                showScore(0);
            }
        } else {
            int scoreNum = 0;
            ResultParser parser = new ResultParser();
            EvaluationResult evaluationResult = parser.parse(result);
            if (evaluationResult != null) {
                // The parsed score is scaled by 20 and truncated; 3.6 gives 72. A result that
                // fails to parse scores 0.
                scoreNum = (int) (evaluationResult.score * 20);
            }
            attempt++;
            // For example, a first try of 40 is shown as 40 and leads to a retry; a second try of
            // 45 is shown as 60.
            if (attempt <= 1) {
                showScore(scoreNum);
            } else if(scoreNum >= 60){
                showScore(scoreNum);
            }else {
                showScore(60);
            }
        }
    }

    /**
     * Chooses between a retry and a final score. Only a final score is added to totalScore and
     * resumes the video.
     */
    public void showScore(int scoreNum) {
        // A first attempt of 60 or less shows the score, plays a retry prompt and evaluates the
        // same text again after 3 s, while the video stays paused.
        if (scoreNum <= 60 && attempt <= 1) {
            if (scoreNum <= 60) {
                AudioPlayer.playAsset(this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
            }
            if (scoreNum <= 60) {
                scoreBadge.setBackgroundResource(R.mipmap.strive_background);
            } else if (scoreNum > 60 && scoreNum <= 75) {
                scoreBadge.setBackgroundResource(R.mipmap.good_background);
            } else {
                scoreBadge.setBackgroundResource(R.mipmap.perfect_background);
            }
            scoreText.setText("" + scoreNum);
            idleLayer.setVisibility(View.GONE);
            scoreLayer.setVisibility(View.VISIBLE);
            scoreAnimation.playAnimation();
            AudioPlayer.playAsset(this, "audio/zaishiyici.mp3");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    evaluatingLayer.setVisibility(View.VISIBLE);
                    evaluatingAnimation.playAnimation();
                    idleLayer.setVisibility(View.VISIBLE);
                    scoreLayer.setVisibility(View.GONE);
                    scoreAnimation.pauseAnimation();

                    progressRing.setAnimTime(5 * 1000);
                    progressRing.setValue(100);

                    mIse.startEvaluating(evaluationText, null, mEvaluatorListener);
                }
            }, 3000);
        } else {
            // Final branch: a first attempt above 60, or any later attempt, lands here, so each
            // VOICE cue adds at most one score.
            totalScore += scoreNum;
            if (scoreNum <= 60) {
                AudioPlayer.playAsset(this, "audio/jixujiayou.mp3");
            } else {
                AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
            }
            // Badge bands: 60 or less shows strive, 61–75 good, and above 75 perfect.
            if (scoreNum <= 60) {
                scoreBadge.setBackgroundResource(R.mipmap.strive_background);
            } else if (scoreNum > 60 && scoreNum <= 75) {
                scoreBadge.setBackgroundResource(R.mipmap.good_background);
            } else {
                scoreBadge.setBackgroundResource(R.mipmap.perfect_background);
            }
            scoreText.setText("" + scoreNum);
            idleLayer.setVisibility(View.GONE);
            scoreLayer.setVisibility(View.VISIBLE);
            scoreAnimation.playAnimation();
            // After 3.2 s of showing the score, the lesson video resumes and the evaluating
            // overlay is hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.start();
                    evaluatingLayer.setVisibility(View.GONE);
                    evaluatingAnimation.pauseAnimation();
                }
            }, 3200);
        }
    }

}
