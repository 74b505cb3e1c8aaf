/*
 * Plays a course video whose address and timed events arrive as JSON in the jsonStr extra, then
 * ends the lesson step. onCreate parses the clickOption array into events and passes the videoUrl
 * to setupPlayer, which plays the file through the cache's proxy URL and, once the video is
 * prepared, starts a timer that polls the playback position every 100 ms on the UI thread. Each
 * poll checks every event: a due click time arms one of nine region views so that a tap jumps the
 * video, and a due pause time seeks back to the event's repeat time. When the video completes,
 * steps below 2 open ShowStarActivity, and its result code 19 is passed up with resultStep 2.
 */
package com.fenririx.panda.ui.activity.course;

import app.util.ActivityStack;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.EventBean;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LookActivity extends BaseActivity  implements View.OnClickListener{

    public VideoView videoView;
    /**
     * The nine tap regions from the layout, picked by an event's clickRegion value 1 to 9.
     */
    public View region1View;
    public View region2View;
    public View region3View;
    public View region4View;
    public View region5View;
    public View region6View;
    public View region7View;
    public View region8View;
    public View region9View;

    /**
     * Parsed once from the clickOption array; each poll scans all of them in list order.
     */
    public List<EventBean> events;
    /**
     * The region view armed by the most recent due click event; shared across polls and click
     * listeners.
     */
    public View targetView;
    public Timer timer;
    public TimerTask timerTask;
    // The one-decimal time of the previous poll, so event times skipped between two polls still
    // count.
    public float lastTime;
    public String jsonStr;
    /**
     * Read from the courseStep extra, default 0; on completion it decides whether the star screen
     * opens.
     */
    public int courseStep = 0;

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ShowStarActivity is started with request 19, and only its result code 19 closes this
        // screen, passing 19 with resultStep 2 to this screen's caller.
        if(resultCode == 19){
            Intent intent = new Intent();
            intent.putExtra("resultStep", 2);
            setResult(19, intent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.current_page_look);

        courseStep = getIntent().getIntExtra("courseStep", 0);

        jsonStr = getIntent().getStringExtra("jsonStr");

        // Without JSON there is nothing to play, so the screen closes before any view is set up.
        if(TextUtils.isEmpty(jsonStr)){
            ActivityStack.getInstance().finishActivity(this);
            return;
        }

        // Expects a clickOption array and a videoUrl string in the top-level object.
        JSONObject dataObj = JSON.parseObject(jsonStr);
        JSONArray clickOptionArr = dataObj.getJSONArray("clickOption");
        events = JSON.parseArray(clickOptionArr.toJSONString(), EventBean.class);
        setupPlayer(dataObj.getString("videoUrl"));
    }

    public final void setupPlayer(String url) {
        findViewById(R.id.btn_back).setOnClickListener(this);

        videoView = findViewById(R.id.lookVideoView);
        // The cache supplies a proxy path for the video URL, and the VideoView plays that path.
        String proxyUrl = StudyApplication.getCache(this).getProxyUrl(url);
        videoView.setVideoPath(proxyUrl);
        // Polling starts only once the video is prepared and playing, so event times are compared
        // against a running position.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();

                startEventTimer();

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Steps 0 and 1 go on to the star screen; step 2 and above close this screen at
                // once.
                if(courseStep < 2){
                    Intent intent = new Intent(LookActivity.this, ShowStarActivity.class);
                    startActivityForResult(intent, 19);
                }else {
                    ActivityStack.getInstance().finishActivity(LookActivity.this);
                }
            }
        });

        region1View = findViewById(R.id.region1View);
        region2View = findViewById(R.id.region2View);
        region3View = findViewById(R.id.region3View);
        region4View = findViewById(R.id.region4View);
        region5View = findViewById(R.id.region5View);
        region6View = findViewById(R.id.region6View);
        region7View = findViewById(R.id.region7View);
        region8View = findViewById(R.id.region8View);
        region9View = findViewById(R.id.region9View);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                ActivityStack.getInstance().finishActivity(this);
                break;
            default:
                break;
        }
    }

    // Polls the playback position every 100 ms and applies the click/repeat events
    public void startEventTimer(){
        // Cancels any running timer first, so a second call does not leave two timers polling.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread; the video and region views are
                // touched only inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While the video is paused or stopped, the poll does nothing and lastTime
                        // keeps its value.
                        if(videoView.isPlaying()){
                            int ms = videoView.getCurrentPosition();
                            DecimalFormat df = new DecimalFormat("##0.0", new DecimalFormatSymbols(Locale.US));
                            // Position is rounded to one decimal, e.g. 1530 ms gives "1.5". An
                            // event is due when its time equals that, e.g. 1500 becomes 1.5f and
                            // prints "1.5", or lies strictly between the previous poll's time and
                            // this one, e.g. 1550 between "1.5" and "1.6".
                            String time = df.format((float) ms/1000.0);
                            float last = lastTime;
                            lastTime = Float.parseFloat(time);
                            for(int i = 0; i < events.size(); i++){
                                EventBean event = events.get(i);
                                // Event times are in milliseconds; dividing by 1000.0 gives
                                // seconds as a float, e.g. 2300 becomes 2.3f.
                                float clickTime = (float) (event.getClickableTime() / 1000.0);
                                float repeatTime = (float) (event.getPauseTimeLong() / 1000.0);
                                boolean clickDue = time.equals(""+clickTime) || (last < clickTime && clickTime < lastTime);
                                boolean repeatDue = time.equals(""+repeatTime) || (last < repeatTime && repeatTime < lastTime);

                                // When both times are due, only the click branch runs, because the
                                // repeat check is an else-if.
                                if(clickDue || repeatDue){
                                    if(clickDue){
                                        // Arming a region does not touch the video; nothing
                                        // happens until the child taps that region.
                                        int region = event.getClickRegion();
                                        if(region == 1){
                                            targetView = region1View;
                                        }else if(region == 2){
                                            targetView = region2View;
                                        }else if(region == 3){
                                            targetView = region3View;
                                        }else if(region == 4){
                                            targetView = region4View;
                                        }else if(region == 5){
                                            targetView = region5View;
                                        }else if(region == 6){
                                            targetView = region6View;
                                        }else if(region == 7){
                                            targetView = region7View;
                                        }else if(region == 8){
                                            targetView = region8View;
                                        }else if(region == 9){
                                            targetView = region9View;
                                        }

                                        // Replaces any earlier listener on that region; the
                                        // listener removes itself after one tap, so each arming
                                        // gives exactly one jump.
                                        targetView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                videoView.pause();
                                                // jumpTime is in milliseconds and goes straight to
                                                // seekTo.
                                                videoView.seekTo((int)event.getJumpTime());
                                                videoView.start();
                                                // The jump itself passes no event times.
                                                lastTime = (float) (event.getJumpTime() / 1000.0);

                                                v.setOnClickListener(null);
                                            }
                                        });

                                    }else if(repeatDue){
                                        // lastTime still holds the time from before the seek, so
                                        // on the next poll last is larger than the new time, the
                                        // range test cannot match, and only exact matches count.
                                        videoView.pause();
                                        videoView.seekTo((int)event.getRepeatTime());
                                        videoView.start();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        // The first run is immediate, then one every 100 ms, so the position usually moves by
        // about 0.1 s between polls, matching the one-decimal rounding.
        timer.schedule(timerTask, 0, 100);
    }

    @Override
    public void onDestroy() {
        // The polling timer ends with the screen.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

}
