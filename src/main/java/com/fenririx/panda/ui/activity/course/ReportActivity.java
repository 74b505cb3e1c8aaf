/*
 * Shows a report image from the app's storage directory and saves it to the gallery folder when
 * the user taps it. The image path is the imageUrl field of the intent's JSON, appended to the
 * storage directory path. Both the back key and the back button return result code 19 with
 * resultStep 6 before the screen closes.
 */
package com.fenririx.panda.ui.activity.course;

import app.util.ActivityStack;
import app.util.FileUtils;
import app.util.PermissionUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.ui.activity.BaseActivity;

import java.io.File;

public class ReportActivity extends BaseActivity implements View.OnClickListener {
    public String jsonStr;
    public ImageView imageView;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Sets the same result as the back button in onClick, so the caller sees step 6 either
        // way.
        intent.putExtra("resultStep", 6);
        setResult(19, intent);
        super.onBackPressed();
        ActivityStack.getInstance().finishActivity(this);
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.current_page_report);

        jsonStr = getIntent().getStringExtra("jsonStr");
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        String imageUrl = jsonObject.getString("imageUrl");
        if (TextUtils.isEmpty(imageUrl)) {
            ActivityStack.getInstance().finishActivity(this);
        }
        findViewById(R.id.btn_back).setOnClickListener(this);
        imageView = findViewById(R.id.iv_img_bg);
        // imageUrl is joined to the storage directory by plain concatenation, and Glide loads the
        // resulting local file into the view.
        File imgFile = new File(FileUtils.getStorageDir(this) + imageUrl);
        Glide.with(this).load(imgFile).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission the tap does nothing. checkStoragePermission is given
                // request code 100.
                if (!PermissionUtils.checkStoragePermission(ReportActivity.this, 100)) {
                    return;
                }
                // The image is saved in DCIM/Camera when that folder exists, otherwise in DCIM
                // itself.
                String phoneDir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
                File file = new File(phoneDir);
                if (!file.exists()) {
                    phoneDir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
                }

                // Before the image has loaded, or when it failed to load, there is nothing to save.
                if (!(getImageView(ReportActivity.this).getDrawable() instanceof BitmapDrawable)) {
                    return;
                }
                Bitmap bitmap = ((BitmapDrawable) getImageView(ReportActivity.this).getDrawable()).getBitmap();
                // The file is named after the current time in ms, so each tap writes a new file.
                // The toast appears only when saveBitmap reports success.
                if (FileUtils.saveBitmap(ReportActivity.this, phoneDir, bitmap, System.currentTimeMillis() + ".jpg")) {
                    Toast.makeText(ReportActivity.this, "保存成功。", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns the imageView field. The click listener uses it to read the drawable at the moment
     * of the tap.
     */
    public static ImageView getImageView(ReportActivity activity) {
        return activity.imageView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            Intent intent = new Intent();
            intent.putExtra("resultStep", 6);
            setResult(19, intent);
            ActivityStack.getInstance().finishActivity(this);
        }
    }
}
