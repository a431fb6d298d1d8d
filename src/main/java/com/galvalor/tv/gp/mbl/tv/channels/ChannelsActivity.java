/*
 * Shows one tab per category from the application object, each backed by a ChannelsFragment that
 * receives that category's channel ids and id as arguments. On resume it stops early if the user's
 * auth key is not valid. Otherwise it may open the TV or cinema screen, and two application flags
 * decide whether pages are rebuilt or only existing grids are refreshed. Fragments call back into
 * throwToChannelEpg when a cell is clicked and into reloadCurrentPage when a logo arrives. The
 * page listener keeps currentTabPosition so the second callback refreshes only the visible tab. A
 * language button switches between two locales and logs in again.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.Category;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.tv.BaseActivity;
import com.galvalor.tv.gp.mbl.tv.vod.CinemaActivity;

import java.util.ArrayList;
import java.util.List;

public class ChannelsActivity extends BaseActivity {

    /**
     * Set by the page-change listener and read by reloadCurrentPage; it stays 0, the first tab,
     * until a page is selected.
     */
    int currentTabPosition;
    /**
     * Replaced on every setupViewPager call, so reloadCategories clears the old adapter's
     * fragments before building a new one.
     */
    ViewPagerAdapter pagerAdapter;

    ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        initTabLayoutListeners();

        TextView langButton = (TextView) findViewById(R.id.main_lang_button);
        langButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A RUS locale switches to ENG; any other locale switches to RUS.
                String newLanguage = Moovi.languageLocale.equals(Moovi.RUS) ? Moovi.ENG : Moovi.RUS;
                mooviApp.saveLocale(newLanguage);
                updateLanguage();
                mooviApp.reLogin(that);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With an invalid auth key, navigation, rebuilds, drawer setup and the label update are
        // all skipped.
        if (!mooviApp.getCurrentUser().isAuthkeyValid()) {
            return;
        }
        if (mooviApp.startFromTv()) {
            startActivity(new Intent(this, TvActivity.class));
        }
        if (mooviApp.startFromVod()) {
            startActivity(new Intent(this, CinemaActivity.class));
        }
        // A category rebuild recreates every fragment, so it also clears the favorites flag and
        // the in-place refresh below is skipped.
        if (mooviApp.rebuildCategoryList) {
            reloadCategories();
            mooviApp.rebuildFavoritesList = false;
            mooviApp.rebuildCategoryList = false;
        }
        // When only the favorites flag is set, existing grids are redrawn without recreating
        // fragments.
        if (mooviApp.rebuildFavoritesList) {
            reloadChannels();
        }
        initDrawer();
        updateLanguage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mooviApp.clearVolleyQueue();
    }

    @Override
    public String getActivityMenuId() {
        return "menu_channels";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes column widths and remeasures the progress lines of existing fragments for the
        // new screen size.
        reloadViewPager();
    }

    private static long back_pressed;
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it finishes this activity and every activity
        // below it in the task.
        if (mDrawerMenu != null && mDrawerMenu.isOpened()) {
            mDrawerMenu.close();
        } else {
            this.finishAffinity();
        }
    }

    private void updateLanguage() {
        TextView langButton = (TextView) findViewById(R.id.main_lang_button);
        // The button shows the language it switches to, so the English label appears while RUS is
        // active.
        langButton.setText(Moovi.languageLocale.equals(Moovi.RUS) ? R.string.lang_eng : R.string.lang_rus);
    }

    public void reloadCategories() {
        // FragmentPagerAdapter reattaches fragments it finds already added under the pager's tags
        // instead of calling getItem. The old fragments are removed first so the new ones are
        // shown.
        viewPager.removeAllViews();
        pagerAdapter.clear();
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    public void reloadChannels() {
        reloadViewPager();
    }

    /**
     * Two parallel lists indexed by page position hold each fragment and its tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public void clear() {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            for(Fragment item : mFragmentList) {
                t.remove(item);
            }
            // commitNow makes the removals take effect before setupViewPager installs the next
            // adapter, rather than at some later point.
            t.commitNow();
            mFragmentList.clear();
            mFragmentTitleList.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Tabs follow the order of the categories; a category with no channels still gets a page.
     */
    private void setupViewPager(ViewPager viewPager) {

        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        for(Category category : mooviApp.getCategories()) {
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList(ChannelsFragment.bundleChannelIds, category.channelsIds);
            bundle.putInt(ChannelsFragment.bundleCategoryId, category.id);
            ChannelsFragment cf = new ChannelsFragment();
            cf.setArguments(bundle);
            pagerAdapter.addFragment(cf, category.name);
        }

        viewPager.setAdapter(pagerAdapter);
    }

    public void reloadViewPager() {
        // Only fragments whose view exists have an adapter. Resetting progressLineWidth to 0 makes
        // each cell remeasure and animate its line on the next redraw.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ChannelsFragment cf = (ChannelsFragment) pagerAdapter.getItem(i);
            if (cf.adapter != null) {
                cf.resetProgressLineWidth();
                cf.adjustGridView();
                cf.adapter.notifyDataSetChanged();
                cf.focusSelection();
            }
        }
    }

    public void reloadCurrentPage() {
        // Redraws only the selected tab, chosen by currentTabPosition.
        ChannelsFragment cf = (ChannelsFragment) pagerAdapter.getItem(currentTabPosition);
        if (cf.adapter != null) {
            cf.adapter.notifyDataSetChanged();
        }
    }

    private void initTabLayoutListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTabPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Records the channel and a short current program on the user and clears the start cache. It
     * then opens TvActivity with the channel id and autoplay turned off.
     */
    public void throwToChannelEpg(int channelId) {
        mooviApp.getCurrentUser().currentChannelId = channelId;
        setShortCurrentProgram(channelId);
        mooviApp.clearStartCache();
        Intent startEpgActivity = new Intent(this, TvActivity.class);
        startEpgActivity.putExtra("mooviChannelId", channelId);
        startEpgActivity.putExtra("intentAutoPlay", false);
        startActivity(startEpgActivity);
    }

    /**
     * Builds the program from the channel's own current-program fields rather than from a program
     * list; setDuration runs after both times are set.
     */
    public void setShortCurrentProgram(int channelId) {
        Program lastProgram = new Program();
        Channel channel = ((Moovi)getApplication()).getCurrentUser().getChannelById(channelId);
        lastProgram.setChannel(channel);
        lastProgram.name = channel.program_name;
        lastProgram.timeStart = channel.program_begin_time;
        lastProgram.timeEnd = channel.program_end_time;
        lastProgram.setDuration();
        ((Moovi)getApplication()).getCurrentUser().currentProgram = lastProgram;
    }
}
