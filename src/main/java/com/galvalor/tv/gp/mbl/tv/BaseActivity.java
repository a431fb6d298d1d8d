/*
 * Shared base for the app's signed-in screens. On creation it takes the Moovi application object
 * and forces the app language. On every start and resume it sends the user back through re-login
 * when the stored user, or on resume its auth key, is no longer valid. Between onResume and
 * onPause it attaches the application's interval timers. Subclasses call initDrawer after setting
 * a layout that holds the drawer views, and override getActivityMenuId to name themselves. It also
 * offers helpers for display size, the soft keyboard and a transition overlay.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.DrawerMenu;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;
import com.galvalor.tv.gp.mbl.tv.channels.TvActivity;
import com.galvalor.tv.gp.mbl.tv.vod.VideoActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {
    /**
     * Application object cast to Moovi in onCreate; the lifecycle checks below read the current
     * user through it.
     */
    public Moovi mooviApp;
    public BaseActivity that;
    /**
     * Null until initDrawer runs, which is why onBackPressed tests it first.
     */
    public DrawerMenu mDrawerMenu;
    public Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mooviApp = (Moovi) getApplication();
        that = this;
        setupLocale();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupLocale();
    }

    /**
     * Builds a fresh Configuration from Moovi.languageLocale, including its layout direction so
     * right-to-left languages mirror the layout, and pushes it into the activity resources; it
     * runs again from onConfigurationChanged so a configuration change does not leave the
     * resources on the system locale.
     */
    private void setupLocale() {
        final Locale locale = new Locale(Moovi.languageLocale);
        final Configuration conf = new Configuration();
        conf.setLocale(locale);
        conf.setLayoutDirection(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createConfigurationContext(conf);
        }

        getResources().updateConfiguration(conf, null);
    }


    /**
     * Init drawer menu
     */
    public void initDrawer() {
        // Expects the current layout to contain drawer_list, drawer_layout and menu; each call
        // replaces the previous DrawerMenu instance.
        mDrawerMenu = new DrawerMenu(this,
                (ListView) findViewById(R.id.drawer_list),
                (DrawerLayout) findViewById(R.id.drawer_layout));

        mDrawerMenu.linkButton(findViewById(R.id.menu));
    }

    /*
        Start baseActivity
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mooviApp == null) {
            recreate();
        }
        //! Check for relogin after application non-active and restore
        if (!mooviApp.getCurrentUser().valid) {
            // reLogin gets this activity as its context; finish removes this screen so back does
            // not return to a signed-out view.
            mooviApp.reLogin(this);
            finish();
        }
    }

    /*
        Resume baseActivity
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mooviApp == null) {
            recreate();
        }
        //! Check for relogin after application non-active and restore
        if (!mooviApp.getCurrentUser().valid || !mooviApp.getCurrentUser().isAuthkeyValid()) {
            mooviApp.reLogin(this);
            finish();
            // Returning here keeps the interval timers from being started for an activity that is
            // finishing.
            return;
        }
        // Paired with clearIntervalTimersContext in onPause, so the timers only hold this activity
        // while it is in the foreground.
        mooviApp.setIntervalTimers(this);
    }

    /*
        Pause baseActivity
     */
    @Override
    protected void onPause() {
        super.onPause();
        mooviApp.clearIntervalTimersContext();
    }

    // Close the drawer if open, otherwise go back to the channels screen
    @Override
    public void onBackPressed() {
        if (mDrawerMenu != null && mDrawerMenu.isOpened()) {
            mDrawerMenu.close();
            return;
        }

        // NEW_TASK with CLEAR_TASK drops every activity on the stack and makes the channels screen
        // the single root, instead of simply finishing this one.
        final Intent intent = new Intent(this, ChannelsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Subclasses override this to name themselves; the base returns "unknown".
     */
    public String getActivityMenuId() {
        return "unknown";
    }

    /**
     * Fills the caller's metrics object. For example, a TvActivity in landscape gets the decor
     * view's width and height, while the same activity in portrait, or any other screen, gets the
     * default display metrics.
     */
    public void getDisplayMetrics(DisplayMetrics displayMetrics){
        // Non-player activities use the default metrics
        if (!(this instanceof TvActivity) && !(this instanceof VideoActivity)){
            getScreenDisplayMetrics(displayMetrics);
            return;
        }

        // Players in portrait use the default metrics, in landscape the full decor view size
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            getScreenDisplayMetrics(displayMetrics);
            return;
        }

        getRealDisplayMetrics(displayMetrics);
    }

    /**
     * Return device displayMetrics (viewport)
     * @param displayMetrics viewport metrics
     */
    public void getScreenDisplayMetrics(DisplayMetrics displayMetrics) {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * Only widthPixels and heightPixels are overwritten, so the density fields keep whatever the
     * caller passed in; before the decor view is laid out both sizes read 0.
     */
    public void getRealDisplayMetrics(DisplayMetrics displayMetrics) {
        displayMetrics.widthPixels = getWindow().getDecorView().getWidth();
        displayMetrics.heightPixels = getWindow().getDecorView().getHeight();
    }

    /**
     * Hide soft keyboard
     */
    public void hideKeyPad(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null){
            // Uses the decor view's window token, so it works whichever view holds focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Show overlay between activities
     */
    public void showOverlay(){
        // Needs activity_overlay in the current layout; hideOverlayWithDelay hides it again.
        findViewById(R.id.activity_overlay).setVisibility(View.VISIBLE);
    }

    /**
     * Hide overlay after a short delay
     */
    public void hideOverlayWithDelay(){
        // Each call creates a new Timer, and so a new background thread; the task fires once after
        // 300 ms.
        final Timer timer = new Timer();

        final BaseActivity that = this;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends after this one task.
                timer.cancel();
                // View changes must run on the UI thread, so the timer thread posts the work back
                // to it.
                that.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception here, such as the overlay view missing from the
                            // layout, is swallowed so the delayed task cannot crash the screen.
                            findViewById(R.id.activity_overlay).setVisibility(View.GONE);
                        } catch (Exception e){
                            // ignore
                        }
                    }
                });
            }
        }, 300);
    }
}
