/*
 * Shows a contact screen whose back area and three buttons all send clicks to one onClick handler.
 * onCreate registers the activity with ActivityStack, inflates the layout and then calls
 * initViews, which must run after setContentView because findViewById needs the inflated views.
 * The copy button puts a fixed account string on the clipboard and shows a message, and the two
 * link buttons open web addresses through openUrl. Both the back button and onDestroy close the
 * screen through ActivityStack.
 */
package com.fenririx.panda.ui.activity;

import app.util.ActivityStack;
import app.util.DialogUtils;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenririx.panda.R;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

    public TextView contactText;
    public LinearLayout backLayout;
    public View copyButton;
    public View facebookButton;
    public View telegramButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is pushed here, and BaseActivity.onDestroy finishes it through getActivity.
        ActivityStack.getInstance().push(this);
        setContentView(R.layout.activity_contact_us);
        initViews();
    }

    public final void initViews() {
        backLayout = findViewById(R.id.rl_back);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        contactText = findViewById(R.id.tv_topbar);
        contactText.setText(R.string.contact_us);
        contactText.setVisibility(View.VISIBLE);

        copyButton = findViewById(R.id.copy_button);
        facebookButton = findViewById(R.id.facebook_button);
        telegramButton = findViewById(R.id.telegram_button);

        copyButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        telegramButton.setOnClickListener(this);
    }

    public void openUrl(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The system picks an app registered to view the parsed address.
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // The switch matches resource ids, so a view whose id is not listed does nothing.
        switch (view.getId()) {
            case R.id.rl_back: {
                // Back closes the screen through the same ActivityStack helper that onDestroy
                // uses.
                ActivityStack.getInstance().finishActivity(this);
            } break;
            case R.id.copy_button: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // setText replaces whatever the clipboard held before with this plain text.
                clipboard.setText("ContactAccount000");
                DialogUtils.showMessage(this, "Copy successfully.");
            } break;
            case R.id.facebook_button: {
                openUrl("https://social.example/groups/example-group/");
            } break;
            case R.id.telegram_button: {
                openUrl("https://chat.example/example-channel");
            } break;
        }
    }

    @Override
    public Activity getActivity() {
        // Returning this means onDestroy always reports this activity to ActivityStack.
        return this;
    }
}
