/*
 * Shows a horizontal list of levels and a vertical list of the selected level's courses, fetched
 * from the server each time the fragment resumes, and opens a course map screen when an unlocked
 * course is tapped. If that course's map has not been unpacked into the storage directory yet, the
 * tap first downloads its zip on a background thread. Progress messages flow through the handler.
 * When progress reaches 100, the handler either starts the next URL or, after the last one, unzips
 * the archive, deletes it and launches the map screen. The click listeners, the download thread
 * and the handler share the lists, zipName, currentCourse and the download counters.
 */
package app.course.fragment;

import app.net.ApiUrls;
import app.net.HttpClient;
import app.net.ResponseCallback;
import app.ui.adapter.CourseAdapter;
import app.ui.adapter.LevelListAdapter;
import app.ui.widget.DownloadProgressDialog;
import app.util.DeviceUtils;
import app.util.DialogUtils;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.CoursesBean;
import com.fenririx.panda.entity.LevelBean;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.ContactUsActivity;
import com.fenririx.panda.ui.activity.CourseMapActivity;
import com.fenririx.panda.ui.activity.ExpansionPracticeActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CourseMapFragment extends LoadingFragment implements View.OnClickListener {

    public RecyclerView levelList, courseList;
    public TextView titleView, subtitleView;
    public LinearLayout practiceButton;

    public List<CoursesBean> courses = new ArrayList<>();
    public List<LevelBean> levels = new ArrayList<>();
    public List<String> mapUrls = new ArrayList<>();
    /**
     * Index into levels of the selected level; loadLevels reuses it to refill courses, so the
     * selection survives a reload.
     */
    public int currentLevelIndex = 0;

    public LevelListAdapter levelAdapter;
    public CourseAdapter courseAdapter;
    public CoursesBean currentCourse;
    public String storageDir;
    public DownloadProgressDialog downloadDialog;
    /**
     * Last URL segment keeping its leading slash and dropping the extension, e.g. a URL ending in
     * "/maps/abc.zip" gives "/abc"; it names both the unpack directory and, with ".zip" added, the
     * downloaded file.
     */
    public String zipName;
    /**
     * One-based counter shown as "(n/total)", while downloadIndex is the zero-based position in
     * mapUrls; both advance together when a file reaches 100 and reset to 1 and 0 after the last.
     */
    public int downloadCount = 1;
    public int downloadIndex = 0;
    /**
     * True from the tap until the handler sees the last file finish; while it is set, course taps
     * only re-show the progress dialog.
     */
    public boolean downloading = false;

    public static CourseMapFragment newInstance() {
        return new CourseMapFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Computed once here and used by downloadMap as the folder the zip is saved into.
        storageDir = FileUtils.getStorageDir(getActivity());
        View contentView = inflater.inflate(R.layout.fragment_course_map, container, false);
        initViews(contentView);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the lists are fetched again whenever the fragment returns to
        // the foreground, including after the map screen closes.
        loadLevels();//加载课程列表
    }

    public final void initViews(View contentView) {
        courseList = contentView.findViewById(R.id.course_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        courseList.setLayoutManager(layoutManager);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        courseAdapter = new CourseAdapter(getActivity(), screenWidth, courses);
        courseList.setAdapter(courseAdapter);
        courseAdapter.setOnItemClickListener(new CourseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Permission check with request code 11 comes before any other handling; on
                // failure only a toast is shown.
                if (!PermissionUtils.checkAudioPermission(getActivity(), 11)) {
                    ToastUtils.show(getActivity(),"Did not allow the required permissions, failed to start watching video.");
                    return;
                }
                if (!downloading) {
                    currentCourse = courses.get(position);
                    if (currentCourse.isMapIsLock()) {
                        DialogUtils.showMessage(getActivity(),"Not yet open, stay tuned.");
                    } else if (!currentCourse.isMapIsLock() && !TextUtils.isEmpty(currentCourse.getMapZipUrl())) {
                        if (mapUrls.size() > 0) mapUrls.clear();
                        // Substring runs from the last "/" inclusive to the last "." exclusive,
                        // which is why zipName starts with a slash.
                        zipName = currentCourse.getMapZipUrl().substring(currentCourse.getMapZipUrl().lastIndexOf("/"), currentCourse.getMapZipUrl().lastIndexOf("."));
                        File mapDir = new File(FileUtils.getStorageDir(getActivity()) + zipName);
                        // Whether the unpacked directory exists decides between downloading and
                        // opening. After the clear at most one URL is added, so total is 1 for
                        // these taps.
                        if (!mapDir.exists()) mapUrls.add(currentCourse.getMapZipUrl());
                        if (mapUrls.size() > 0) {//需要下载地图资源文件
                            if (downloadDialog == null) downloadDialog = new DownloadProgressDialog(getActivity());
                            downloadDialog.setProgress(0);
                            downloadDialog.show();
                            // Set before the thread starts, so a second quick tap only shows the dialog.
                            downloading = true;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    // Wraps a stale index back to 0 before reading mapUrls.
                                    if (downloadIndex >= mapUrls.size()) downloadIndex = 0;
                                    String url = mapUrls.get(downloadIndex);
                                    downloadMap(url, mapUrls.size());
                                }
                            }.start();
                        } else {
                            Intent courseMap = new Intent(getActivity(), CourseMapActivity.class);
                            courseMap.putExtra("jsonName", FileUtils.getStorageDir(getActivity()) + "/" + zipName + "/" + currentCourse.getControlJsonAndroid());
                            courseMap.putExtra("courseStep", currentCourse.getStep());
                            courseMap.putExtra("lessonId", currentCourse.getLessonId());
                            startActivity(courseMap);
                        }
                    }
                } else {
                    // Code 48 makes the handler show the existing dialog again instead of starting
                    // a second download.
                    handler.sendEmptyMessage(48);
                }
            }
        });
        titleView = contentView.findViewById(R.id.title);
        practiceButton = contentView.findViewById(R.id.lay_practice);
        subtitleView = contentView.findViewById(R.id.subtitle);
        DeviceUtils.setTypeface(getActivity(), titleView);
        DeviceUtils.setTypeface(getActivity(), subtitleView);
        // Clicks go to onClick, which dispatches by view id.
        practiceButton.setOnClickListener(this::onClick);
        levelList = contentView.findViewById(R.id.level_list);
        LinearLayoutManager levelLayout = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        levelList.setLayoutManager(levelLayout);
        // Posted so levelList has been laid out and getWidth returns its measured width; each
        // level item gets a third of it.
        levelList.post(new Runnable() {
            @Override
            public void run() {
                levelAdapter = new LevelListAdapter(getActivity(), levelList.getWidth() / 3, levels);
                levelAdapter.setOnItemClickListener(new LevelListAdapter.LevelClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Locked levels only show a message and keep the current selection and
                        // course list.
                        if (!levels.get(position).isCanUse()) {
                            DialogUtils.showMessage(getActivity(),"It's locked !");
                            return;
                        }
                        currentLevelIndex = position;
                        courses.clear();
                        // getCourseList returns an array; it is copied into the same list instance
                        // the course adapter holds, so notifyDataSetChanged shows the new courses.
                        courses.addAll(Arrays.asList(levels.get(currentLevelIndex).getCourseList()));
                        levelAdapter.setSelectedPosition(currentLevelIndex);
                        levelAdapter.notifyDataSetChanged();
                        courseAdapter.notifyDataSetChanged();
                    }
                });
                levelList.setAdapter(levelAdapter);
            }
        });
    }

    /**
     * Called first from the tap's background thread and, for later URLs, from the handler. total
     * is passed along as arg1 so the handler knows when the last file is done.
     */
    public void downloadMap(String url, int total) {
        downloading = true;
        // Saves to storageDir plus the URL's last segment, e.g. "/abc.zip", the same file the
        // handler later unzips.
        FileUtils.downloadFile(url, storageDir + url.substring(url.lastIndexOf("/")), new ProgressListener() {
            @Override
            public void onProgress(int progress) throws IOException {
                Message message = new Message();
                // Progress travels boxed in obj and the URL count in arg1; the handler unboxes obj
                // with an int cast.
                message.what = 47;//地图资源下载进度
                message.obj = progress;
                message.arg1 = total;
                handler.sendMessage(message);
            }
        });
    }

    public void loadLevels() {
        // progressDialog is created in LoadingFragment.onCreate, so it exists by the time onResume
        // calls this.
        progressDialog.show();
        HashMap<String, String> map = new HashMap<>();
        String token = StudyApplication.getInstance().getSettings().getToken();
        HttpClient.getInstance(getActivity()).post(ApiUrls.LEVELS, token, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response, String url) throws IOException {
                progressDialog.dismiss();
                JSONObject jsonObject = JSON.parseObject(response);
                // Success needs a non-empty body, a parsed object and a true "status"; anything
                // else sends code 37.
                if (!TextUtils.isEmpty(response) && jsonObject != null && jsonObject.getBoolean("status")) {
                    List<LevelBean> result = JSON.parseArray(jsonObject.getJSONArray("data").toJSONString(), LevelBean.class);
                    // Both lists are cleared in place because the adapters hold these same
                    // instances.
                    courses.clear();
                    levels.clear();
                    if (result.size() > 0) {
                        levels.addAll(result);
                        // Courses are refilled from the level at currentLevelIndex, the one
                        // selected before the reload.
                        courses.addAll(Arrays.asList(levels.get(currentLevelIndex).getCourseList()));
                    }
                    // The adapter refresh is sent to the handler as code 36 rather than done
                    // inside the callback.
                    handler.sendEmptyMessage(36);
                } else {
                    handler.sendEmptyMessage(37);
                }
            }

            @Override
            public void onFailure(String msg, String body) {
                progressDialog.dismiss();
                handler.sendEmptyMessage(38);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_practice:
                Intent practice = new Intent(getActivity(), ExpansionPracticeActivity.class);
                startActivity(practice);
                break;
            case R.id.lay_contact:
                startActivity(new Intent(getActivity(), ContactUsActivity.class));
                break;
        }
    }

    /**
     * Message codes: 36 refreshes both lists, 37 reports no data, 38 reports a load failure, 47
     * carries download progress and 48 re-shows the download dialog.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 38://加载失败
                    // isAdded guards getActivity and getResources, which need the fragment to be
                    // attached.
                    if (isAdded()) ToastUtils.show(getActivity(), getResources().getString(R.string.load_failure));
                    break;
                case 36://更新列表数据
                    courseAdapter.notifyDataSetChanged();
                    levelAdapter.notifyDataSetChanged();
                    break;
                case 37://暂无数据
                    if (isAdded()) ToastUtils.show(getActivity(), getResources().getString(R.string.not_data));
                    break;
                case 47://地图资源下载进度
                    int progress = (int) msg.obj;
                    downloadDialog.setProgress(progress);
                    // The "(n/total)" label is shown only when more than one URL is queued.
                    if (msg.arg1 > 1)
                        downloadDialog.showMessage("(" + downloadCount + "/" + msg.arg1 + ")");
                    // Example: with one URL, progress 100 raises downloadCount from 1 to 2, which
                    // is greater than arg1 1, so the finishing branch runs.
                    if (progress == 100) {
                        downloadCount++;
                        downloadIndex++;
                        if (downloadCount > msg.arg1) {
                            downloading = false;
                            downloadCount = 1;
                            downloadIndex = 0;
                            // The dialog stays up for one second at 100 before it closes and
                            // unpacking starts.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.dismiss();
                                    // A screen left meanwhile has no activity to unpack for or open from.
                                    if (!isAdded()) return;
                                    // Forms storage directory plus "/abc.zip", the path
                                    // downloadMap saved to, as long as getStorageDir returns the
                                    // same directory as storageDir.
                                    File file = new File(FileUtils.getStorageDir(getActivity()) + zipName + ".zip");
                                    FileUtils.unzip(file.getPath());
                                    // Only the unpacked directory is kept, and its existence is
                                    // what lets the next tap on this course skip the download.
                                    if (file.exists()) file.delete();
                                    Intent courseMap = new Intent(getActivity(), CourseMapActivity.class);
                                    courseMap.putExtra("jsonName", FileUtils.getStorageDir(getActivity()) + "/" + zipName + "/" + currentCourse.getControlJsonAndroid());
                                    courseMap.putExtra("courseStep", currentCourse.getStep());
                                    courseMap.putExtra("lessonId", currentCourse.getLessonId());
                                    startActivity(courseMap);
                                }
                            }, 1000);
                        } else {
                            // The next queued URL is started from the handler once the previous
                            // one reports 100.
                            if (downloadIndex < mapUrls.size())
                                downloadMap(mapUrls.get(downloadIndex), mapUrls.size());
                        }
                    }
                    break;
                case 48://正在下载地图相关资源
                    downloadDialog.show();
                    break;
            }
        }
    };

}
