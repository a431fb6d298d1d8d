/*
 * Runs a search screen whose tabs are search filters fetched from the server, one
 * SearchResultsFragment per tab, and passes chosen results on to the TV and video screens.
 * onCreate wires the views and calls initScreen, which requests the filter list through Volley
 * only while searchFilters is empty and builds the pager through setupSearchFilterTabs. Once the
 * tabs exist, the keyboard search action and each tab switch call reloadSearchFilterTabs(true),
 * which reloads every fragment and reselects currentSearchFilterTabPosition. onPause clears the
 * Volley queue, and onResume sends the filter request again if it was cancelled. throwToChannel,
 * throwToTimeshift and throwToFilm store the choice on the current user before starting the player
 * activity.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.models.SearchFilter;
import com.galvalor.tv.gp.mbl.tv.channels.TvActivity;
import com.galvalor.tv.gp.mbl.tv.vod.VideoActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
    SearchFilterPagerAdapter searchFilterPagerAdapter;
    ViewPager searchFilterViewPager;
    public MooviSlidingTabLayout searchFilterTabLayout;
    /**
     * Index of the selected tab; it outlives tab rebuilds, and reloadSearchFilterTabs uses it to
     * reselect the same tab.
     */
    int currentSearchFilterTabPosition = 0;
    ArrayList<SearchFilter> searchFilters = new ArrayList<>();
    /**
     * Filter of the selected tab; onPageSelected sets it by index into searchFilters, and the
     * filter response sets it only while it is still null.
     */
    SearchFilter currentSearchFilter = null;
    /**
     * Emptied each time the tabs are rebuilt in setupSearchFilterTabs.
     */
    ArrayList<Integer> validRequests = new ArrayList<>();
    Integer globalReqCounter = 0;

    EditText searchTextView;
    View searchResultsOverlay;
    RelativeLayout containerLayout;
    public static final String searchResultsFragmentTag = "searchResultsFragment";

    private static final int PROFILE_SETTING = 1;
    RequestQueue volleyQueue;//очередь запросов для Volley
    MyJsonObjectRequest searchFiltersReq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The queue comes from the application object, so requests added here go to the same queue
        // that onPause clears through mooviApp.
        volleyQueue = ((Moovi)getApplication()).getVolleyQueue();

        //приведение всех элементов UI к нужному состоянию
        searchFilterViewPager = (ViewPager)findViewById(R.id.search_filter_viewpager);
        searchFilterTabLayout = (MooviSlidingTabLayout)findViewById(R.id.search_filter_tabs);
        searchFilterTabLayout.setGradientViews(findViewById(R.id.left_search_filter_tabbar_gradient),
                findViewById(R.id.right_search_filter_tabbar_gradient));

        searchTextView = (EditText)findViewById(R.id.search_text);
        searchResultsOverlay = findViewById(R.id.search_results_overlay);

        //выбираем случайную подсказку из массива
        String[] searchHints = getResources().getStringArray(R.array.search_hints);
        // nextInt(length) returns a value from 0 to length - 1, so with 4 hints the index is one
        // of 0..3; an empty array would make nextInt throw.
        int random = (new Random()).nextInt(searchHints.length);
        searchTextView.setHint(searchHints[random]);

        containerLayout = (RelativeLayout)findViewById(R.id.main_search_list_container);

        //слушатель нажатия на кнопку "Искать" на клавиатуре
        searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false for other actions lets the
                // EditText apply its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    reloadSearchFilterTabs(true);
                    blurSearch();
                    return true;
                }
                return false;
            }
        });

        // The page listener is attached before initScreen creates any adapter, so the first tab
        // selection after setup is already observed.
        initTabLayoutListeners();
        initScreen();//рисуем весь UI
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Without a valid auth key the drawer is not built and no filter request is resent.
        if ( !mooviApp.getCurrentUser().isAuthkeyValid() ) return;

        Log.d("MOOVI","currentSearchFilterTabPosition = "+ currentSearchFilterTabPosition);
        initDrawer();
        // A filter list request cancelled by onPause is sent again.
        if (searchFiltersReq.isCanceled()) initScreen();
    }


    //освобождаем очередь volley
    @Override
    protected void onPause() {
        super.onPause();
        mooviApp.clearVolleyQueue();
    }


    //вызывается при смене ориентации экрана
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With full set to false the grids are re-measured and redrawn from their current
        // adapters, without calling reloadSearchResultsList.
        reloadSearchFilterTabs(false);
    }


    //ф-ция приводит все элементы UI в нужное состояние
    public void initScreen(){
        //фильтры уже получены
        if ( searchFilters != null && searchFilters.size() > 0 ) {
            // Cached filters are reused, so returning to this screen rebuilds the tabs without
            // another network request.
            setupSearchFilterTabs();
            return;
        }

        //запрашиваем список возможных фильтров
        Map<String,String> searchFiltersRequestParams = new HashMap<>();
        searchFiltersRequestParams.put("client_id", Moovi.mooviLogin);
        searchFiltersRequestParams.put("authkey", mooviApp.getCurrentUser().authKey);

        // The request is kept in a field so that onResume can check whether it was cancelled.
        searchFiltersReq = new MyJsonObjectRequest(Request.Method.GET,
                Moovi.getSearchUrl("searchfilters", searchFiltersRequestParams), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("MOOVI","Response: "+ response.toString());
                            //если произошла ошибка, выводим ее пользователю строкой из json
                            if (response.has("error_description")){
                                int errorCode = response.getInt("error");
                                // Critical error codes send the user through reLogin; any other
                                // error shows its description, and after either one the response
                                // is not read for filters.
                                if (Moovi.isErrorCritical(errorCode)){
                                    try {
                                        mooviApp.reLogin(that);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    String errorDescription = response.getString("error_description");
                                    showError(errorDescription);
                                }
                                return;
                            }

                            //если в json содержится список фильтров, формируем табы с полученными фильтрами
                            if (response.has("search_filters")) {
                                // A new list replaces the old one, so filters from an earlier
                                // response are dropped and tab indices follow the order of the
                                // JSON array.
                                searchFilters = new ArrayList<>();
                                int autoLoadTabNumber = 0;
                                JSONArray jsonArray = response.getJSONArray("search_filters");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    SearchFilter newSearchFilter = new SearchFilter();
                                    newSearchFilter.fillFromJson(jsonArray.getJSONObject(i));
                                    searchFilters.add(newSearchFilter);
                                    // Only the first filter of the response can become current,
                                    // and only when no filter was chosen before; a filter chosen
                                    // earlier stays as it was.
                                    if (currentSearchFilter == null) {
                                        currentSearchFilter = newSearchFilter;
                                        autoLoadTabNumber = i;
                                    }
                                }

                                //прорисовываем табы
                                setupSearchFilterTabs();

                                //если текущий фильтр не на первом табе, переключаем таб
                                if ( autoLoadTabNumber > 0 ){
                                    searchFilterTabLayout.setCurrentTab(autoLoadTabNumber);
                                    searchFilterTabLayout.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Any exception thrown while showing the connection error is swallowed, so a
                    // failed request never crashes the screen.
                    showError(getResources().getString(R.string.connection_error));
                } catch (Exception ignored) {}
            }
        });

        //добавляем запрос в очередь
        volleyQueue.add(searchFiltersReq);
    }


    @Override
    public String getActivityMenuId() {
        return "menu_search";
    }


    //формируем таб со списком фильтров
    private void setupSearchFilterTabs() {
        // Nothing in this method checks that searchFilters is non-null; initScreen calls it only
        // after filling the list or finding it non-empty.
        validRequests.clear();


        //очищаем табы
        searchFilterViewPager.removeAllViews();//убираем старые табы
        if (searchFilterPagerAdapter != null)
            searchFilterPagerAdapter.clear();//сбрасываем адаптер для табов
        // A new adapter is built each time, because the old one has just released its fragments in
        // clear().
        searchFilterPagerAdapter = new SearchFilterPagerAdapter(getSupportFragmentManager());

        //добавляем в табы фрагменты из заранее полученных searchFilters
        for (int i = 0; i < searchFilters.size(); i++) {
            //параметры для вновь добавляемого фрагмента
            Bundle bundle = new Bundle();
            // Each fragment gets its filter string and its tab index as arguments; the tab label
            // is the filter name, not the filter string.
            bundle.putString("searchFilter", searchFilters.get(i).filter);
            bundle.putInt("tabNumber", i);

            //добавляем фрагмент в адаптер
            SearchResultsFragment fragmentInstance = new SearchResultsFragment();
            fragmentInstance.setArguments(bundle);
            searchFilterPagerAdapter.addFragment(fragmentInstance, searchFilters.get(i).name);
        }
        // The adapter is attached before the tab layout is bound, so the tab layout reads titles
        // from the filled adapter.
        searchFilterViewPager.setAdapter(searchFilterPagerAdapter);

        //привязываем панель вкладок к viewpager
        searchFilterTabLayout.setViewPager(searchFilterViewPager);
    }


    //панели были пересозданы? - смена ориентации или меню, перезагружаем адаптер и гридвью внутри
    private void reloadSearchFilterTabs(boolean full) {
        //фильтры еще не получены
        if (searchFilterPagerAdapter == null)
            return;
        // Before the filters arrive the adapter is null and this loop is skipped by the early
        // return above; afterwards it visits every tab, not only the visible one.
        for (int i = 0; i < searchFilterPagerAdapter.getCount(); i++) {
            // getItem returns the stored instance, not a new one, so this reaches the same
            // fragment that was handed to the pager.
            SearchResultsFragment currentFragment = (SearchResultsFragment)searchFilterPagerAdapter.getItem(i);
            if (currentFragment != null && currentFragment.adapter!=null) {
                currentFragment.adjustGridView();
                // Fragments whose adapter is still null are skipped, so tabs whose grid has no
                // adapter yet are not reloaded.
                if (full && currentFragment.adapter!=null)
                    currentFragment.reloadSearchResultsList();
                else
                    currentFragment.adapter.notifyDataSetChanged();
                currentFragment.focusSelection();
            }
        }

        // runOnUiThread runs the action at once when already on the UI thread and posts it
        // otherwise, so the tab reselection happens after the fragment reloads above.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchFilterTabLayout.setCurrentTab(currentSearchFilterTabPosition);
            }
        });
    }


    //вывод на экран ошибки
    public void showError(String errorText){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getResources().getString(R.string.search_error)).setMessage(errorText)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        // Closing the error dialog also leaves this screen through onBackPressed,
                        // so a failed filter request does not leave an empty search page open.
                        onBackPressed();
                    }
                });
        ad.create().show();
    }


    //добавляем слушатель переключения табов в viewpager
    private void initTabLayoutListeners() {
        searchFilterViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                Log.d("MOOVI","onPageSelected");
                currentSearchFilterTabPosition = position;
                // The position indexes searchFilters directly; this holds because
                // setupSearchFilterTabs adds exactly one page per filter in the same order.
                currentSearchFilter = searchFilters.get(currentSearchFilterTabPosition);
                // A tab switch reloads the results of every tab and hides the keyboard, just as
                // the keyboard search action does.
                reloadSearchFilterTabs(true);
                blurSearch();
            }
            @Override public void onPageScrollStateChanged(int state) {}
        });
    }


    public void throwToTimeshift(int channelId, long timeMs, boolean autoPlay){
        Log.d("MOOVI","THROW TO CHANNEL  " + channelId +" TIMESHIFT FROM SEARCH ACTIVITY. time = "+timeMs);
        mooviApp.getCurrentUser().currentChannelId = channelId;//выбранный id канала
        Program program = new Program();//создаем программу
        program.setChannel(mooviApp.getCurrentUser().getChannelById(channelId));
        // The program starts at the requested moment: for timeMs = 1000 the start is 1000 ms after
        // the epoch, and the same value is sent below as both play time and program start.
        program.timeStart = new Date(timeMs);
        mooviApp.getCurrentUser().currentProgram = program;
        mooviApp.clearStartCache();
        Intent intent = new Intent(this, TvActivity.class);
        intent.putExtra("mooviChannelId", channelId);
        // Timeshift sends explicit times to TvActivity, while throwToChannel sends only the
        // channel id and the autoplay flag.
        intent.putExtra("intentPlayTime", program.timeStart.getTime());
        intent.putExtra("intentProgramStartTime", program.timeStart.getTime());
        intent.putExtra("intentAutoPlay", autoPlay);
        startActivity(intent);//запускаем тв с выбранным каналом и временем
    }


    //начинаем проигрывание канала
    public void throwToChannel(int channelId, boolean autoPlay){
        Log.d("MOOVI","THROW TO CHANNEL "+channelId+" FROM SEARCH ACTIVITY");
        mooviApp.getCurrentUser().currentChannelId = channelId;//выбранный id канала
        Channel channel = mooviApp.getCurrentUser().getChannelById(channelId);
        Program program = new Program();//создаем программу
        program.setChannel(channel);
        // For live playback the program start is taken from the channel's program_begin_time, not
        // from a requested time.
        program.timeStart = channel.program_begin_time;
        mooviApp.getCurrentUser().currentProgram = program;
        mooviApp.clearStartCache();
        Intent intent = new Intent(this, TvActivity.class);
        intent.putExtra("mooviChannelId", channelId);
        intent.putExtra("intentAutoPlay", autoPlay);
        startActivity(intent);//запускаем тв с выбранным каналом
    }


    //переходим в фильм
    public void throwToFilm(int filmId, boolean autoPlay){
        Log.d("MOOVI","THROW TO FILM "+filmId+" with autoPlay="+autoPlay);
        mooviApp.getCurrentUser().currentVideoId = filmId;//выбранный id фильма
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("mooviVideoId", filmId);
        intent.putExtra("mooviAutoPlay", autoPlay);
        startActivity(intent);//запускаем выбранный фильм
    }


    //показываем оверлей поверх списка
    public void showSearchResultsOverlay(){
        searchResultsOverlay.setVisibility(View.VISIBLE);
    }


    //через секунду прячем оверлей поверх списка
    public void hideSearchResultsOverlayWithDelay(){
        // Each call creates a new Timer with its own thread, so several calls within a second
        // schedule separate hides.
        Timer t = new Timer();
        TimerTask hidePlayOverlay = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer thread, and views may only be changed on the UI
                // thread, so the visibility change is posted there.
                SearchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            searchResultsOverlay.setVisibility(View.GONE);
                        } catch (Exception ignored){}
                    }
                });
            }
        };
        // 1000 ms gives the one-second delay; the hide never waits for later
        // showSearchResultsOverlay calls.
        t.schedule(hidePlayOverlay, 1000);
    }


    //ф-ция убирает фокус с поиска, а также скрывает клавиатуру
    public void blurSearch(){
        // Moving focus to the container takes it away from the search EditText, which then stops
        // accepting typed input.
        containerLayout.requestFocus();//убираем фокус с editText для поиска

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any view in the same window supplies a valid token, so the container's token is enough
        // to hide the keyboard opened for the EditText.
        if(imm != null) imm.hideSoftInputFromWindow(containerLayout.getWindowToken(), 0);
    }


    //класс для связывания фрагментов/табов с адаптером листа вкладок, который отрисовывается над табами
    class SearchFilterPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments and titles are kept in two parallel lists; addFragment appends to both, so
         * index i in one always matches index i in the other.
         */
        private List<Fragment> mFragmentList = new ArrayList<>();
        private List<String> mSearchFilterTitleList = new ArrayList<>();
        public SearchFilterPagerAdapter(FragmentManager manager) {super(manager);}
        @Override public Fragment getItem(int position) {return mFragmentList.get(position);}
        /**
         * The count comes from the title list, which stays equal in size to the fragment list
         * because both only change together.
         */
        @Override public int getCount() {return mSearchFilterTitleList.size();}
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mSearchFilterTitleList.add(title);
        }

        //метод убирает все фрагменты и заголовки вкладок
        public void clear() {
            // FragmentPagerAdapter finds pages it attached earlier through tags built from the
            // pager id and position, so without this removal a new adapter would reattach the old
            // fragments instead of the new ones.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            for(Fragment fragment : mFragmentList) {
                trans.remove(fragment);
            }
            // commitNow applies the removal at once, before setupSearchFilterTabs builds and
            // attaches the new adapter.
            trans.commitNow();
            mFragmentList.clear();
            mSearchFilterTitleList.clear();
        }

        @Override public CharSequence getPageTitle(int position) {
            return mSearchFilterTitleList.get(position);
        }
    }
}
