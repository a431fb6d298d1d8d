/*
 * Shows the user's watch lists as swipeable tabs, each a WatchResultsFragment whose arguments
 * carry a filter sysname. Without an extra under bundleId, titles and sysnames come from the
 * watch_titles and watch_sysnames arrays. With bundlePausedContent or bundleFavoriteContent, a
 * single paused or favorites tab is built and the menu id changes to match. onResume rebuilds the
 * pager through initGrid, refreshes each tab and reloads content when Moovi.needToReloadWatchList
 * is set. throwToTimeshift and throwToFilm record the chosen channel or video on the current user
 * and start the TV or video activity, passing times multiplied by 1000.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MooviSlidingTabLayout;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.tv.channels.TvActivity;
import com.galvalor.tv.gp.mbl.tv.vod.VideoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MenuWatchActivity extends BaseActivity {

    /**
     * The intent extra key read in onCreate; bundleFavoriteContent and bundlePausedContent are the
     * values it is compared with.
     */
    public static String bundleId = "watchBunbleId";
    public static String bundleFavoriteContent = "bundleFavoritesContent";
    public static String bundlePausedContent = "bundlePausedContent";

    ViewPager watchFilterViewPager;
    WatchFilterPagerAdapter watchFilterPagerAdapter;
    public MooviSlidingTabLayout watchFilterTabLayout;
    /**
     * The last tab the user picked. Only the page listener sets it, and that listener is added
     * only in the multi-tab layout, so in single-tab mode it stays 0.
     */
    int currentWatchFilterTabPosition = 0;


    /**
     * Parallel lists matched by index in initGrid: title i names the tab whose fragment receives
     * sysname i.
     */
    ArrayList<String> watchFilterTitles;
    ArrayList<String> watchFilterSysnames;
    /**
     * Stays empty unless the launching intent carries bundleId; it selects both the tab set and
     * the menu id.
     */
    String elementType = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            elementType = extras.getString(bundleId, "");
        }

        setContentView(R.layout.activity_menu_watch);

        watchFilterViewPager = (ViewPager) findViewById(R.id.watch_filter_viewpager);
        watchFilterTabLayout = (MooviSlidingTabLayout) findViewById(R.id.watch_filter_tabs);

        if (elementType.equals("")) {
            watchFilterTabLayout.setGradientViews(findViewById(R.id.left_watch_filter_tabbar_gradient), findViewById(R.id.right_watch_filter_tabbar_gradient));
            // ^^^ cool fading in the edges

            watchFilterTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.watch_titles)));
            watchFilterSysnames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.watch_sysnames)));

            initTabLayoutListeners();
            findViewById(R.id.watch_filter_tabs_container).setVisibility(View.VISIBLE);
        } else {
            // Single-tab mode: the tab title is elementType itself, and the sysname is paused or
            // favorites depending on which constant elementType equals.
            watchFilterTitles = new ArrayList<>();
            watchFilterTitles.add(elementType);
            watchFilterSysnames = new ArrayList<>();
            if (elementType.equals(bundlePausedContent)){
                watchFilterSysnames.add("paused");
            }
            if (elementType.equals(bundleFavoriteContent)){
                watchFilterSysnames.add("favorites");
            }
        }

    }

    @Override
    public String getActivityMenuId() {
        if (elementType.equals(bundleFavoriteContent)){
            return "menu_favorites";
        }

        if (elementType.equals(bundlePausedContent)){
            return "menu_pauses";
        }

        return "menu_watch";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Nothing is built without a valid auth key. initGrid must run first because
        // reloadWatchFilterTabs iterates the adapter that initGrid creates.
        if (mooviApp.getCurrentUser().isAuthkeyValid()) {
            initGrid();
            reloadWatchFilterTabs();
            initDrawer();

            // The flag is reset to false right after the reload is started, so each setting of the
            // flag triggers one reload.
            if (Moovi.needToReloadWatchList){
                reloadMenuData();
                Moovi.needToReloadWatchList=false;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mooviApp.clearVolleyQueue();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays out each tab's grid after a configuration change; the pager and its fragments
        // are not recreated here.
        reloadWatchFilterTabs();
    }

    public void reloadMenuData() {

        // Makes two chained calls to mooviApp.fillMyContentList: the first with true and, on its
        // success, a second with false. The grid is rebuilt only after the second succeeds. A
        // failure at either step shows a connection_error toast and leaves the grid as it was.
        mooviApp.fillMyContentList(new Runnable() {
            @Override
            public void run() {
                mooviApp.fillMyContentList(new Runnable() {
                    @Override
                    public void run() {
                        ((MenuWatchActivity) that).initGrid();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                }, false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(that, R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        }, true);


    }

    /**
     * Removes the old fragments, then builds a new adapter and new fragments each time. Each
     * fragment gets its sysname under "watchFilter".
     */
    public void initGrid() {
        // Old fragments are removed from the FragmentManager with commitNow before the new adapter
        // is set. FragmentPagerAdapter looks fragments up by a tag built from the pager id and
        // position, so leftovers would be reattached in place of the new ones.
        watchFilterViewPager.removeAllViews();
        if (watchFilterPagerAdapter != null)
            watchFilterPagerAdapter.clear();
        watchFilterPagerAdapter = new WatchFilterPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < watchFilterTitles.size(); i++) {

            Bundle bundle = new Bundle();
            bundle.putString("watchFilter", watchFilterSysnames.get(i));

            WatchResultsFragment watchFilterTabFragment = new WatchResultsFragment();
            watchFilterTabFragment.setArguments(bundle);

            watchFilterPagerAdapter.addFragment(watchFilterTabFragment, watchFilterTitles.get(i));

        }

        watchFilterViewPager.setAdapter(watchFilterPagerAdapter);
        watchFilterTabLayout.setViewPager(watchFilterViewPager);
    }

    private void reloadWatchFilterTabs() {

        // Skips fragments whose adapter is still null. For the rest, the grid size is adjusted,
        // the view is re-initialised and the selection is refocused.
        for (int i = 0; i < watchFilterPagerAdapter.getCount(); i++) {
            WatchResultsFragment watchFilterTabFragment = (WatchResultsFragment) watchFilterPagerAdapter.getItem(i);

            if (watchFilterTabFragment == null) continue;
            if (watchFilterTabFragment.adapter == null) continue;

            watchFilterTabFragment.adjustGridView();
            if (watchFilterTabFragment.adapter != null) watchFilterTabFragment.initView();
            else watchFilterTabFragment.adapter.notifyDataSetChanged();
            watchFilterTabFragment.focusSelection();

        }


        // Returns the tab strip to the remembered position; after a rotation on the third tab, for
        // example, it stays on index 2.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                watchFilterTabLayout.setCurrentTab(currentWatchFilterTabPosition);
            }
        });
    }

    private void initTabLayoutListeners() {
        watchFilterViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("MOOVI", "onPageSelected");

                currentWatchFilterTabPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Keeps fragments and titles in two lists that addFragment fills together; the page count
     * comes from the title list.
     */
    class WatchFilterPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mWatchFilterTitleList = new ArrayList<>();

        public WatchFilterPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mWatchFilterTitleList.size();
        }

        public void addFragment(Fragment fragment, String watchFilterTitle) {
            mFragmentList.add(fragment);
            mWatchFilterTitleList.add(watchFilterTitle);
        }

        /**
         * Removes every held fragment in one transaction committed synchronously, then empties
         * both lists so the adapter reports zero pages.
         */
        public void clear() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment fragment : mFragmentList) {
                ft.remove(fragment);
            }
            ft.commitNow();
            mFragmentList.clear();
            mWatchFilterTitleList.clear();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mWatchFilterTitleList.get(position);
        }

    }


    public void throwToTimeshift(int channel, long startTime, int timeShift, final boolean autoPlay) {
        Log.d("MOOVI", "THROW TO TIMESHIFT FROM WATCH ACTIVITY. time = " + startTime + ", timeshift " + timeShift);

        // Records the channel on the current user. A positive startTime also sets a new Program
        // for the current channel whose timeStart is startTime read as epoch milliseconds; 0 or
        // less sets currentProgram to null.
        mooviApp.getCurrentUser().currentChannelId = channel;

        if (startTime > 0) {
            Program tempProgram = new Program();
            tempProgram.setChannel(mooviApp.getCurrentUser().getCurrentChannel());
            tempProgram.timeStart = new Date(startTime);
            mooviApp.getCurrentUser().currentProgram = tempProgram;
        } else mooviApp.getCurrentUser().currentProgram = null;
        mooviApp.clearStartCache();

        Intent processIntent = new Intent(this, TvActivity.class);
        processIntent.putExtra("mooviChannelId", channel);
        processIntent.putExtra("intentProgramStartTime", startTime);
        // timeShift is multiplied by the long literal 1000L, so the product is a long and cannot
        // overflow int; for example, 90 is sent as 90000.
        processIntent.putExtra("intentPlayTime", timeShift * 1000L);
        processIntent.putExtra("intentAutoPlay", autoPlay);
        startActivity(processIntent);
    }

    public void throwToFilm(int videoId, int startTime, final boolean autoPlay) {
        Log.d("MOOVI", "THROW TO FILM " + videoId + " with startTime=" + startTime);

        mooviApp.getCurrentUser().currentVideoId = videoId;

        Intent processIntent = new Intent(this, VideoActivity.class);

        processIntent.putExtra("mooviVideoId", videoId);
        // Uses the same scaling as the timeshift play time: a startTime of 125 is sent as 125000.
        processIntent.putExtra("mooviVideoTime", startTime * 1000L);
        processIntent.putExtra("mooviAutoPlay", autoPlay);

        startActivity(processIntent);
    }


}
