/*
 * Runs a tap-the-right-card practice: an intro video from the app's raw resources plays first,
 * followed by a series of questions, each showing a grid of card images, playing a prompt sound
 * and accepting taps. onCreate parses the jsonStr extra into a GameBean whose options become the
 * question list. The video's completion hides the video and calls setupQuestionView, which wires
 * the adapter and the tap handling and loads question currentIndex. A tap blinks the card, then
 * compares its position against the option's keyWords: wrong cards shake and flip back after 1500
 * ms, and right ones advance through a chain of delayed handler posts. After the last question,
 * steps below 4 open ShowStarActivity.
 */
package com.fenririx.panda.ui.activity.course;

import app.ui.adapter.ImageListAdapter;
import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.ViewAnimations;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.entity.GameOptionBean;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PandaPracticeActivity extends BaseActivity implements View.OnClickListener{

    public VideoView videoView;
    public View videoCoverView;
    public RecyclerView optionsRecycler;
    public ImageListAdapter optionAdapter;
    public ImageView characterImage;
    public Animation tapAnimation;

    /**
     * Index into options of the question on screen; only the advance chain after a right answer
     * increments it.
     */
    public int currentIndex = 0;
    /**
     * One entry per question, filled once in onCreate from the game's option array.
     */
    public List<GameOptionBean> options = new ArrayList<>();
    /**
     * Card image paths of the current question, relative to the storage directory; the same list
     * object the adapter displays.
     */
    public List<String> optionNames = new ArrayList<>();
    public GameBean gameBean;
    public String jsonStr;
    public int courseStep = 0;
    /**
     * Carries the question audio, wrong-card flip and advance delays, so onDestroy can drop all of
     * them at once.
     */
    public Handler handler = new Handler();
    /**
     * 0 on a fresh question, 1 after the first right card of a multi-card answer, and 2 once the
     * advance is scheduled.
     */
    public int correctTapCount = 0;
    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ShowStarActivity's result code 19 closes this screen and reports resultStep 4 with the
        // same code to this screen's caller.
        if(resultCode == 19){
            Intent intent = new Intent();
            intent.putExtra("resultStep", 4);
            setResult(19, intent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.current_page_panda_practice);

        courseStep = getIntent().getIntExtra("courseStep", 0);

        jsonStr = getIntent().getStringExtra("jsonStr");
        if(TextUtils.isEmpty(jsonStr)){
            ActivityStack.getInstance().finishActivity(this);
            return;
        }

        Object resultObj = JSON.parse(jsonStr);

        gameBean = JSON.parseObject(resultObj.toString(), GameBean.class);
        if(gameBean != null){
            // Each game option is one question, shown in array order.
            options.addAll(Arrays.asList(gameBean.getGameOption()));
        }else{
            ActivityStack.getInstance().finishActivity(this);
        }

        findViewById(R.id.btn_back).setOnClickListener(this);

        videoCoverView = findViewById(R.id.videoCoverView);

        videoView = findViewById(R.id.videoView);
        // An android.resource URI plays the intro bundled in res/raw, with no network or storage
        // read.
        String url = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.practice_intro;
        videoView.setVideoPath(url);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        // Questions appear only after the intro has played to its end.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
                videoCoverView.setVisibility(View.GONE);

                setupQuestionView();
            }
        });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                ActivityStack.getInstance().finishActivity(this);
                break;
            case R.id.btn_audio:
                // Replays the current question's prompt sound, built as the storage directory plus
                // the option's audio path.
                AudioPlayer.play(PandaPracticeActivity.this, Uri.parse(FileUtils.getStorageDir(this) + options.get(currentIndex).getOptionAudio()));
                break;
            default:
                break;
        }
    }

    /**
     * Runs once the intro ends: it creates the adapter, loads the first question and sets the tap
     * listener that drives the rest of the practice.
     */
    public void setupQuestionView(){
        findViewById(R.id.btn_audio).setOnClickListener(this);

        optionsRecycler = findViewById(R.id.optionsRecycler);
        // The adapter gets optionNames itself; loadQuestion clears and refills this same list and
        // calls notifyDataSetChanged, so the field must not be given a new list.
        optionAdapter = new ImageListAdapter(PandaPracticeActivity.this, optionNames);
        optionsRecycler.setAdapter(optionAdapter);

        loadQuestion();

        // One blink animation is shared by all cards: each tap replaces its listener before
        // starting it on the tapped card.
        tapAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topic_blink);

        optionAdapter.setOnItemClickListener(new ImageListAdapter.ImageListClickListener(){

            @Override
            public void onItemClick(View view, int position) {
                // keyWords holds 1-based card numbers, either one or comma-separated, e.g. "2" or
                // "1,3"; it is read when the tap starts, not when the blink ends.
                String keyWords = options.get(currentIndex).getKeyWords();

                tapAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // 点击事件处理

                        View itemView = view;

                        // The card cannot be tapped again until a wrong card flips back; a right
                        // card is not re-enabled here.
                        itemView.setClickable(false);

                        Animation optionAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topic_fadein);

                        boolean answerOk = false;

                        // Length above 1 is treated as a list: "1,3" splits into 1 and 3, so
                        // position 0 or 2 matches. A single digit such as "2" matches position 1,
                        // and "12" takes the split path, yields one key and matches position 11.
                        if(keyWords.length() > 1){
                            String[] keys = keyWords.split(",");
                            for(int i = 0; i < keys.length; i++){
                                int key = Integer.parseInt(keys[i]);
                                if(position == (key-1)){
                                    answerOk = true;
                                }
                            }
                        }else{
                            int key = Integer.parseInt(keyWords);
                            if(position == (key-1)){
                                answerOk = true;
                            }

                        }

                        if (!answerOk) {

                            optionsRecycler.clearAnimation();

                            // A wrong tap swaps the card to the wrong-mark image, shakes it, and
                            // plays the panda's wrong and then dance animations before returning
                            // to the looping happy image.
                            Glide.with(PandaPracticeActivity.this).load(R.mipmap.panda_wrong).into((ImageView) view);
                            itemView.startAnimation(optionAnim);
                            ViewAnimations.shake(itemView);

                            DeviceUtils.playGifOnce(PandaPracticeActivity.this, R.mipmap.anim_panda_wrong, characterImage,
                                    new DeviceUtils.AnimationEndCallback() {
                                        @Override
                                        public void onAnimationEnd() {
                                            DeviceUtils.playGifOnce(PandaPracticeActivity.this, R.mipmap.anim_panda_dance, characterImage,
                                                    new DeviceUtils.AnimationEndCallback() {
                                                        @Override
                                                        public void onAnimationEnd() {
                                                            Glide.with(PandaPracticeActivity.this).asGif().load(R.mipmap.panda_happy).into(characterImage);
                                                        }
                                                    });
                                        }
                                    });

                            AudioPlayer.playAsset(PandaPracticeActivity.this, "audio/card_error.mp3");

                            // Flip the card back to its original image
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 1500 ms the card flips, reloads its own image from
                                    // optionNames and becomes tappable again.
                                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topic_blink);
                                    itemView.startAnimation(animation);
                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            Animation showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.topic_fadein);
                                            Glide.with(PandaPracticeActivity.this).load(FileUtils.getStorageDir(PandaPracticeActivity.this)+optionNames.get(position)).into((ImageView)itemView);
                                            itemView.startAnimation(showAnim);

                                            itemView.setClickable(true);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                }
                            }, 1500);

                        } else {
                            //判断是否有图片
                            if(!TextUtils.isEmpty(options.get(currentIndex).getOptionImage())){
                                // A right card shows the option's own image from storage when it
                                // has one, otherwise the generic correct mark.
                                Glide.with(PandaPracticeActivity.this).load(FileUtils.getStorageDir(PandaPracticeActivity.this) + options.get(currentIndex).getOptionImage()).into((ImageView) view);

                            }else{
                                Glide.with(PandaPracticeActivity.this).load(R.mipmap.panda_correct).into((ImageView) view);
                            }
                            itemView.startAnimation(optionAnim);

                            // Both axes grow to 1.1 and back over 1000 ms, a short pulse on the
                            // right card.
                            ObjectAnimator scaleX = ObjectAnimator.ofFloat(itemView, "scaleX", 1.0f, 1.1f, 1f);
                            scaleX.setDuration(1000);
                            ObjectAnimator scaleY = ObjectAnimator.ofFloat(itemView, "scaleY", 1.0f, 1.1f, 1f);
                            scaleY.setDuration(1000);

                            scaleX.start();
                            scaleY.start();

                            // The correct animation plays once, then characterImage returns to the
                            // looping happy image.
                            DeviceUtils.playGifOnce(PandaPracticeActivity.this, R.mipmap.anim_panda_correct, characterImage,
                                    new DeviceUtils.AnimationEndCallback() {
                                        @Override
                                        public void onAnimationEnd() {
                                            Glide.with(PandaPracticeActivity.this).asGif().load(R.mipmap.panda_happy).into(characterImage);
                                        }
                                    });

                            AudioPlayer.playAsset(PandaPracticeActivity.this, "audio/card_success.mp3");

                            // With several keywords, the first correct answer only counts once
                            if(keyWords.split(",").length > 1 && correctTapCount < 1){
                                // correctTapCount is reset in loadQuestion, so when keyWords holds more
                                // than one card number the question advances only on the second
                                // correct tap; "1,3,5" advances after any two of its cards.
                                correctTapCount++;
                                return;
                            }
                            // A further correct card tapped before the next question loads does
                            // not advance again.
                            if(correctTapCount > 1){
                                return;
                            }
                            // Reached with the count at 0 for a single card number, or at 1 for
                            // the second card of a list; setting it to 2 locks out further
                            // advances for this question.
                            correctTapCount = 2;

                            // Timing of an advance: 2000 ms after the right tap, the last question
                            // waits another 2500 ms before the star screen or closing, while other
                            // questions slide the grid out, load the next question 1800 ms later
                            // and fade it in after another 1000 ms.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // currentIndex at the last option index, e.g. 2 of 3 options,
                                    // means there is no next question.
                                    if(currentIndex == options.size()-1){
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Steps 0 to 3 go to the star screen; step 4 and
                                                // above close this screen.
                                                if(courseStep < 4){
                                                    Intent intent = new Intent(PandaPracticeActivity.this, ShowStarActivity.class);
                                                    startActivityForResult(intent, 19);
                                                }else {
                                                    ActivityStack.getInstance().finishActivity(PandaPracticeActivity.this);
                                                }
                                            }
                                        }, 2500);
                                    }else{
                                        //advance to the next question
                                        optionsRecycler.clearAnimation();
                                        ViewAnimations.slideOutToBottom(PandaPracticeActivity.this, optionsRecycler);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The grid stays hidden and fully transparent while
                                                // its cards change, and fadeIn later brings it back.
                                                optionsRecycler.setVisibility(View.INVISIBLE);
                                                optionsRecycler.setAlpha(0.0f);

                                                // Incremented before loadQuestion, which reads
                                                // options at currentIndex and resets
                                                // correctTapCount.
                                                currentIndex += 1;
                                                loadQuestion();

                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        optionsRecycler.setVisibility(View.VISIBLE);
                                                        ViewAnimations.fadeIn(optionsRecycler);
                                                    }
                                                }, 1000);
                                            }
                                        }, 1800);

                                    }
                                }
                            }, 2000);

                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


                view.startAnimation(tapAnimation);
            }
        });

        ViewAnimations.startScaleAnimation(this, findViewById(R.id.btn_prev));
        ViewAnimations.startScaleAnimation(this, findViewById(R.id.btn_next));
        // characterImage is read only inside tap callbacks, which run after this line has set it.
        characterImage = findViewById(R.id.characterImage);
        Glide.with(this).asGif().load(R.mipmap.panda_happy).into(characterImage);
    }

    /**
     * Refills optionNames in place from the current option's comma-separated optionArray and picks
     * the layout by card count: one card gives a vertical list, two give a 2-column grid and three
     * or more a 3-column grid, e.g. "a,b,c,d" gives rows of 3 and 1. The prompt sound follows 1000
     * ms later.
     */
    public void loadQuestion(){
        correctTapCount = 0;
        if(optionNames.size() > 0){
            optionNames.clear();
        }

        String optionArrayStr = options.get(currentIndex).getOptionArray();

        optionNames.addAll(Arrays.asList(optionArrayStr.split(",")));

        if(optionNames.size() > 1){
            int spanCount = 2;
            if(optionNames.size() > 2){
                spanCount = 3;
            }
            // The grid is fixed in place: vertical scrolling is turned off.
            GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount){
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            optionsRecycler.setLayoutManager(layoutManager);
        }else{
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            optionsRecycler.setLayoutManager(layoutManager);
        }

        // The adapter holds this same list, so notifying it is enough to show the new cards.
        optionAdapter.notifyDataSetChanged();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // currentIndex is read when this runs, 1000 ms after it was posted, not at the
                // moment of posting.
                AudioPlayer.play(PandaPracticeActivity.this, Uri.parse(FileUtils.getStorageDir(PandaPracticeActivity.this) + options.get(currentIndex).getOptionAudio()));
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        // Pending advances, card flips and question audio must not run on the closed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
