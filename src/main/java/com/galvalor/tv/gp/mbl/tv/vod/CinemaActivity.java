/*
 * Shows video-on-demand categories as swipeable tabs, with one film grid fragment per category. On
 * resume, once the user's auth key is valid, it fetches the category list once, builds a
 * CinemaFragment for each entry, and selects the tab whose id matches the category stored on the
 * current user. Page changes write the chosen category id back to the user and keep the tab
 * position, which reloadViewPager and the fragments read. Fragments call back into
 * showFilmlistOverlay, hideFilmlistOverlayWithDelay, showError and throwToFilm. showError's dialog
 * leads to ChannelsActivity, and throwToFilm opens VideoActivity with the film id.
 */
package com.galvalor.tv.gp.mbl.tv.vod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MooviSlidingTabLayout;
import com.galvalor.tv.gp.mbl.components.MyJsonObjectRequest;
import com.galvalor.tv.gp.mbl.models.VodCategory;
import com.galvalor.tv.gp.mbl.tv.BaseActivity;
import com.galvalor.tv.gp.mbl.tv.channels.ChannelsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaActivity extends BaseActivity {
    private final static int PROFILE_SETTING = 1;

    ViewPagerAdapter pagerAdapter;

    public MooviSlidingTabLayout tabLayout;
    ViewPager viewPager;
    RequestQueue volleyQueue;
    View filmListOverlay;

    /**
     * Index of the selected tab, kept by onPageSelected. Fragments compare their categoryIndexId
     * with it to decide whether to show the loading overlay, and reloadViewPager restores it.
     */
    int currentCategoryTabPosition = 0;

    /**
     * Filled by the categories response. A non-empty list makes initScreen skip the request on
     * later resumes.
     */
    ArrayList<VodCategory> vodCategories = new ArrayList<>();
    /**
     * Set while parsing categories: first to the first entry, then to any entry matching the
     * user's stored category id.
     */
    VodCategory currentVodCategory = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cinema);

        // The fragments take this same queue from the application object.
        volleyQueue = ((Moovi) getApplication()).getVolleyQueue();

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setGradientViews(findViewById(R.id.left_tabbar_gradient), findViewById(R.id.right_tabbar_gradient));

        filmListOverlay = findViewById(R.id.filmlist_overlay);

        // Registered once here, but the listener reads pagerAdapter, which exists only after the
        // categories response.
        initTabLayoutListeners();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // When the app was started to open a film, VideoActivity is launched on top. This activity
        // still goes on to load its categories if the session is valid.
        if (mooviApp.startFromVod()) {
            startActivity(new Intent(CinemaActivity.this, VideoActivity.class));
        }
        // Without a valid auth key neither the categories nor the drawer are set up, so
        // pagerAdapter stays null.
        if (!mooviApp.getCurrentUser().isAuthkeyValid()) {
            return;
        }

        initScreen();
        initDrawer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mooviApp.clearVolleyQueue();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Column widths depend on orientation, so every loaded grid is resized here. This callback
        // runs only for changes the activity handles itself.
        reloadViewPager();
    }

    public void initScreen() {
        // Categories are fetched once per activity instance. A resume after a successful load
        // keeps the existing pager and fragments.
        if (vodCategories != null && vodCategories.size() > 0) {
            return;
        }

        showOverlay();

        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest
                (Request.Method.GET, Moovi.getCinemaUrl("categories/megogo", null), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("MOOVI", "Response: " + response.toString());
                            if (response.has("error_description")) {
                                showError(response.getString("error_description"));
                                return;
                            }

                            if (response.has("categories")) {
                                vodCategories = new ArrayList<>();
                                JSONArray categoriesJson = response.getJSONArray("categories");
                                int selectedTabPosition = 0;
                                for (int i = 0; i < categoriesJson.length(); i++) {
                                    VodCategory category = new VodCategory();
                                    category.fillFromJson(categoriesJson.getJSONObject(i));
                                    vodCategories.add(category);
                                    // The first category is taken while none is set, and any later
                                    // category whose id equals the user's stored id replaces it,
                                    // so the last match wins. Example: ids 5, 7, 9 with stored id
                                    // 7 pick index 0, then index 1, and selectedTabPosition ends
                                    // as 1.
                                    if (currentVodCategory == null ||
                                            mooviApp.getCurrentUser().currentCinemaCategoryId == category.id) {
                                        selectedTabPosition = i;
                                        currentVodCategory = category;
                                    }
                                }
                                setupViewPager();

                                // Index 0 is the pager's starting page, so only other tabs need
                                // selecting.
                                if (selectedTabPosition > 0) {
                                    tabLayout.setCurrentTab(selectedTabPosition);
                                    tabLayout.notifyDataSetChanged();
                                }

                                // The screen overlay gives way to the film list overlay, which a
                                // fragment hides after a page of its films arrives.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideOverlayWithDelay();
                                        showFilmlistOverlay();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Any failure to read the resource or show the dialog is ignored.
                            showError(getResources().getString(R.string.connection_error));
                        } catch (Exception e) {
                        }
                    }
                });

        volleyQueue.add(jsObjRequest);
    }

    @Override
    public String getActivityMenuId() {
        return "menu_megogo";
    }

    private void setupViewPager() {
        // Each call builds a fresh adapter with new fragments, one per category in list order.
        viewPager.removeAllViews();
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < vodCategories.size(); i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("categoryId", vodCategories.get(i).id);
            // categoryIndexId is the tab position the fragment compares with
            // currentCategoryTabPosition. No genreId is set, so fragments read 0 and send no genre
            // filter.
            bundle.putInt("categoryIndexId", i);

            Log.d("MOOVI", "PUT categoryId = " + vodCategories.get(i).id + "; genreId = 0");

            CinemaFragment fragment = new CinemaFragment();
            fragment.setArguments(bundle);
            pagerAdapter.addFragment(fragment, vodCategories.get(i).title);
        }
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
    }

    public void reloadViewPager() {
        // Restores the stored tab, then lays out and redraws every fragment that already has a
        // view. Before the categories arrive, or when the session was invalid, there is no pager
        // yet.
        tabLayout.setCurrentTab(currentCategoryTabPosition);
        if (pagerAdapter == null) {
            return;
        }
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // getItem returns the instance kept in the adapter's list. Fragments without a view
            // have a null adapter and are skipped, since adjustGridView needs their grid.
            CinemaFragment f = (CinemaFragment) pagerAdapter.getItem(i);
            if (f != null && f.adapter != null) {
                f.adjustGridView();
                f.adapter.notifyDataSetChanged();
                f.focusSelection();
            }
        }
    }

    public void showError(String message) {
        // Used by this activity and the fragments for server errors, connection errors and
        // unreadable films. Pressing OK dismisses the dialog and starts ChannelsActivity.
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(getResources().getString(R.string.megogo_error))
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(CinemaActivity.this, ChannelsActivity.class);
                        startActivity(intent);
                    }
                });
        alertbox.create().show();
    }


    private void initTabLayoutListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stored even before the fragment's view exists, so a fragment whose view is
                // created later can tell whether it is the visible tab.
                currentCategoryTabPosition = position;
                CinemaFragment f = (CinemaFragment) pagerAdapter.getItem(position);
                Log.d("MOOVI", "onPageSelected " + position);
                if (mooviApp != null && mooviApp.getCurrentUser() != null) {
                    // A category id of 0 is never written to the user, so the previously stored
                    // category stays the one preselected on the next load.
                    int newCategoryId = f.getArguments().getInt("categoryId");
                    if (newCategoryId != 0) {
                        mooviApp.getCurrentUser().currentCinemaCategoryId = newCategoryId;
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles are parallel lists: index i in both belongs to the same category.
         */
        private List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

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
            // commitNow removes the fragments synchronously, before the lists are emptied and the
            // adapter reports zero pages.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            for (Fragment f : mFragmentList) {
                trans.remove(f);
            }
            trans.commitNow();

            mFragmentList.clear();
            mFragmentTitleList.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public void throwToFilm(int filmId, boolean autoPlay) {
        Log.d("MOOVI", "THROW TO FILM " + filmId + " with autoPlay=" + autoPlay);
        // The user object records the film as current before VideoActivity starts. The fragments
        // pass autoPlay false.
        mooviApp.getCurrentUser().currentVideoId = filmId;
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("mooviVideoId", filmId);
        intent.putExtra("mooviAutoPlay", autoPlay);
        startActivity(intent);
    }

    /**
     * Callers run on the UI thread: initScreen's runOnUiThread block and a fragment's initView.
     */
    public void showFilmlistOverlay() {
        filmListOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the film list overlay 300 ms later on a timer thread. The view change is posted to the
     * UI thread, and any exception there is ignored. The timer's thread ends once it fired.
     */
    public void hideFilmlistOverlayWithDelay() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            filmListOverlay.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 300);
    }


}
