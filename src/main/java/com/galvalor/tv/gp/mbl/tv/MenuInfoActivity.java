/*
 * Drawer destination that shows the signed-in account's provider name, login and device
 * identifier, plus the app version.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.os.Bundle;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.R;

public class MenuInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The values and the drawer are set up on every resume, after BaseActivity's login check
        // has run.
        initMenuValues();
        initDrawer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Besides the timer cleanup in BaseActivity, pending Volley requests are dropped when this
        // screen is left.
        mooviApp.clearVolleyQueue();
    }

    private void initMenuValues() {
        ((TextView) findViewById(R.id.menu_provider)).setText(mooviApp.getCurrentUser().operatorName);
        ((TextView) findViewById(R.id.menu_login)).setText(mooviApp.getCurrentUser().clientId);
        ((TextView) findViewById(R.id.menu_uid)).setText(mooviApp.getCurrentUser().deviceUid);
        ((TextView) findViewById(R.id.menu_version)).setText(mooviApp.getAppVersion());
    }

    @Override
    public String getActivityMenuId() {
        return "menu_info";
    }
}
