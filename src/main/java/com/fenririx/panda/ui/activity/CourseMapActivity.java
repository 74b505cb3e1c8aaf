/*
 * Reads a lesson JSON file named in the launching intent, takes its data.eventList, and shows six
 * lesson stations in a ViewPager built from two icon rows. Stations past courseStep are locked;
 * tapping an open station starts the matching activity and passes it the event at the same index.
 * When a child activity returns result code 19 with a resultStep beyond courseStep, reportProgress
 * posts that step to the server. On success the handler moves the pager to the new step.
 * courseStep holds the highest unlocked station, and currentStep holds the step most recently
 * reached or returned.
 */
package com.fenririx.panda.ui.activity;

import app.net.ApiUrls;
import app.net.HttpClient;
import app.net.ResponseCallback;
import app.ui.adapter.ResourcePagerAdapter;
import app.ui.widget.ZoomPageTransformer;
import app.util.ActivityStack;
import app.util.FileUtils;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.course.LookActivity;
import com.fenririx.panda.ui.activity.course.PandaPracticeActivity;
import com.fenririx.panda.ui.activity.course.ReadActivity;
import com.fenririx.panda.ui.activity.course.ReportActivity;
import com.fenririx.panda.ui.activity.course.StudyActivity;
import com.fenririx.panda.ui.activity.course.TeacherCallActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 课程栏目页
 */

public class CourseMapActivity extends BaseActivity implements View.OnClickListener {
    public ViewPager viewPager;
    public ResourcePagerAdapter adapter;
    /**
     * Drawable ids whose index matches pager positions 0 to 5; both lists go to the adapter
     * together.
     */
    public List firstRowIcons = new ArrayList();
    public List secondRowIcons = new ArrayList();
    /**
     * Compared with courseStep in onActivityResult to decide whether progress must be reported;
     * also the value sent as step and score.
     */
    public int currentStep = 0;
    public String jsonStr;
    public JSONArray eventList;
    public String lessonId;
    /**
     * Highest unlocked position; comes from the intent (default 0, so only the first station
     * opens) and is raised only after a successful report.
     */
    public int courseStep;

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_course_map);
        String jsonName = getIntent().getStringExtra("jsonName");
        lessonId = getIntent().getStringExtra("lessonId");
        courseStep = getIntent().getIntExtra("courseStep", 0);
        jsonStr = FileUtils.readFile(jsonName);
        // Both the file content and lessonId are required; otherwise the activity finishes without
        // building views, leaving adapter and viewPager null, which onActivityResult checks for.
        if (!TextUtils.isEmpty(jsonStr) && !TextUtils.isEmpty(lessonId)){
            JSONObject json = JSON.parseObject(jsonStr);
            JSONObject data = json.getJSONObject("data");
            // Entry i of this array is sent to the activity opened from pager position i.
            eventList = data.getJSONArray("eventList");
            initViews();
        }else {
            ActivityStack.getInstance().finishActivity(this);
        }

    }

    public final void initViews(){
        firstRowIcons.add(R.drawable.icon_study_book);
        firstRowIcons.add(R.drawable.icon_look_room);
        firstRowIcons.add(R.drawable.icon_class_reading);
        firstRowIcons.add(R.drawable.icon_class_practice);
        firstRowIcons.add(R.drawable.icon_class_teacher_call);
        firstRowIcons.add(R.drawable.icon_report);

        secondRowIcons.add(R.drawable.icon_study_book);
        secondRowIcons.add(R.drawable.icon_picture_time);
        secondRowIcons.add(R.drawable.icon_listen_time);
        secondRowIcons.add(R.drawable.icon_say_time);
        secondRowIcons.add(R.drawable.icon_act_time);
        secondRowIcons.add(R.drawable.icon_write_time);

        findViewById(R.id.iv_back).setOnClickListener(this);
        viewPager = findViewById(R.id.viewPager);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;//屏幕宽度
        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        // A third of the width on each side leaves the centre page one third wide, with neighbours
        // showing; e.g. 1080 px gives 360 px margins and a 360 px page.
        int margin = screenWidth / 3;
        para.setMargins(margin, 0, margin, 0);
        viewPager.setLayoutParams(para);

        adapter = new ResourcePagerAdapter(this,firstRowIcons,secondRowIcons);
        // The unlocked position is handed to the adapter before it is attached, so the first
        // binding already knows which pages are open.
        adapter.setCurrentPosition(courseStep);

        viewPager.setPageTransformer(true, new ZoomPageTransformer());
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
        // Only indices 0 to 5 exist; a courseStep of 6 or more leaves the pager on its default
        // item.
        if (courseStep < 6){
            viewPager.setCurrentItem(courseStep);
        }

        adapter.setOnItemClickListener(new ResourcePagerAdapter.ResourceClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With courseStep 2, positions 0 to 2 open and a tap on 3 only shows the toast.
                if (position > courseStep){
                    ToastUtils.show(CourseMapActivity.this, "It's not unlocked yet！");
                    return;
                }
                Intent intent = null;
                if (position == 0){//学习
                    intent = new Intent(CourseMapActivity.this,StudyActivity.class);
                }else if (position == 1){//情景观察
                    intent = new Intent(CourseMapActivity.this,LookActivity.class);
                }else if (position == 2){//课堂阅读
                    intent = new Intent(CourseMapActivity.this,ReadActivity.class);
                }else if (position == 3){//课堂小测
                    intent = new Intent(CourseMapActivity.this,PandaPracticeActivity.class);
                }else if (position == 4){//老师来电
                    intent = new Intent(CourseMapActivity.this,TeacherCallActivity.class);
                }else if (position == 5){//学习报告
                    intent = new Intent(CourseMapActivity.this,ReportActivity.class);
                }
                if (intent != null){
                    // currentStep is only ever raised here, never lowered.
                    if (currentStep < position){
                        currentStep = position;
                    }
                    intent.putExtra("jsonStr",eventList.get(position).toString());
                    intent.putExtra("courseStep",courseStep);
                    // The result is matched by result code 19 in onActivityResult, not by this
                    // request code.
                    startActivityForResult(intent,19);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any child that sets result code 19 is handled.
        if (resultCode == 19){//活动返回
            if (adapter != null && viewPager != null){
                // A missing resultStep extra reads as 0, which never exceeds courseStep and so
                // triggers no report.
                currentStep = data.getIntExtra("resultStep",0);

                Log.e("RRRRRRRRRR", "onActivityResult====" + currentStep);
                // e.g. courseStep 2 and resultStep 3 starts a report; resultStep 2 does not.
                if (courseStep < currentStep){
                    reportProgress();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back){
            ActivityStack.getInstance().finishActivity(this);
        }
    }

    /**
     * 上报进度
     */
    public void reportProgress(){
        // The dialog stays up until one of the two callbacks dismisses it.
        progressDialog.show();
        Map<String, String> data = new HashMap<>();
        data.put("lessonId",lessonId);
        data.put("score", currentStep + "");
        data.put("step", currentStep + "");
        String token = StudyApplication.getInstance().getSettings().getToken();
        HttpClient.getInstance(this).post(ApiUrls.UPDATE_STEP, token, data, new ResponseCallback() {
            @Override
            public void onSuccess(String response, String url) throws IOException {
                progressDialog.dismiss();
                // courseStep is raised only once the server accepts, so after a failure a later
                // return with a higher step reports again.
                courseStep = currentStep;
                // Sends the pager and adapter update to handleMessage rather than changing them in
                // the callback.
                handler.sendEmptyMessage(36);
            }

            @Override
            public void onFailure(String error, String body) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so
     * handleMessage runs there.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 36){
                // The new unlocked position is set before notifyDataSetChanged so rebound pages
                // show it; the pager then scrolls to that step.
                adapter.setCurrentPosition(currentStep);
                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(currentStep);
            }
        }
    };
}
