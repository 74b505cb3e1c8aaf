/*
 * Runs one flashlight round from a JSON array of events passed in the intent. onCreate turns the
 * first event into a GameBean, plays its audio and keeps only the remaining events in jsonStr. It
 * then binds views and loads the option images. Taps on the layout move a light circle through
 * startTranslation, which keeps the last centre in lastTranslationX/Y. Every third tap reveals the
 * next option, and after timed delays its audio plays and the choice row is filled. The three
 * choice buttons check the answer, and after the last option navigateToNextGame forwards the
 * leftover JSON, score and level; one shared Handler drives every delayed step.
 */
package com.fenririx.panda.ui.activity.topic;

import app.util.ViewAnimations;
import app.util.ActivityStack;
import app.util.FileUtils;
import app.util.AudioPlayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.EventBean;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.entity.GameOptionBean;
import com.fenririx.panda.ui.activity.BaseActivity;
import com.fenririx.panda.ui.widget.CustomLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopicFlashlightActivity extends BaseActivity implements View.OnClickListener {

    // Taps on the layout: the first two move the light to the slots, the third reveals the next option
    public int clickCount = 0;

    /**
     * Shared by every delayed step in this screen, so removeCallbacksAndMessages(null) in the back
     * button and onDestroy drops all pending runnables at once; a message's what is read as an
     * index into gameOptions.
     */
    public Handler handler;

    public ImageView optionImageOne;
    public ImageView optionImageTwo;
    public ImageView optionImageThree;
    public ImageView optionImageFour;
    public ImageView optionImageFive;
    public ImageView choiceOneButton;
    public ImageView choiceTwoButton;
    public ImageView choiceThreeButton;
    public LinearLayout optionContainer;

    /**
     * Count of options revealed so far; once at least one is shown, questionIndex - 1 is the
     * current option, and the choice buttons and the delayed reveal runnables read that index.
     */
    public int questionIndex = 0;
    /**
     * Centre where the light last stopped, used as the start point of the next animateCircle call;
     * both coordinates begin at 0, so the first move starts from the layout's origin.
     */
    public int lastTranslationX = 0;
    public int lastTranslationY = 0;
    public CustomLayout customLayout;
    public View firstSlot;
    public View secondSlot;
    /**
     * Target of the light after a correct answer when more options remain.
     */
    public View nextSlot;

    /**
     * After onCreate this holds only the events after the current one, or "" when the current one
     * was last, and that string is what navigateToNextGame parses and forwards.
     */
    public String jsonStr;
    public GameBean currentGame;
    /**
     * Refilled from currentGame by populateOptionImages; its size caps how many reveals the layout
     * taps can trigger.
     */
    public List<GameOptionBean> gameOptions = new ArrayList<>();
    public LottieAnimationView lottieView;
    /**
     * The five option image views in fixed order, where index i shows option i;
     * populateOptionImages indexes this list by option position, so each option needs a view here.
     */
    public List<View> optionViews = new ArrayList<>();
    /**
     * Read from the intent and forwarded unchanged to the next screen.
     */
    public int scoreNum;
    public String level;

    public TopicFlashlightActivity() {
        // A Handler built with no Looper argument binds to the constructing thread's looper, so
        // posted runnables run on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                GameOptionBean optionBean = gameOptions.get(msg.what);
                AudioPlayer.playAsset(TopicFlashlightActivity.this, "zhengquedaan.mp3");
            }
        };
    }

    /**
     * After three seconds, picks the next screen from the first remaining event: a GAME event maps
     * gameType 1 to 5 to a screen, with type 4 reopening this activity, and a VIDEO event opens
     * the video screen. Any other event or type leaves intent null, so only the finish happens.
     * For example, [{"event":"VIDEO"}] opens TopicVideoActivity.
     */
    public void navigateToNextGame() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty string means this round was the last event, so nothing is started and
                // the screen just finishes.
                if (!TextUtils.isEmpty(jsonStr)) {
                    List<EventBean> eventBeans = JSON.parseArray(jsonStr, EventBean.class);
                    // Only the head event decides the target, but the whole remaining string is
                    // forwarded, so the next screen strips its own head the way onCreate does
                    // here.
                    EventBean eventBean = eventBeans.get(0);
                    Intent intent = null;
                    if (eventBean.getEvent().equals("GAME")) {
                        if (eventBean.getGameType() == 1) {
                            intent = new Intent(TopicFlashlightActivity.this, TopicLinkActivity.class);
                        } else if (eventBean.getGameType() == 2) {
                            intent = new Intent(TopicFlashlightActivity.this, TopicJudgeActivity.class);
                        } else if (eventBean.getGameType() == 3) {
                            intent = new Intent(TopicFlashlightActivity.this, TopicPictureWordsActivity.class);
                        } else if (eventBean.getGameType() == 4) {
                            intent = new Intent(TopicFlashlightActivity.this, TopicFlashlightActivity.class);
                        } else if (eventBean.getGameType() == 5) {
                            intent = new Intent(TopicFlashlightActivity.this, TopicTrainActivity.class);
                        }
                    } else if (eventBean.getEvent().equals("VIDEO")) {
                        intent = new Intent(TopicFlashlightActivity.this, TopicVideoActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra("jsonStr", jsonStr);
                        intent.putExtra("scoreNum", scoreNum);
                        intent.putExtra("level", level);
                        startActivity(intent);
                    }
                }
                // Runs in every branch, so this screen closes whether or not another one was
                // started.
                ActivityStack.getInstance().finishActivity(TopicFlashlightActivity.this);
            }
        }, 3000);
    }

    /**
     * Returns without changes when no game was parsed. Otherwise it replaces the option list and
     * loads each option image from the storage directory plus its relative path; visibility is not
     * touched here, and the reveal on the third tap makes each view visible.
     */
    public final void populateOptionImages() {
        if (currentGame == null) {
            return;
        }
        if (gameOptions.size() > 0) {
            gameOptions.clear();
        }
        gameOptions.addAll(Arrays.asList(currentGame.getGameOption()));

        for (int i=0; i<gameOptions.size(); i++) {
            File imageFile = new File(FileUtils.getStorageDir(this) + gameOptions.get(i).getOptionImage());
            // optionViews must already hold the five views, which is why onCreate calls bindViews
            // first.
            Glide.with(this).load(imageFile).into((ImageView) optionViews.get(i));
        }
    }

    public final void bindViews() {
        lottieView = findViewById(R.id.lottieView);
        findViewById(R.id.backImageView).setOnClickListener(this::onClick);
        customLayout = findViewById(R.id.layout);

        // Layout taps do nothing for the first three seconds, because the listener is attached
        // only by this delayed runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                customLayout.setOnClickListener(TopicFlashlightActivity.this::onClick);
            }
        }, 3000);

        optionImageOne = findViewById(R.id.optionImageOne);
        optionImageTwo = findViewById(R.id.optionImageTwo);
        optionImageThree = findViewById(R.id.optionImageThree);
        optionImageFour = findViewById(R.id.optionImageFour);
        optionImageFive = findViewById(R.id.optionImageFive);
        firstSlot = findViewById(R.id.optionSlotOne);
        secondSlot = findViewById(R.id.optionSlotTwo);
        nextSlot = findViewById(R.id.optionSlotNext);
        optionContainer = findViewById(R.id.optionContainer);

        choiceOneButton = findViewById(R.id.choiceOneButton);
        choiceTwoButton = findViewById(R.id.choiceTwoButton);
        choiceThreeButton = findViewById(R.id.choiceThreeButton);
        choiceOneButton.setOnClickListener(this::onClick);
        choiceTwoButton.setOnClickListener(this::onClick);
        choiceThreeButton.setOnClickListener(this::onClick);

        // The order of these adds decides which view shows which option index.
        optionViews.add(optionImageOne);
        optionViews.add(optionImageTwo);
        optionViews.add(optionImageThree);
        optionViews.add(optionImageFour);
        optionViews.add(optionImageFive);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImageView:
                // Pending runnables are cleared before lottieView is set to null, so no delayed
                // step touches the animation view after this point.
                handler.removeCallbacksAndMessages(null);
                lottieView.pauseAnimation();
                lottieView.cancelAnimation();
                lottieView = null;
                ActivityStack.getInstance().finishActivity(this);
                break;
            case R.id.layout:
                // Once every option has been revealed, layout taps do nothing.
                if (questionIndex < gameOptions.size()) {
                    AudioPlayer.playAsset(this, "audio/xuanzhong.wav");
                    clickCount++;
                    // The listener is removed on every tap so taps cannot pile up during the light
                    // animation; for the first two taps it is reattached three seconds later.
                    customLayout.setOnClickListener(null);
                    if (clickCount == 1) {
                        startTranslation(firstSlot);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customLayout.setOnClickListener(TopicFlashlightActivity.this::onClick);
                            }
                        }, 3000);
                    } else if (clickCount == 2) {
                        startTranslation(secondSlot);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customLayout.setOnClickListener(TopicFlashlightActivity.this::onClick);
                            }
                        }, 3000);
                    } else {
                        // Third tap: the counter resets, the next option view is shown and the
                        // light moves onto it. The listener stays off until a correct choice's
                        // delayed runnable reattaches it. With three options, taps 1 to 3 reveal
                        // option 0, which leaves questionIndex at 1, and the next three taps
                        // reveal option 1.
                        clickCount = 0;
                        View optionView = optionViews.get(questionIndex);
                        optionView.setVisibility(View.VISIBLE);
                        startTranslation(optionView);
                        customLayout.setOnClickListener(null);
                        questionIndex++;

                        // Three seconds after the reveal, the option's own audio plays;
                        // questionIndex - 1 is read when the runnable runs.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AudioPlayer.play(TopicFlashlightActivity.this,
                                        Uri.parse(FileUtils.getStorageDir(TopicFlashlightActivity.this) + currentGame.getGameOption()[questionIndex -1].getOptionAudio()));
                            }
                        }, 3000);

                        // At five seconds, optionArray is split on commas and each path loads into
                        // the matching child of optionContainer, then the row is shown. For
                        // example, "a.png,b.png,c.png" fills children 0, 1 and 2.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String[] optionArr = currentGame.getGameOption()[questionIndex -1].getOptionArray().split(",");
                                for (int i=0; i<optionArr.length; i++) {
                                    File imageFile = new File(FileUtils.getStorageDir(TopicFlashlightActivity.this) + optionArr[i]);
                                    Glide.with(TopicFlashlightActivity.this).load(imageFile)
                                            .into((ImageView) optionContainer.getChildAt(i));
                                }
                                optionContainer.setVisibility(View.VISIBLE);
                            }
                        }, 5000);
                    }
                }
                break;

            case R.id.choiceOneButton:
                // getCorrectPosition is 1-based and matched to the button: 1 here, 2 and 3 for the
                // other two. A correct answer hides the choices and plays the animation, and three
                // seconds later it stops the animation, replays the game audio and reattaches the
                // layout listener.
                if (currentGame.getGameOption()[questionIndex -1].getCorrectPosition() == 1) {
                    AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
                    optionContainer.setVisibility(View.GONE);
                    lottieView.setVisibility(View.VISIBLE);
                    lottieView.playAnimation();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lottieView.pauseAnimation();
                            lottieView.setVisibility(View.GONE);
                            AudioPlayer.play(TopicFlashlightActivity.this,
                                    Uri.parse(FileUtils.getStorageDir(TopicFlashlightActivity.this) + currentGame.getGameAudio()));
                            customLayout.setOnClickListener(TopicFlashlightActivity.this::onClick);
                        }
                    }, 3000);
                    // questionIndex equal to the option count means the last option was just
                    // answered, so the round ends; otherwise the light moves to nextSlot at once.
                    if (questionIndex == gameOptions.size()) {
                        navigateToNextGame();
                    } else {
                        if (questionIndex < gameOptions.size())
                            startTranslation(nextSlot);
                    }
                } else {
                    // On a wrong answer the choices stay on screen, so the child can try again
                    // with no limit.
                    AudioPlayer.playAsset(this, "audio/zaixiangxiang.mp3");
                    ViewAnimations.shake(choiceOneButton);
                }
                break;
            case R.id.choiceTwoButton:
                // Same flow as the first button, but correct only when the position is 2.
                if (currentGame.getGameOption()[questionIndex -1].getCorrectPosition() == 2) {
                    AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
                    optionContainer.setVisibility(View.GONE);
                    lottieView.setVisibility(View.VISIBLE);
                    lottieView.playAnimation();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lottieView.pauseAnimation();
                            lottieView.setVisibility(View.GONE);
                            AudioPlayer.play(TopicFlashlightActivity.this,
                                    Uri.parse(FileUtils.getStorageDir(TopicFlashlightActivity.this) + currentGame.getGameAudio()));
                            customLayout.setOnClickListener(TopicFlashlightActivity.this::onClick);
                        }
                    }, 3000);
                    if (questionIndex == gameOptions.size()) {
                        navigateToNextGame();
                    } else {
                        if (questionIndex < gameOptions.size())
                            startTranslation(nextSlot);
                    }
                } else {
                    AudioPlayer.playAsset(this, "audio/zaixiangxiang.mp3");
                    ViewAnimations.shake(choiceTwoButton);
                }
                break;
            case R.id.choiceThreeButton:
                // Same flow again, correct only when the position is 3.
                if (currentGame.getGameOption()[questionIndex -1].getCorrectPosition() == 3) {
                    AudioPlayer.playAsset(this, "audio/feichangbang.mp3");
                    optionContainer.setVisibility(View.GONE);
                    lottieView.setVisibility(View.VISIBLE);
                    lottieView.playAnimation();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lottieView.pauseAnimation();
                            lottieView.setVisibility(View.GONE);
                            AudioPlayer.play(TopicFlashlightActivity.this,
                                    Uri.parse(FileUtils.getStorageDir(TopicFlashlightActivity.this) + currentGame.getGameAudio()));
                            customLayout.setOnClickListener(TopicFlashlightActivity.this::onClick);
                        }
                    }, 3000);
                    if (questionIndex == gameOptions.size()) {
                        navigateToNextGame();
                    } else {
                        if (questionIndex < gameOptions.size())
                            startTranslation(nextSlot);
                    }
                } else {
                    AudioPlayer.playAsset(this, "audio/zaixiangxiang.mp3");
                    ViewAnimations.shake(choiceThreeButton);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with ActivityStack so the back button and navigateToNextGame can finish it
        // through the same stack.
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_topic_flashlight);

        jsonStr = getIntent().getStringExtra("jsonStr");
        scoreNum = getIntent().getIntExtra("scoreNum", 0);
        level = getIntent().getStringExtra("level");

        // With no events the screen finishes at once, without binding views or loading a game.
        if (TextUtils.isEmpty(jsonStr)) {
            ActivityStack.getInstance().finishActivity(this);
        } else {
            JSONArray jsonArray = JSON.parseArray(jsonStr);
            // Only the head of the array is this round's game.
            currentGame = JSON.parseObject(jsonArray.get(0).toString(), GameBean.class);
            AudioPlayer.play(this, Uri.parse(FileUtils.getStorageDir(this) + currentGame.getGameAudio()));

            // Pass the remaining events on to the next screen
            if (jsonArray.size() > 1) {
                // Drops the head so the rest can be forwarded, so [A,B,C] leaves "[B,C]" and a
                // single [A] leaves "".
                jsonArray.remove(jsonArray.get(0));
                jsonStr = jsonArray.toJSONString();
            } else {
                jsonStr = "";
            }

            // bindViews must run before populateOptionImages, which indexes the optionViews list
            // that bindViews fills.
            bindViews();
            populateOptionImages();
        }
    }

    @Override
    public void onDestroy() {
        // Drops pending runnables so none run against this screen after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Moves the light from the last position to the centre of the given view
    public void startTranslation(View slot) {

        // The target is the slot's centre in its parent's coordinates, left + width/2 and bottom -
        // height/2 with integer division. A slot at left 100, right 300, top 50 and bottom 150
        // gives (200, 100). A slot that is not laid out yet reports zeros and gives (0, 0).
        customLayout.animateCircle(
                lastTranslationX,
                lastTranslationY,
                slot.getLeft() + (slot.getRight() - slot.getLeft())/2,
                slot.getBottom() - (slot.getBottom() - slot.getTop())/2);

        // Stored so the next move starts where this one ends.
        lastTranslationX = slot.getLeft() + (slot.getRight() - slot.getLeft())/2;
        lastTranslationY = slot.getBottom() - (slot.getBottom() - slot.getTop())/2;
    }

    @Override
    public Activity getActivity() {
        return null;
    }

}
