/*
 * Shows the terms of service screen with a title and a close button that finishes the activity
 * through ActivityStack.
 */
package com.fenririx.panda.ui.activity;

import app.util.ActivityStack;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenririx.panda.R;

/**
 * 服务条款
 *
 */
public class TermsServiceActivity extends BaseActivity {

    public LinearLayout closeButton;

    /**
     * 页面首次初始化方法
     * @param savedInstanceState 已保存的实例状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_terms_service);

        // The shared title bar views txtCenter and btnCloseLeft are made visible here and given
        // this screen's title.
        TextView title = findViewById(R.id.txtCenter);
        title.setText(R.string.terms_service);
        title.setVisibility(View.VISIBLE);

        closeButton = findViewById(R.id.btnCloseLeft);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes through the same ActivityStack that onCreate pushed this activity onto.
                ActivityStack.getInstance().finishActivity(TermsServiceActivity.this);
            }
        });

    }

    @Override
    public Activity getActivity() {
        // Returns null, not this activity.
        return null;
    }
}
