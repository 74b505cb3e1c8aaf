/*
 * Shows the splash screen and opens the main screen only when two conditions hold: a 3000 ms delay
 * started in onCreate has passed, and a token exists, either stored in the settings already or
 * fetched from the server. onCreate starts the delay and calls fetchToken only when no token is
 * stored. Both the delay runnable and the handler's message 10, sent once a token arrives, end in
 * goToMain, which checks both conditions, so whichever finishes last opens the main screen. A
 * failed fetch retries every 3000 ms through the same handler, and onDestroy clears that handler.
 */
package com.fenririx.panda.ui.activity;

import app.net.ApiUrls;
import app.net.HttpClient;
import app.net.ResponseCallback;
import app.util.ActivityStack;
import app.util.DeviceUtils;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.ui.StudyApplication;

import java.io.IOException;
import java.util.HashMap;

public class WelcomeActivity extends BaseActivity {

    /**
     * Set only by the delay runnable in onCreate; until then goToMain opens nothing even when a
     * token exists.
     */
    public boolean splashFinished;
    public boolean tokenReceived;//是否拿到token

    /**
     * Carries message 10 from fetchToken as well as the splash delay and retry runnables, so
     * onDestroy can drop all of them with one call.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what == 10){
                goToMain();
            }
        }
    };

    // Opens the main screen once the splash delay is over and a token is available
    public void goToMain(){
        if((!TextUtils.isEmpty(StudyApplication.getInstance().getSettings().getToken())|| tokenReceived) && splashFinished){
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent);
            ActivityStack.getInstance().finishActivity(WelcomeActivity.this);
        }
    }

    public void fetchToken() {
        HashMap<String , String> paramMap = new HashMap<>();
        String deviceCode = DeviceUtils.getDeviceCode();
        paramMap.put("deviceCode", deviceCode);
        HttpClient.getInstance(getActivity()).post(ApiUrls.DEVICE_TOKEN, "", paramMap, new ResponseCallback() {
            @Override
            public void onSuccess(String info, String url) throws IOException {
                // Expects the response to hold a data object with a token string; an empty token
                // sets no flag, stores nothing and sends no message.
                JSONObject jsonObject = JSON.parseObject(info);
                JSONObject dataObj = jsonObject.getJSONObject("data");
                String token = dataObj.getString("token");
                if(!TextUtils.isEmpty(token)){
                    tokenReceived = true;
                    StudyApplication.getInstance().getSettings().setToken(token);
                    // The message reaches goToMain on the handler's thread; if the splash delay is
                    // still running, nothing opens yet and the delay runnable opens the screen
                    // later.
                    handler.sendEmptyMessage(10);
                }
            }

            @Override
            public void onFailure(String msg, String body) {
                // Without a token the main screen cannot open: say so and ask again after a while.
                ToastUtils.show(WelcomeActivity.this, getResources().getString(R.string.network_error));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchToken();
                    }
                }, 3000);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStack.getInstance().push(this);

        setContentView(R.layout.activity_welcome);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashFinished = true;
                goToMain();
            }
        }, 3000);

        // A stored token skips the request, so the main screen opens as soon as the delay ends.
        String token = StudyApplication.getInstance().getSettings().getToken();
        if(TextUtils.isEmpty(token)){
            fetchToken();
        }

    }

    @Override
    public void onDestroy() {
        // A splash left early opens nothing and asks for nothing more.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return null;
    }
}
