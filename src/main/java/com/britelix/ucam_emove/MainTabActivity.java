/*
 * Builds the main screen in code as a scrolling column of buttons, each starting one activity: the
 * cloud-space screen first unless the intent's guestuser extra is true, then one web page per
 * entry of WEB_VIEW_TYPES. On creation it broadcasts LoginActivity.LOGIN_ACTION_FINISH, which is
 * what closes the sign-in screen after a password sign-in.
 */
package com.britelix.ucam_emove;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.britelix.ucam_emove.forum.CloudUpdateSpaceActivity;

/**
 * The main screen that sign-in leads to: one entry for the cloud space (not for a guest) and one
 * for each web page.
 */
public class MainTabActivity extends Activity {

    /**
     * Parallel to WEB_TITLES: index i pairs a viewtype extra for AppWebViewActivity with its
     * button title, so both arrays must keep the same length and order.
     */
    private static final int[] WEB_VIEW_TYPES = {1, 2, 6, 7, 8, 9, 10};
    private static final int[] WEB_TITLES = {R.string.forum_user_jszc, R.string.forum_user_jszc,
            R.string.forum_sms, R.string.forum_gfsc, R.string.forum_jxpc, R.string.forum_flhd,
            R.string.forum_yjfw};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout entries = new LinearLayout(this);
        entries.setOrientation(LinearLayout.VERTICAL);
        // A missing extra counts as a signed-in user; only an explicit true hides the cloud-space
        // entry.
        if (!getIntent().getBooleanExtra("guestuser", false)) {
            addEntry(entries, R.string.forum__user_title, new Intent(this, CloudUpdateSpaceActivity.class));
        }
        for (int i = 0; i < WEB_VIEW_TYPES.length; i++) {
            addEntry(entries, WEB_TITLES[i],
                    new Intent(this, AppWebViewActivity.class).putExtra("viewtype", WEB_VIEW_TYPES[i]));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(entries);
        setContentView(scrollView);

        sendBroadcast(new Intent(LoginActivity.LOGIN_ACTION_FINISH));
    }

    /**
     * The intent is built once by the caller and reused for every click of the button.
     */
    private void addEntry(LinearLayout entries, int title, final Intent intent) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        entries.addView(button);
    }
}
