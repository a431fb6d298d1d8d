/*
 * Shows a screen whose one button flips the global Moovi.showForbiddenContent flag between 0 and
 * 1. onResume sets the hint, the button label and the icon from the current flag. Each click
 * toggles the flag and refreshes the same views. It then stores the new value through
 * mooviApp.storeLockedInCache and asks the current user to reload its channel list.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;

public class MenuLockedActivity extends BaseActivity implements View.OnClickListener {

    Button mButton;
    TextView mHintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_locked);
        mButton = (Button) findViewById(R.id.button_enable);
        mHintText = (TextView) findViewById(R.id.hint);
    }

    @Override
    public String getActivityMenuId() {
        return "menu_locked";
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHintText.setText(getString(R.string.locked_hint));
        mButton.setText(getString(Moovi.showForbiddenContent == 1 ? R.string.locked_hide : R.string.locked_show));

        mButton.setOnClickListener(this);
        showButton();
        initDrawer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mooviApp.clearVolleyQueue();
    }

    /**
     * The icon and the button label both follow the flag: at 1 they show the selected icon and the
     * hide label, and at any other value the plain icon and the show label.
     */
    private void showButton() {
        ImageView locked_icon = (ImageView) findViewById(R.id.locked_icon);
        locked_icon.setImageResource(Moovi.showForbiddenContent == 1 ? R.drawable.menu_locked_selected : R.drawable.menu_locked);
        mButton.setText(getString(Moovi.showForbiddenContent == 1 ? R.string.locked_hide : R.string.locked_show));
    }

    @Override
    public void onClick(final View view) {

        // Toggles the flag: 1 becomes 0, and any other value, 0 included, becomes 1. The hint then
        // reports the new state: locked_disabled at 1 and locked_enabled at 0.
        Moovi.showForbiddenContent = Moovi.showForbiddenContent == 1 ? 0 : 1;
        mHintText.setText(getString(Moovi.showForbiddenContent == 1 ? R.string.locked_disabled : R.string.locked_enabled));
        showButton();
        mooviApp.storeLockedInCache();

        mooviApp.getCurrentUser().reloadChannelsList(this,null,true);

    }
}
