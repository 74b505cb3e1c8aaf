/*
 * Fetches practice groups from the server into a RecyclerView. Only the first group opens: after
 * an audio-permission check, tapping one of its items downloads the item's zip if its extracted
 * folder is absent, with a progress dialog driven by handler messages. The archive is then
 * unzipped and deleted. openGame reads the item's control JSON from the extracted folder and
 * starts a game activity chosen by gameType. The tap handler, downloadZip, the handler and
 * openGame share zipUrls, zipIndex, progressCount, downloading, zipName, groupIndex and itemIndex,
 * and openGame relies on the last tap having set zipName and the two indices.
 */
package com.fenririx.panda.ui.activity;

import app.net.ApiUrls;
import app.net.HttpClient;
import app.net.ResponseCallback;
import app.core.base.ui.adapter.PracticeAdapter;
import app.ui.widget.DownloadProgressDialog;
import app.util.ActivityStack;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ProgressListener;
import app.util.ToastUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.PracticeBean;
import com.fenririx.panda.ui.activity.topic.TopicPandaActivity;
import com.fenririx.panda.ui.activity.topic.TopicPictureWordsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扩展练习列表
 */

public class ExpansionPracticeActivity extends BaseActivity implements View.OnClickListener{

    public TextView titleView;
    public LinearLayout backButton;
    public RecyclerView recyclerView;
    public PracticeAdapter adapter;
    public String baseDir;
    public List<PracticeBean> practiceList = new ArrayList<>();

    /**
     * Archives to fetch for the current tap; cleared on every tap and given at most one URL, so it
     * never holds more than one entry.
     */
    public List<String> zipUrls = new ArrayList<>();
    /**
     * Last URL segment with its leading slash and without extension, e.g. ".../lesson1.zip" gives
     * "/lesson1"; used both as the extracted folder name and to rebuild the archive path.
     */
    public String zipName;
    public DownloadProgressDialog downloadDialog;
    public boolean downloading = false;
    /**
     * Index in zipUrls of the archive being fetched; the download thread resets it to 0 when it is
     * out of range.
     */
    public int zipIndex;
    /**
     * One-based counter of the archive in progress, shown as "(n/total)".
     */
    public int progressCount = 1;
    /**
     * Group and child position of the last tapped item, read by openGame and onResume.
     */
    public int groupIndex = 0;
    public int itemIndex;

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_practice);
        baseDir = FileUtils.getStorageDir(this);
        initViews();
        loadPractice();
    }

    public final void initViews() {
        backButton = findViewById(R.id.iv_back_btn);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.lesson_extended);
        titleView.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PracticeAdapter(getActivity(),practiceList);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new PracticeAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int groupPosition, int childPosition) {
                // Without the audio permission the tap ends with a toast; request code 11 is
                // passed to the check.
                if (!PermissionUtils.checkAudioPermission(getActivity(),11)){
                    ToastUtils.show(getActivity(),"Did not allow the required permissions, failed to start watching video.");
                    return;
                }
                // Any group after the first only shows a "not open" message.
                if (groupPosition > 0) {
                    DialogUtils.showMessage(ExpansionPracticeActivity.this,"Not yet open, stay tuned.");
                    return;
                }
                // While a download runs, a tap only re-shows the dialog through message 48 and
                // starts nothing.
                if (downloading){
                    handler.sendEmptyMessage(48);
                }else {
                    groupIndex = groupPosition;
                    itemIndex = childPosition;
                    if (zipUrls.size() > 0){
                        zipUrls.clear();
                    }
                    String zipUrl = practiceList.get(groupPosition).getList()[childPosition].getZipUrl();
                    if (!TextUtils.isEmpty(zipUrl)) {
                        zipName = zipUrl.substring(zipUrl.lastIndexOf("/"),zipUrl.lastIndexOf("."));
                        // The extracted folder (the path without ".zip") decides whether the
                        // download is skipped.
                        File file = new File(FileUtils.getStorageDir(getActivity()) + zipName);
                        if (!file.exists()) {
                            zipUrls.add(zipUrl);
                        }
                        if (zipUrls.size() > 0){
                            if (downloadDialog == null){
                                downloadDialog = new DownloadProgressDialog(getActivity());
                            }
                            // Progress is reset to 0 so a reused dialog does not show the previous
                            // run's value.
                            downloadDialog.setProgress(0);
                            downloadDialog.show();
                            // Set before the thread starts, so a second quick tap only shows the dialog.
                            downloading = true;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    if (zipIndex >= zipUrls.size()){
                                        zipIndex = 0;
                                    }
                                    String surl = zipUrls.get(zipIndex);
                                    // The total count is passed so the handler can label progress
                                    // and detect the last archive.
                                    downloadZip(surl,zipUrls.size());
                                }
                            }.start();
                        }else {
                            // Folder already present: the game opens directly with no download.
                            openGame();
                        }
                    }
                }

            }
        });
    }

    public void downloadZip(String surl,int size){
        downloading = true;
        // Saves to baseDir plus the URL's last segment, e.g. baseDir + "/lesson1.zip", the same
        // path the handler rebuilds from zipName + ".zip" for unzipping.
        FileUtils.downloadFile(surl, baseDir + surl.substring(surl.lastIndexOf("/")), new ProgressListener() {
            @Override
            public void onProgress(int progress) throws IOException {
                // Each progress callback becomes message 47, with the percentage in obj and the
                // archive total in arg1, so the dialog is updated in handleMessage.
                Message msg = new Message();
                msg.what = 47;
                msg.obj = progress;
                msg.arg1 = size;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 36 refreshes the list, 37 reports a non-success server code, 38 a failed request, 48
     * re-shows the dialog, and 47 carries download progress.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 36){
                adapter.notifyDataSetChanged();
            }else if (msg.what == 37) {
                ToastUtils.show(getActivity(),getResources().getString(R.string.get_practice_fail));
            }else if (msg.what == 38){
                ToastUtils.show(getActivity(),getResources().getString(R.string.network_error));
            }else if (msg.what == 48){
                downloadDialog.show();
            }else if (msg.what == 47){
                int progress = (int) msg.obj;
                downloadDialog.setProgress(progress);
                // The "(n/total)" label appears only when more than one archive is queued.
                if (msg.arg1 > 1){
                    downloadDialog.showMessage("(" + progressCount + "/" + msg.arg1 + ")");
                }
                // A progress of 100 marks one archive finished; e.g. with one URL, progressCount
                // goes from 1 to 2, which exceeds 1 and ends the run.
                if (progress == 100){
                    zipIndex++;
                    progressCount++;
                    // Flags and counters are reset before the delayed work so the next tap starts
                    // from a clean state.
                    if (progressCount > msg.arg1){
                        downloading = false;
                        progressCount = 1;
                        zipIndex = 0;
                        // After 1000 ms the dialog closes, the archive is extracted and deleted,
                        // and the game opens.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadDialog.dismiss();
                                File file = new File(FileUtils.getStorageDir(getActivity()) + zipName +".zip");
                                FileUtils.unzip(file.getPath());//解压
                                if (file.exists()){
                                    file.delete();
                                }
                                openGame();
                            }
                        },1000);
                    }else {
                        // Otherwise the next queued archive starts from the handler.
                        if (zipIndex < zipUrls.size()){
                            String surl = zipUrls.get(zipIndex);
                            downloadZip(surl,zipUrls.size());
                        }
                    }
                }
            }
        }
    };

    public void openGame(){
        // The control file is the item's Android control JSON name inside the folder named by
        // zipName.
        JSONObject control = JSON.parseObject(FileUtils.readFile(FileUtils.getStorageDir(this) + "/" + zipName + "/" + practiceList.get(groupIndex).getList()[itemIndex].getControlJson_android()));
        JSONArray eventList = control.getJSONObject("data").getJSONArray("gameList");
        String jsonStr = eventList.toJSONString();
        String level = control.getJSONObject("data").getString("classLevel");
        // Only the first gameList entry picks the activity: it must have event "GAME", and
        // gameType 3 or 6 selects an activity; any other type launches nothing.
        JSONObject event = (JSONObject) eventList.get(0);
        if (event.getString("event").equals("GAME")){
            int gameType = event.getInteger("gameType");
            Intent intent = null;
            if (gameType == 3){
                intent = new Intent(this,TopicPictureWordsActivity.class);
            }else if (gameType == 6){
                intent = new Intent(this,TopicPandaActivity.class);
            }
            if (intent != null){
                // The whole gameList is passed along with classLevel and the control file's
                // top-level msg.
                intent.putExtra("jsonStr",jsonStr);
                intent.putExtra("level", level);
                intent.putExtra("msg",control.getString("msg"));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the row of the last tapped group on return, so its display can reflect new
        // state.
        adapter.notifyItemChanged(groupIndex);
    }

    /**
     * Loads the practice list from the server.
     */
    public void loadPractice(){
        // The request carries an empty token and no parameters.
        progressDialog.show();
        Map<String, String> param = new HashMap<>();
        HttpClient.getInstance(getActivity()).post(ApiUrls.PRACTICE_LIST, "", param, new ResponseCallback() {
            @Override
            public void onSuccess(String response, String url) throws IOException {
                progressDialog.dismiss();
                JSONObject jsonObject = JSON.parseObject(response);
                String code = jsonObject.getString("code");
                // Only code "000000" counts as success; the parsed groups are appended to
                // practiceList, not replacing it.
                if ("000000".equals(code)) {
                    List<PracticeBean> list = JSON.parseArray(jsonObject.getJSONArray("data").toJSONString(), PracticeBean.class);
                    if (list.size() > 0){
                        practiceList.addAll(list);
                    }
                    // The refresh is sent even when the list came back empty.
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
        if (v.getId() == R.id.iv_back_btn){
            ActivityStack.getInstance().finishActivity(this);
        }
    }
}
