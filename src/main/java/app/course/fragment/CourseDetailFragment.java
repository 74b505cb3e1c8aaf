/*
 * Shows a course's detail screen. On every resume it posts a course-detail request, parses the
 * levels and the course from the JSON reply, and hands the result to the handler, which fills the
 * level pager, loads the start-button image and colours the step dots. Tapping start checks audio
 * permission, then opens the course map at once if its unzipped folder exists, or else downloads
 * the map zip on a background thread. Progress reports reach the handler as messages, which update
 * the dialog, count finished files, start the next URL, and after the last file unzip the archive,
 * delete it and open the map screen. The downloading flag, counters and URL list are fields shared
 * by the click handler, the download thread and the handler.
 */
package app.course.fragment;

import app.net.ApiUrls;
import app.net.HttpClient;
import app.net.ResponseCallback;
import app.ui.adapter.LevelPagerAdapter;
import app.ui.widget.DownloadProgressDialog;
import app.ui.widget.ZoomPageTransformer;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ProgressListener;
import app.util.ToastUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.CoursesBean;
import com.fenririx.panda.entity.LevelListBean;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.ContactUsActivity;
import com.fenririx.panda.ui.activity.CourseMapActivity;
import com.fenririx.panda.ui.activity.ExpansionPracticeActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CourseDetailFragment extends LoadingFragment implements View.OnClickListener {

    public TextView titleText;
    public TextView headlineText;
    public TextView subtitleText;
    public TextView descriptionText;
    public TextView footerText;
    public ImageView backgroundImage;
    public LinearLayout stepIndicator;
    public RelativeLayout contactButton;
    public LinearLayout practiceButton;
    public LinearLayout startButton;
    public DownloadProgressDialog downloadDialog;
    /**
     * True from the moment a download starts until the last file reaches 100; while it is true, a
     * tap on start only shows the dialog again.
     */
    public boolean downloading = false;
    /**
     * One-based number of the file now downloading, shown as "(n/total)"; it is reset to 1 once
     * every file is done.
     */
    public int currentCount = 1;
    /**
     * Zero-based index into downloadUrls of the file being fetched; it advances together with
     * currentCount.
     */
    public int downloadIndex;
    /**
     * Rebuilt on each tap of start; the click handler adds at most the course's map zip, so it
     * holds zero or one URL.
     */
    public List<String> downloadUrls = new ArrayList<>();
    public List<LevelListBean> levelList = new ArrayList<>();
    public LevelPagerAdapter levelAdapter;
    public ViewPager bannerPager;
    public CoursesBean course;
    /**
     * Built without a Looper argument, so it runs on the thread that constructed the fragment;
     * network and download callbacks post here rather than touching views themselves.
     */
    public Handler handler = new Handler() {

        // 36: course data loaded, 37: bad response, 38: request failed,
        // 47: download progress, 48: show the running download again
        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);

            if (message.what == 47) {
                // The progress value arrives boxed in obj from onProgress, and the cast unboxes
                // it.
                int percentage = (int) message.obj;
                downloadDialog.setProgress(percentage);
                // arg1 carries the total number of files, so the counter is shown only when there
                // is more than one.
                if (message.arg1 > 1) {
                    downloadDialog.showMessage("(" + currentCount + "/" + message.arg1 + ")");
                }
                // A file counts as finished only when exactly 100 is reported. With a total of 1,
                // currentCount goes from 1 to 2, which exceeds 1, so the map opens; with a total
                // of 2, the first 100 leaves currentCount at 2 and downloadIndex at 1, and the
                // else branch fetches downloadUrls.get(1).
                if (percentage == 100) {

                    currentCount++;
                    downloadIndex++;
                    if (currentCount > message.arg1) {
                        downloading = false;
                        currentCount = 1;
                        downloadIndex = 0;

                        // unzip the downloaded map and open it
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                // A screen left meanwhile has no activity to unpack for or open from.
                                if (!isAdded()) return;
                                // Keeps the leading slash, so a URL ending in "/level1.zip" gives
                                // "/level1.zip", which is appended directly to the storage
                                // directory.
                                String filename = (course.getMapZipUrl().substring(course.getMapZipUrl().lastIndexOf("/")));
                                File file = new File(FileUtils.getStorageDir(getActivity()) + filename);
                                // Only the archive is deleted after unpacking; the unzipped folder
                                // stays, so the next tap finds it and skips the download.
                                FileUtils.unzip(file.getPath());
                                if (file.exists()) {
                                    file.delete();
                                }

                                Intent intent = new Intent(getActivity(), CourseMapActivity.class);
                                // The folder is the zip name without its extension, and the
                                // control JSON file inside it is what the map screen is told to
                                // load.
                                intent.putExtra("jsonName", FileUtils.getStorageDir(getActivity()) + "/" + filename.substring(0, filename.lastIndexOf(".")) + "/" + course.getControlJsonAndroid());
                                intent.putExtra("courseStep", course.getStep());
                                intent.putExtra("lessonId", course.getLessonId());
                                startActivity(intent);
                            }
                        }, 1000);

                    } else {
                        // Fetches the next file using the index that was advanced above.
                        String url = downloadUrls.get(downloadIndex);
                        downloadCourseMap(url, downloadUrls.size());
                    }
                }
            } else if (message.what == 48) {
                downloadDialog.show();
            } else if (message.what == 36 && isAdded()) {
                if (course != null) {
                    // The adapter was built over this same levelList instance, which the response
                    // callback has already refilled in place.
                    bannerPager.setAdapter(levelAdapter);
                    if (course != null && !TextUtils.isEmpty(course.getPicHome())) {
                        // The first child of the start button is taken to be its ImageView; the
                        // step dots are refreshed only when a home picture URL is present.
                        Glide.with(getActivity()).load(course.getPicHome()).into((ImageView) startButton.getChildAt(0));
                        updateStepIndicator();
                    }

                }
            } else if (message.what == 37 && isAdded()) {
                ToastUtils.show(getActivity(), getResources().getString(R.string.toast_result_error));
            } else if (message.what == 38 && isAdded()) {
                ToastUtils.show(getActivity(), getResources().getString(R.string.toast_network_error));
            }
        }
    };

    /**
     * Takes no arguments; all course data is fetched later in onResume.
     */
    public static CourseDetailFragment newInstance() {
        return new CourseDetailFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_detail, container, false);

        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the map screen refreshes the step and the
        // levels.
        loadCourseData();
    }

    public final void initViews(View view) {
        bannerPager = view.findViewById(R.id.banner_pager);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bannerPager.getLayoutParams();
        // Height is 45.3% plus 11% of screen width, each truncated separately; at 1080 px that is
        // 489 + 118 = 607 px.
        layoutParams.height = (int) (screenWidth * 0.453) + (int) (screenWidth * 0.11);
        // Each side margin is 20% of the width (216 px at 1080), leaving the middle 60% for the
        // current page.
        int marginLeftRight = (int) (screenWidth * 0.2);
        // The cast assumes the pager's parent is a LinearLayout; any other parent would throw
        // ClassCastException.
        layoutParams.setMargins(marginLeftRight, DeviceUtils.dp2px(getActivity(), 20), marginLeftRight, 0);
        bannerPager.setLayoutParams(layoutParams);

        levelAdapter = new LevelPagerAdapter(getActivity(), screenWidth, levelList);
        bannerPager.setPageTransformer(true, new ZoomPageTransformer());
        // Keeps three pages on each side alive, so neighbouring pages are already laid out when
        // the zoom transformer scales them.
        bannerPager.setOffscreenPageLimit(3);


        backgroundImage = view.findViewById(R.id.bg_image);
        titleText = view.findViewById(R.id.banner_text);
        // size and place the title relative to the background image once it is laid out
        backgroundImage.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                // Width is 88.29% of the image width; the top margin is about 0.909 of its height
                // (0.34965 × 2.6), so a 400 px tall image gives 363 px.
                titleParams.width = (int) (backgroundImage.getWidth() * 0.8829);
                titleParams.setMargins(0, (int) (backgroundImage.getHeight() * 0.34965 * 2.6), 0, 0);
                titleText.setLayoutParams(titleParams);
            }
        });

        headlineText = view.findViewById(R.id.headline_text);
        subtitleText = view.findViewById(R.id.subtitle_text);
        descriptionText = view.findViewById(R.id.description_text);
        practiceButton = view.findViewById(R.id.practice_btn);
        footerText = view.findViewById(R.id.footer_text);
        practiceButton.setOnClickListener(this);

        DeviceUtils.setTypeface(getActivity(), headlineText);
        DeviceUtils.setTypeface(getActivity(), subtitleText);
        DeviceUtils.setTypeface(getActivity(), descriptionText);
        DeviceUtils.setTypeface(getActivity(), titleText);
        DeviceUtils.setTypeface(getActivity(), footerText);

        contactButton = view.findViewById(R.id.btn_contact);
        contactButton.setOnClickListener(this);

        stepIndicator = view.findViewById(R.id.step_indicator);
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) stepIndicator.getLayoutParams();
        indicatorParams.setMargins(0, (int) (screenWidth * 0.04), 0, 0);
        stepIndicator.setLayoutParams(indicatorParams);
        // One params object is shared by all five dots, so each is square at 6.13% of screen width
        // (66 px at 1080) with 6 dp to its right. The indicator must have at least five children,
        // or getChildAt returns null and the calls below fail.
        LinearLayout.LayoutParams dotParams = (LinearLayout.LayoutParams) stepIndicator.getChildAt(0).getLayoutParams();
        dotParams.width = (int) (screenWidth * 0.0613);
        dotParams.height = (int) (screenWidth * 0.0613);
        dotParams.setMargins(0, 0, DeviceUtils.dp2px(getActivity(), 6), 0);
        stepIndicator.getChildAt(0).setLayoutParams(dotParams);
        stepIndicator.getChildAt(1).setLayoutParams(dotParams);
        stepIndicator.getChildAt(2).setLayoutParams(dotParams);
        stepIndicator.getChildAt(3).setLayoutParams(dotParams);
        stepIndicator.getChildAt(4).setLayoutParams(dotParams);

        startButton = view.findViewById(R.id.btn_startup);
        startButton.setOnClickListener(this);


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_startup:
                // 11 is the request code passed on; when the check returns false, the tap ends
                // here with a toast, and start must be tapped again afterwards.
                if (!PermissionUtils.checkAudioPermission(getActivity(), 11)) {
                    ToastUtils.show(getActivity(), "Did not allow the required permissions, failed to start watching video.");
                    return;
                }
                if (!downloading) {
                    // Clears URLs left over from an earlier tap before the list is rebuilt.
                    if (downloadUrls.size() > 0) {
                        downloadUrls.clear();
                    }
                    if (course == null || TextUtils.isEmpty(course.getMapZipUrl())) return;
                    // folder name of the unzipped map, with a leading "/"
                    String path = course.getMapZipUrl().substring(course.getMapZipUrl().lastIndexOf("/"), course.getMapZipUrl().lastIndexOf("."));
                    File mapFile = new File(FileUtils.getStorageDir(getActivity()) + path);
                    // The zip is queued only when its unzipped folder is missing.
                    if (!mapFile.exists()) {
                        downloadUrls.add(course.getMapZipUrl());
                    }
                    if (downloadUrls.size() > 0) {
                        if (downloadDialog == null) {
                            downloadDialog = new DownloadProgressDialog(getActivity());
                        }

                        downloadDialog.show();
                        // Set before the thread starts, so a second quick tap only shows the dialog.
                        downloading = true;
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Resets an index left past the end of the freshly rebuilt list,
                                // so get() stays in range.
                                if (downloadIndex >= downloadUrls.size()) {
                                    downloadIndex = 0;
                                }
                                String url = downloadUrls.get(downloadIndex);
                                downloadCourseMap(url, downloadUrls.size());
                            }
                        }.start();

                    } else {
                        // The map is already on disk, so it is opened straight away with no
                        // download.
                        Intent intent = new Intent(getActivity(), CourseMapActivity.class);
                        intent.putExtra("jsonName", FileUtils.getStorageDir(getActivity()) + "/" + path + "/" + course.getControlJsonAndroid());
                        intent.putExtra("courseStep", course.getStep());
                        intent.putExtra("lessonId", course.getLessonId());
                        startActivity(intent);
                    }

                } else {
                    // Goes through the handler so that the dialog is shown from the handler's
                    // thread.
                    handler.sendEmptyMessage(48);
                }
                break;
            case R.id.btn_contact:
                Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                startActivity(intent);
                break;
            case R.id.practice_btn:
                Intent practiceIntent = new Intent(getActivity(), ExpansionPracticeActivity.class);
                startActivity(practiceIntent);
                break;
        }
    }


    /**
     * Saves the file in the storage directory under the URL's last path segment. Every progress
     * report is posted to the handler with the total in arg1, and the handler decides what happens
     * at 100. The first call comes from the background thread started by the start button; later
     * files are started from the handler.
     */
    public void downloadCourseMap(String url, int total) {
        downloading = true;
        String path = FileUtils.getStorageDir(getActivity());
        FileUtils.downloadFile(url, path + url.substring(url.lastIndexOf("/")), new ProgressListener() {
            @Override
            public void onProgress(int progress) throws IOException {
                // A fresh Message for each report keeps queued reports from sharing one object.
                Message message = new Message();
                message.what = 47;
                message.obj = progress;
                message.arg1 = total;
                handler.sendMessage(message);
            }
        });
    }

    public void loadCourseData() {
        // The dialog is dismissed in both the success and the failure callback.
        progressDialog.show();

        HashMap<String, String> keyParams = new HashMap<>();
        // Only the stored token identifies the request; the parameter map is sent empty.
        String token = StudyApplication.getInstance().getSettings().getToken();
        HttpClient.getInstance(getActivity()).post(ApiUrls.COURSE_DETAIL, token, keyParams, new ResponseCallback() {
            @Override
            public void onSuccess(String result, String url) throws IOException {
                progressDialog.dismiss();
                JSONObject returnObj = JSON.parseObject(result);
                // An empty reply, a reply that parses to null, or a false status all end in the
                // same error toast.
                if (TextUtils.isEmpty(result) || returnObj == null || !returnObj.getBoolean("status")) {
                    handler.sendEmptyMessage(37);
                } else {
                    // These checks look at the raw response text. Levels replace what levelList
                    // held, as this runs on every resume.
                    if (result.contains("levelList")) {
                        String levelListJson = returnObj.getJSONObject("data").getJSONArray("levelList").toJSONString();
                        List<LevelListBean> levels = JSON.parseArray(levelListJson, LevelListBean.class);
                        levelList.clear();
                        // An empty levelList array leaves the list empty, and the pager then shows
                        // no pages.
                        if (levels.size() > 0) {
                            levelList.addAll(levels);
                        }
                    }
                    if (result.contains("course")) {
                        String courseJson = returnObj.getJSONObject("data").getJSONObject("course").toJSONString();
                        // Replaced only when the reply text contains "course"; otherwise the
                        // previous course object stays in use.
                        course = JSON.parseObject(courseJson, CoursesBean.class);
                    }

                    // The view work is left to the handler rather than done in this callback.
                    handler.sendEmptyMessage(36);
                }
            }

            @Override
            public void onFailure(String msg, String body) {
                progressDialog.dismiss();
                handler.sendEmptyMessage(38);
            }
        });

    }

    /**
     * Marks the first step dots as selected: step 2 selects dots 0 and 1 and leaves 2 to 4 plain,
     * and step 0 selects none. course must be non-null, which the handler checks before calling
     * this.
     */
    public void updateStepIndicator() {
        if (stepIndicator != null) {
            for (int i = 0; i < stepIndicator.getChildCount(); i++) {
                if (i < course.getStep()) {
                    stepIndicator.getChildAt(i).setBackgroundResource(R.mipmap.bg_step_indicator_selected);
                } else {
                    stepIndicator.getChildAt(i).setBackgroundResource(R.mipmap.bg_step_indicator);
                }
            }
        }
    }
}
