/*
 * Runs a pair-matching card game for the first event of a JSON event list, showing the game's
 * options four at a time in a grid, then opens the activity for the next event. onCreate splits
 * off the first event into gameBean and keeps the rest in jsonStr, initViews loads the first four
 * cards, and initAdapter's listener tracks the selection and counts matches. Every second match
 * makes checkProgress either load the next four options after 3000 ms or start the next activity
 * and finish. All delays go through the shared handler, cleared in onDestroy.
 */
package com.fenririx.panda.ui.activity.topic;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.GameOptionAdapter;
import app.util.ActivityStack;
import app.util.AudioPlayer;
import app.util.ViewAnimations;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.EventBean;
import com.fenririx.panda.entity.GameBean;
import com.fenririx.panda.entity.GameOptionBean;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.util.ArrayList;

public class TopicLinkActivity extends BaseActivity implements View.OnClickListener {

    public GameBean gameBean;

    /**
     * Events left after this activity's own event; empty when it was the last.
     */
    public String jsonStr;

    public int scoreNum;
    public String level;
    public LottieAnimationView lottieView;

    /**
     * Total pairs matched across all groups and never reset; it becomes even each time a group of
     * four cards is cleared.
     */
    public int matchedCount = 0;

    /**
     * Tag of the selected card, -1 while none is selected; it is reset together with selectedView.
     */
    public int selectedTag = -1;
    /**
     * Index of the group of four options on screen; group g uses gameOption entries g*4 to g*4+3.
     */
    public int groupIndex = 0;

    /**
     * Cleared when the last group is done, so later calls to checkProgress do nothing and the exit
     * is scheduled once.
     */
    public boolean active = true;
    public View selectedView = null;
    public Handler handler = new Handler();
    public ArrayList<GameOptionBean> options = new ArrayList<>();
    public GameOptionAdapter adapter;
    /**
     * Views faded out by matches, faded back in when the next group loads; the list is not
     * cleared, so views from earlier groups are faded in again each time.
     */
    public ArrayList<View> eliminatedViews = new ArrayList<>();
    public RecyclerView recyclerView;

    /**
     * Called after every matched pair; once a group of four cards is cleared, loads the next group
     * or moves on to the next event.
     */
    public void checkProgress() {
        // The group count is getGameOption().length / 4 with integer division. With 8 options, 2
        // groups: the first clear moves groupIndex to 1 and loads the next group, and the second
        // moves it to 2 and ends. With 6 options only one group is played and entries 4 and 5 are
        // never shown.
        if (this.matchedCount % 2 == 0 && this.active) {
            this.groupIndex++;
            if (this.groupIndex < this.gameBean.getGameOption().length / 4) {
                this.lottieView.setVisibility(View.VISIBLE);
                this.lottieView.playAnimation();
                AudioPlayer.playAsset(this, "audio/xiaochu.wav");
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AudioPlayer.playAsset(TopicLinkActivity.this, "audio/feichangbang.mp3");
                    }
                }, 500L);
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TopicLinkActivity.this.lottieView.setVisibility(View.GONE);
                        TopicLinkActivity.this.lottieView.pauseAnimation();
                        for (int i = 0; i < TopicLinkActivity.this.eliminatedViews.size(); i++) {
                            View view = TopicLinkActivity.this.eliminatedViews.get(i);
                            // The 5 ms alpha animation restores full opacity almost at once,
                            // undoing the fade from startAlphaAnimation.
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
                            fadeIn.setDuration(5L);
                            fadeIn.start();
                            view.clearAnimation();
                        }
                        TopicLinkActivity.this.options.clear();
                        // Options are rebuilt from the four at index groupIndex * 4, so the second
                        // group holds indexes 4 to 7.
                        for (int optionIndex = TopicLinkActivity.this.groupIndex * 4; optionIndex < TopicLinkActivity.this.groupIndex * 4 + 4; optionIndex++) {
                            TopicLinkActivity.this.options.add(TopicLinkActivity.this.gameBean.getGameOption()[optionIndex]);
                        }
                        // A new adapter replaces the old one, so the grid shows the four new
                        // options with a fresh click listener.
                        TopicLinkActivity.this.initAdapter();
                        AudioPlayer.playAsset(TopicLinkActivity.this, "audio/lianliankan.mp3");
                    }
                }, 3000L);
                return;
            }
            // Set before the exit delay, so another even matchedCount cannot schedule a second
            // exit.
            this.active = false;
            this.lottieView.setVisibility(View.VISIBLE);
            this.lottieView.playAnimation();
            AudioPlayer.playAsset(this, "audio/xiaochu.wav");
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AudioPlayer.playAsset(TopicLinkActivity.this, "audio/feichangbang.mp3");
                }
            }, 500L);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(TopicLinkActivity.this.jsonStr)) {
                        // Only the first remaining event picks the next screen; the whole
                        // remaining list is forwarded so that screen can split its event off
                        // again.
                        EventBean bean = JSON.parseArray(TopicLinkActivity.this.jsonStr, EventBean.class).get(0);
                        Intent intent = null;
                        // gameType 1 to 5 map to the five game screens and VIDEO to the video
                        // screen; any other value leaves intent null.
                        if (bean.getEvent().equals("GAME")) {
                            if (bean.getGameType() == 1) {
                                intent = new Intent(TopicLinkActivity.this, TopicLinkActivity.class);
                            } else if (bean.getGameType() == 2) {
                                intent = new Intent(TopicLinkActivity.this, TopicJudgeActivity.class);
                            } else if (bean.getGameType() == 3) {
                                intent = new Intent(TopicLinkActivity.this, TopicPictureWordsActivity.class);
                            } else if (bean.getGameType() == 4) {
                                intent = new Intent(TopicLinkActivity.this, TopicFlashlightActivity.class);
                            } else if (bean.getGameType() == 5) {
                                intent = new Intent(TopicLinkActivity.this, TopicTrainActivity.class);
                            }
                        } else if (bean.getEvent().equals("VIDEO")) {
                            intent = new Intent(TopicLinkActivity.this, TopicVideoActivity.class);
                        }
                        if (intent != null) {
                            intent.putExtra("jsonStr", TopicLinkActivity.this.jsonStr);
                            intent.putExtra("scoreNum", TopicLinkActivity.this.scoreNum);
                            intent.putExtra("level", TopicLinkActivity.this.level);
                            TopicLinkActivity.this.startActivity(intent);
                        }
                    }
                    // Finishes whether or not a next activity was started, so an empty jsonStr or
                    // an unknown event ends the sequence here.
                    ActivityStack.getInstance().finishActivity(TopicLinkActivity.this);
                }
            }, 3000L);
        }
    }

    /**
     * Fades out a matched card and keeps it so checkProgress can fade it back in for the next
     * group.
     */
    public void startAlphaAnimation(View view) {
        ViewAnimations.fadeOut(view);
        this.eliminatedViews.add(view);
    }

    /**
     * Binds options to a new adapter and handles taps in two steps. The first tap selects a card,
     * and a tap on the same card deselects it. A tap on another card with the same option tag is a
     * match; any other tap is a miss that clears the selection.
     */
    public void initAdapter() {
        this.adapter = new GameOptionAdapter(this, this.options);
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setOnItemClickListener(new GameOptionAdapter.GameOptionClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                GameOptionBean gameOptionBean = TopicLinkActivity.this.options.get(position);
                if (TopicLinkActivity.this.selectedView == null) {
                    AudioPlayer.playAsset(TopicLinkActivity.this, "audio/xuanzhong.wav");
                    TopicLinkActivity.this.selectedView = view;
                    TopicLinkActivity.this.selectedTag = gameOptionBean.getOptionTag();
                    ViewAnimations.startScaleAnimation(TopicLinkActivity.this, TopicLinkActivity.this.selectedView);
                    return;
                }
                // Identity check: tapping the selected card again only deselects it, so one card
                // cannot match itself.
                if (TopicLinkActivity.this.selectedView == view) {
                    TopicLinkActivity.this.selectedView.clearAnimation();
                    TopicLinkActivity.this.selectedView = null;
                    TopicLinkActivity.this.selectedTag = -1;
                } else if (TopicLinkActivity.this.selectedTag == gameOptionBean.getOptionTag()) {
                    // Counted before checkProgress, so its even-count check includes this pair.
                    TopicLinkActivity.this.matchedCount++;
                    TopicLinkActivity.this.startAlphaAnimation(view);
                    TopicLinkActivity.this.startAlphaAnimation(TopicLinkActivity.this.selectedView);
                    TopicLinkActivity.this.checkProgress();
                    // Both matched cards stop taking taps, so they cannot be selected again while
                    // faded.
                    TopicLinkActivity.this.selectedView.setClickable(false);
                    view.setClickable(false);
                    TopicLinkActivity.this.selectedView = null;
                    AudioPlayer.playAsset(TopicLinkActivity.this, "audio/xiaochu.wav");
                    TopicLinkActivity.this.selectedTag = -1;
                } else {
                    // A miss plays the error and hint audio, shakes both cards and drops the
                    // selection without changing any counter.
                    AudioPlayer.playAsset(TopicLinkActivity.this, "audio/cuowu.wav");
                    TopicLinkActivity.this.selectedView.clearAnimation();
                    view.clearAnimation();
                    ViewAnimations.shake(view);
                    ViewAnimations.shake(TopicLinkActivity.this.selectedView);
                    AudioPlayer.playAsset(TopicLinkActivity.this, "audio/zaixiangxiang.mp3");
                    TopicLinkActivity.this.selectedView = null;
                    TopicLinkActivity.this.selectedTag = -1;
                }
            }
        });
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View view) {
        // Only the back button is handled here; card taps go through the adapter's listener.
        if (view.getId() != R.id.iv_back) {
            return;
        }
        ActivityStack.getInstance().finishActivity(this);
    }

    @Override
    public void onDestroy() {
        // Removes every pending delayed task, including group loads and the exit step, once the
        // activity is destroyed.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_topic_link);
        this.jsonStr = getIntent().getStringExtra("jsonStr");
        this.scoreNum = getIntent().getIntExtra("scoreNum", 0);
        this.level = getIntent().getStringExtra("level");
        // No events means no game, so the activity closes at once.
        if (TextUtils.isEmpty(this.jsonStr)) {
            ActivityStack.getInstance().finishActivity(this);
            return;
        }
        AudioPlayer.playAsset(this, "audio/lianliankan.mp3");
        JSONArray events = JSON.parseArray(this.jsonStr);
        this.gameBean = JSON.parseObject(events.get(0).toString(), GameBean.class);
        if (events.size() > 1) {
            // Removes the event just parsed; e.g. three events leave two in jsonStr, and one
            // leaves an empty string.
            events.remove(0);
            this.jsonStr = events.toJSONString();
        } else {
            this.jsonStr = "";
        }
        initViews();
    }

    public final void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        this.lottieView = findViewById(R.id.lottie_animation);
        // Loads the first group, entries 0 to 3, so a non-empty option array must hold at least
        // four entries.
        if (this.gameBean != null && this.gameBean.getGameOption() != null && this.gameBean.getGameOption().length > 0) {
            for (int i = 0; i < 4; i++) {
                this.options.add(this.gameBean.getGameOption()[i]);
            }
        }
        this.recyclerView = findViewById(R.id.rv_card);
        // The span is half the card count: four cards give a 2 by 2 grid.
        this.recyclerView.setLayoutManager(new GridLayoutManager(this, this.options.size() / 2));
        initAdapter();
    }
}
