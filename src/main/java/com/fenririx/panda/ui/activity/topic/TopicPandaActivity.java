/*
 * Runs one round of a picture quiz whose game list arrives as a JSON array in the launching
 * intent, then hands the rest of the list to the next screen. onCreate keeps the first entry as
 * the current game and stores the remaining entries in gameJson. initViews wires the views and the
 * option grid, and loadOptions fills the grid for the question at optionIndex and plays its audio.
 * A tap runs a blink, checks the tapped position against the question's keyWords, and then either
 * moves on to the next question or shows the star result. optionIndex, errorCount, hintCount and
 * optionNames are shared by these steps, and each delayed step is posted on one Handler that is
 * cleared in onDestroy.
 */
package com.fenririx.panda.ui.activity.topic;

import app.ui.adapter.ImageListAdapter;
import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.ViewAnimations;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.entity.GameOptionBean;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopicPandaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Overlay with the star score; it stays hidden until showResult makes it visible.
     */
    public RelativeLayout resultLayout;
    public View dismissButton;
    public View nextButton;
    public ImageView titleImage;
    public View starOne;
    public View starTwo;
    public View starThree;
    public ImageView scoreImage;
    /**
     * Holds the entries not yet played, as a JSON array string, or an empty string when this game
     * was the last one.
     */
    public String gameJson;
    public GameBean currentGame;
    public RecyclerView optionsRecycler;
    public Animation clickAnimation;
    public ImageListAdapter optionAdapter;
    /**
     * Index into gameOptions of the question now on screen; each GameOptionBean is one question of
     * the current game.
     */
    public int optionIndex = 0;
    /**
     * Counts wrong taps across every question of the game, not per question, and decides the star
     * score in showResult.
     */
    public int errorCount = 0;
    /**
     * Counts correct taps already made on the current question; loadOptions resets it for every
     * question.
     */
    public int hintCount = 0;
    public List<GameOptionBean> gameOptions = new ArrayList<>();
    /**
     * This same list instance is passed to the adapter, so it must be changed in place and never
     * replaced, or the grid would stop following it.
     */
    public List<String> optionNames = new ArrayList<>();
    /**
     * Runs every delayed step of the feedback and result sequences, so onDestroy can cancel all of
     * them in one call.
     */
    public Handler handler = new Handler();
    public ImageView gifImage;
    public String level;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        // The dismiss button replays the whole game from its first question with a clean error
        // count, and loadOptions also clears hintCount. The speaker button replays the audio of
        // the current question.
        switch (view.getId()) {
            case R.id.dismissButton:
                resultLayout.setVisibility(View.GONE);
                optionIndex = 0;
                errorCount = 0;
                loadOptions();
                break;
            case R.id.nextButton:
                startNextActivity();
                break;
            case R.id.topicListButton:
                ActivityStack.getInstance().finishActivity(this);
                break;
            case R.id.speakerButton:
                AudioPlayer.play(this, Uri.parse(FileUtils.getStorageDir(this) + gameOptions.get(optionIndex).getOptionAudio()));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_topic_panda);
        // jsonStr is the list of remaining games and videos; level is not used here and is only
        // passed on to the next screen.
        gameJson = getIntent().getStringExtra("jsonStr");
        level = getIntent().getStringExtra("level");
        // With no data, the activity closes before initViews runs, so no views or listeners are
        // set up.
        if (TextUtils.isEmpty(gameJson)){
            ActivityStack.getInstance().finishActivity(this);
        }else{
            // The first game is played here, the remaining ones are handed on to the next screen
            JSONArray jsonArray = JSON.parseArray(gameJson);
            // Only the first entry is parsed into a GameBean. For example, a three-entry array
            // plays entry 0 here and leaves two entries in gameJson.
            currentGame = JSON.parseObject(jsonArray.get(0).toString(), GameBean.class);
            if(jsonArray.size()>1){
                jsonArray.remove(jsonArray.get(0));
                gameJson = jsonArray.toJSONString();
            }else{
                // An empty string marks that no games are left, which startNextActivity checks
                // before it parses anything.
                gameJson = "";
            }
            if(currentGame!=null){
                // A null game leaves gameOptions empty, and loadOptions then fails when it reads
                // index 0.
                gameOptions.addAll(Arrays.asList(currentGame.getGameOption()));
            }
            initViews();
        }
    }

    /**
     * Chooses the screen for the next entry from its event and gameType. It passes on the full
     * remaining array, which still starts with that entry, and closes this screen.
     */
    public void startNextActivity(){
        // No games left to play
        if (TextUtils.isEmpty(gameJson)) {
            ActivityStack.getInstance().finishActivity(this);
            return;
        }
        JSONArray jsonArray = JSON.parseArray(gameJson);
        // Only the first remaining entry is read, and it must have an event field.
        String event = ((JSONObject)jsonArray.get(0)).getString("event");
        Integer gameType = ((JSONObject)jsonArray.get(0)).getInteger("gameType");
        Intent nextIntent = null;
        // GAME entries with gameType 1, 2 or 3 and any VIDEO entry map to a screen. Any other
        // combination leaves nextIntent null, so nothing starts and this screen stays open.
        if(event.equals("GAME")){
            if(gameType==1){
                nextIntent = new Intent(this, TopicLinkActivity.class);
            }
            if(gameType==2){
                nextIntent = new Intent(this, TopicJudgeActivity.class);
            }
            if(gameType==3){
                nextIntent = new Intent(this, TopicPictureWordsActivity.class);
            }
        }else if(event.equals("VIDEO")){
            nextIntent = new Intent(this, TopicVideoActivity.class);
        }
        if(nextIntent!=null){
            nextIntent.putExtra("jsonStr", gameJson);
            nextIntent.putExtra("level", level);
            startActivity(nextIntent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onDestroy() {
        // Removes every pending runnable, so queued steps such as the next question, the result
        // overlay or the delayed audio do not touch views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void initViews(){
        resultLayout = findViewById(R.id.resultLayout);
        // The overlay gets this listener but has no case in onClick. Setting it still makes the
        // overlay clickable, so taps on it do not reach the grid underneath.
        resultLayout.setOnClickListener(this::onClick);
        dismissButton = findViewById(R.id.dismissButton);
        nextButton = findViewById(R.id.nextButton);
        dismissButton.setOnClickListener(this::onClick);
        nextButton.setOnClickListener(this::onClick);
        titleImage = findViewById(R.id.titleImage);
        scoreImage = findViewById(R.id.scoreImage);
        findViewById(R.id.topicListButton).setOnClickListener(this::onClick);
        findViewById(R.id.speakerButton).setOnClickListener(this::onClick);
        optionsRecycler = findViewById(R.id.optionsRecycler);
        // The adapter renders the file names in optionNames, and loadOptions refills that list.
        optionAdapter = new ImageListAdapter(this, optionNames);
        optionsRecycler.setAdapter(optionAdapter);
        loadOptions();
        clickAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.topic_blink);
        optionAdapter.setOnItemClickListener(new ImageListAdapter.ImageListClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // keyWords is read when the tap happens, so it belongs to the question shown at
                // that moment.
                final String keyWords = gameOptions.get(optionIndex).getKeyWords();
                final View clickedView = view;
                // One Animation object is shared by every card, so each tap replaces its listener.
                // The most recent tap's listener is the one that handles the end of the blink.
                clickAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The card stays disabled during the feedback. Only the wrong-answer path
                        // turns it back on, so a card answered correctly stays locked.
                        clickedView.setClickable(false);
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.topic_fadein);

                        // keyWords holds the 1-based positions of the right answers, comma separated
                        boolean correct = false;
                        // For example, keyWords "2,4" marks positions 1 and 3 as correct, and a
                        // single "3" marks position 2. A single value of two or more digits also
                        // goes through the split branch.
                        if(keyWords.length()>1){
                            String[] splitItems = keyWords.split(",");
                            for(int i=0;i<splitItems.length;i++){
                                if(position==Integer.parseInt(splitItems[i])-1){
                                    correct = true;
                                }
                            }
                        }else if(position==Integer.parseInt(keyWords)-1){
                            correct = true;
                        }

                        if(correct){
                            Glide.with(TopicPandaActivity.this).load(R.mipmap.panda_correct).into((ImageView) clickedView);
                            clickedView.startAnimation(fadeInAnimation);
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(clickedView, "scaleX",  1, 1.1f, 1);
                            scaleDownX.setDuration(1000);
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(clickedView, "scaleY", 1, 1.1f, 1);
                            scaleDownY.setDuration(1000);
                            scaleDownX.start();
                            scaleDownY.start();
                            DeviceUtils.playGifOnce(TopicPandaActivity.this, R.mipmap.anim_panda_correct, gifImage, new DeviceUtils.AnimationEndCallback() {
                                @Override
                                public void onAnimationEnd() {
                                    Glide.with(TopicPandaActivity.this).asGif().load(R.mipmap.panda_happy).into(gifImage);
                                }
                            });
                            AudioPlayer.playAsset(TopicPandaActivity.this, "audio/card_success.mp3");
                            // With several answers, the first right one only counts as a hint
                            if(keyWords.length()>1 && hintCount<1){
                                hintCount++;
                            }else{
                                // The next question starts about 4.8 s after the correct tap: 2 s
                                // wait, 1.8 s slide-out, then 1 s before the fade-in. On the last
                                // question, the result shows 4.5 s after the tap instead.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(optionIndex==(gameOptions.size()-1)){
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showResult();
                                                }
                                            }, 2500);
                                        }else {
                                            // Stops any running animation on the grid so the
                                            // slide-out starts from the grid's current state.
                                            optionsRecycler.clearAnimation();
                                            ViewAnimations.slideOutToBottom(TopicPandaActivity.this, optionsRecycler);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    optionsRecycler.setVisibility(View.INVISIBLE);
                                                    // The grid is hidden and made transparent before the
                                                    // next question's cards are bound, so the new cards
                                                    // do not flash before the fade-in.
                                                    optionsRecycler.setAlpha(0);
                                                    // The index must go up before loadOptions, because
                                                    // loadOptions reads the question at optionIndex.
                                                    optionIndex++;
                                                    loadOptions();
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
                        }else{
                            // Every wrong tap counts, including repeated taps on the same
                            // question, and lowers the final star score.
                            errorCount++;
                            optionsRecycler.clearAnimation();

                            Glide.with(TopicPandaActivity.this).load(R.mipmap.panda_wrong).into((ImageView) clickedView);
                            clickedView.startAnimation(fadeInAnimation);
                            ViewAnimations.shake(clickedView);
                            // The wrong-answer animation plays first, then the dance animation,
                            // and then the idle panda loop returns.
                            DeviceUtils.playGifOnce(TopicPandaActivity.this, R.mipmap.anim_panda_wrong, gifImage, new DeviceUtils.AnimationEndCallback() {
                                @Override
                                public void onAnimationEnd() {
                                    DeviceUtils.playGifOnce(TopicPandaActivity.this, R.mipmap.anim_panda_dance, gifImage, new DeviceUtils.AnimationEndCallback() {
                                        @Override
                                        public void onAnimationEnd() {
                                            Glide.with(TopicPandaActivity.this).asGif().load(R.mipmap.panda_happy).into(gifImage);
                                        }
                                    });
                                }
                            });
                            AudioPlayer.playAsset(TopicPandaActivity.this, "audio/card_error.mp3");

                            // Turn the card back to its picture after a short while
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final Animation blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                                            R.anim.topic_blink);
                                    clickedView.startAnimation(blinkAnimation);
                                    blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            Animation finalAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                                                    R.anim.topic_fadein);
                                            // Rebuilds the card image path from the storage
                                            // directory and the file name at the tapped position
                                            // in optionNames.
                                            Glide.with(TopicPandaActivity.this).load(FileUtils.getStorageDir(TopicPandaActivity.this)+optionNames.get(position)).into((ImageView) clickedView);
                                            clickedView.startAnimation(finalAnimation);
                                            clickedView.setClickable(true);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                }
                            }, 1500);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                clickedView.startAnimation(clickAnimation);
            }
        });
        // These decorations animate on their own and do not depend on any game state.
        ViewAnimations.startScaleAnimation(this, findViewById(R.id.decorationLeft));
        ViewAnimations.startScaleAnimation(this, findViewById(R.id.decorationRight));
        starTwo = findViewById(R.id.starTwo);
        starOne = findViewById(R.id.starOne);
        starThree = findViewById(R.id.starThree);
        gifImage = findViewById(R.id.topicGifImage);
        // Starts the idle panda loop, which both feedback sequences restore once they finish.
        Glide.with(this).asGif().load(R.mipmap.panda_happy).into(gifImage);
    }

    /**
     * Shows the result overlay with a title and a row of stars that both come from errorCount. No
     * errors gives three stars, one to three errors gives two stars, and more than three errors
     * gives one star. For example, errorCount 2 picks the two-star title and fades in the first
     * two stars.
     */
    public void showResult(){
        // All three stars start transparent, so only the stars earned here are faded in.
        starOne.setAlpha(0);
        starTwo.setAlpha(0);
        starThree.setAlpha(0);
        if(errorCount==0) {
            scoreImage.setImageResource(R.mipmap.title_game_complete_3star);
        }else if(errorCount<=3) {
            scoreImage.setImageResource(R.mipmap.title_game_complete_2star);
        }else{
            scoreImage.setImageResource(R.mipmap.title_game_complete_1star);
        }
        resultLayout.setVisibility(View.VISIBLE);
        ViewAnimations.spin(titleImage);
        AudioPlayer.playAsset(this, "audio/card_complete.wav");
        // The first star always appears at 500 ms and pulses at 1000 ms, whatever the score.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimations.fadeIn(starOne);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(starOne, "scaleX",  1, 1.5f, 1);
                        scaleDownX.setDuration(1000);
                        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(starOne, "scaleY", 1, 1.5f, 1);
                        scaleDownY.setDuration(1000);
                        scaleDownX.start();
                        scaleDownY.start();
                    }
                }, 500);
            }
        }, 500);
        // The second star appears at 750 ms and pulses 500 ms later, only when there are three or
        // fewer errors.
        if(errorCount<=3){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewAnimations.fadeIn(starTwo);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(starTwo, "scaleX",  1, 1.5f, 1);
                            scaleDownX.setDuration(1000);
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(starTwo, "scaleY", 1, 1.5f, 1);
                            scaleDownY.setDuration(1000);
                            scaleDownX.start();
                            scaleDownY.start();
                        }
                    }, 500);
                }
            }, 750);
        }

        // The third star appears at 1000 ms, only after a game with no wrong taps.
        if(errorCount==0){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewAnimations.fadeIn(starThree);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(starThree, "scaleX",  1, 1.5f, 1);
                            scaleDownX.setDuration(1000);
                            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(starThree, "scaleY", 1, 1.5f, 1);
                            scaleDownY.setDuration(1000);
                            scaleDownX.start();
                            scaleDownY.start();
                        }
                    }, 500);
                }
            }, 1000);
        }
    }

    /**
     * Binds the question at optionIndex to the grid and plays its audio after one second. Callers
     * must set optionIndex first.
     */
    public void loadOptions(){
        hintCount = 0;
        // The list is cleared in place because the adapter holds this same instance.
        if(optionNames.size()>0){
            optionNames.clear();
        }
        // optionArray is a comma-separated list of file names relative to the storage directory.
        // Each name becomes one card, and its position is the one that keyWords numbers from 1.
        optionNames.addAll(Arrays.asList(gameOptions.get(optionIndex).getOptionArray().split(",")));
        // More than four cards use three columns, otherwise two. For example, six cards form a
        // 3-by-2 grid and four cards form a 2-by-2 grid. Vertical scrolling is turned off, so
        // every card must fit on the screen.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,optionNames.size()>4?3:2){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        optionsRecycler.setLayoutManager(gridLayoutManager);
        optionAdapter.notifyDataSetChanged();
        // The delay lets the grid appear before the prompt plays. optionIndex is read when the
        // runnable runs, not when it is posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioPlayer.play(TopicPandaActivity.this, Uri.parse(FileUtils.getStorageDir(TopicPandaActivity.this) + gameOptions.get(optionIndex).getOptionAudio()));
            }
        },1000);
    }

    @Override
    public Activity getActivity() {
        return null;
    }
}
