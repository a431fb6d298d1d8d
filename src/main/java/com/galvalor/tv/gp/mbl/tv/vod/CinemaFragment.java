/*
 * Shows one category's films as a paged poster grid inside CinemaActivity's pager. The category id
 * and tab index come from the fragment arguments. Each view creation resets paging and loads page
 * 0, and the scroll listener requests later pages of 20 as the end of the grid is reached.
 * Responses append films to filmList, which backs the grid's adapter, reusing film objects cached
 * on the current user. Item clicks go to the activity's throwToFilm and errors to its showError,
 * while posters load asynchronously and trigger a redraw when done.
 */
package com.galvalor.tv.gp.mbl.tv.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.MyJsonObjectRequest;
import com.galvalor.tv.gp.mbl.components.RoundRectCornerImageView;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;
import com.galvalor.tv.gp.mbl.models.Film;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemaFragment extends Fragment {
    Moovi mooviApp;
    CinemaFragment that;

    /**
     * Argument keys. The activity sets only categoryId and categoryIndexId, so genreId reads as 0.
     */
    public static final String bundleGenreId = "genreId";
    public static final String bundleCategoryId = "categoryId";
    public static final String bundleCategoryIndex = "categoryIndexId";
    RequestQueue volleyQueue;
    View fragment;
    GridView cinemaGrid;

    ArrayAdapter<Film> adapter;
    ArrayList<Film> filmList = new ArrayList<>();

    int categoryId;
    int genreId;
    int categoryIndex;

    /**
     * Page size, sent as limit and used as the step in the scroll listener's page arithmetic.
     */
    int filmsOnPage = 20;
    /**
     * Film count from the last response. While it is 0, the scroll listener requests no further
     * page.
     */
    int totalFilms = 0;
    /**
     * Zero-based index of the last page requested.
     */
    int lastPage = 0;
    /**
     * First visible grid position, restored by focusSelection after a redraw.
     */
    int gridFirstVisiblePosition = 0;
    int itemHeight;

    CinemaActivity cinemaActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = this;
        mooviApp = (Moovi) getActivity().getApplication();
        volleyQueue = mooviApp.getVolleyQueue();
        itemHeight = getResources().getDimensionPixelOffset(R.dimen.channel_item_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MOOVI", "onCreateView " + categoryId);
        // Missing arguments read as 0, and categoryId 0 would still be requested as
        // category/0/videos.
        categoryId = getArguments().getInt(bundleCategoryId, 0);
        genreId = getArguments().getInt(bundleGenreId, 0);
        categoryIndex = getArguments().getInt(bundleCategoryIndex, 0);
        // The cast ties this fragment to CinemaActivity, whose tab position, overlays and dialogs
        // it uses.
        cinemaActivity = (CinemaActivity)getActivity();

        Log.d("MOOVI", "GET 1 categoryId = " + categoryId + "; genreId = " + genreId);

        fragment = inflater.inflate(R.layout.fragment_cinema, container, false);
        initView();
        return fragment;
    }

    public void initView() {
        // A recreated view starts over from page 0 with an empty list, so films already held are
        // dropped and fetched again.
        filmList.clear();
        lastPage = 0;
        totalFilms = 0;
        gridFirstVisiblePosition = 0;

        // The adapter wraps filmList itself, so films appended by responses appear once
        // notifyDataSetChanged runs.
        adapter = new CinemaArrayAdapter(cinemaActivity, filmList);

        cinemaGrid = fragment.findViewById(R.id.cinemaGrid);
        cinemaGrid.setAdapter(adapter);

        // Show the loading overlay if this is the visible tab
        if (categoryIndex == cinemaActivity.currentCategoryTabPosition) {
            cinemaActivity.showFilmlistOverlay();
        }

        adjustGridView();

        // Page 0 is requested before the scroll listener is attached. The listener's first calls
        // request nothing while totalFilms is still 0.
        loadFilmList();

        // Scroll listener: loads the next page when the end of the grid is reached
        cinemaGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gridFirstVisiblePosition = firstVisibleItem;
                // True whenever the last item is visible, including an empty grid where 0 + 0 >=
                // 0. The count check below is what stops requests then.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Loads the next page while fewer than count films have been asked for,
                    // counted as (lastPage + 1) × 20, pages 0 to lastPage. totalFilms is zeroed
                    // after queuing, so further scroll events add no request until the response
                    // sets count again.
                    if ((lastPage + 1) * filmsOnPage < totalFilms) {
                        // Example with count 45: page 0 gives 20 films and 20 < 45 asks for page
                        // 1. Its response restores 45, then 40 < 45 asks for page 2, after which
                        // 60 < 45 stops paging.
                        lastPage++;

                        loadFilmList();
                        // Must stay after the call, because loadFilmList copies the current count
                        // as knownTotal before this line runs.
                        totalFilms = 0;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    public void focusSelection() {
        // Called by the activity after a relayout so the grid returns to where the user had
        // scrolled.
        cinemaGrid.setSelection(gridFirstVisiblePosition);
    }

    private void loadFilmList() {
        // The count known before this request, given back if a next page fails.
        final int knownTotal = totalFilms;
        Map<String, String> urlParams = new HashMap<>();
        // page is the zero-based index counted by lastPage. genre is sent only when nonzero.
        urlParams.put("page", Integer.toString(lastPage));
        urlParams.put("limit", Integer.toString(filmsOnPage));
        if (genreId != 0) {
            urlParams.put("genre", Integer.toString(genreId));
        }

        String fragmentUrl = "category/" + categoryId + "/videos";
        MyJsonObjectRequest jsObjRequest = new MyJsonObjectRequest
                (Request.Method.GET, Moovi.getCinemaUrl(fragmentUrl, urlParams), null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("MOOVI", "Response: " + response.toString());
                            if (response.has("error_description")) {
                                cinemaActivity.showError(response.getString("error_description"));
                                return;
                            }

                            if (response.has("videos")) {
                                // Setting the count here reopens paging that the scroll listener
                                // closed by zeroing it.
                                totalFilms = response.getInt("count");

                                JSONArray filmsJson = response.getJSONArray("videos");
                                for (int i = 0; i < filmsJson.length(); i++) {
                                    // Films are skipped when there is no app or user object, while
                                    // the count is still taken from the response.
                                    if ((mooviApp != null) && (mooviApp.getCurrentUser() != null)) {
                                        // A film already cached on the user is refilled in place
                                        // rather than replaced, so the grid and the cache share
                                        // one object.
                                        Film film = mooviApp.getCurrentUser().getVideoById(filmsJson.getJSONObject(i).getInt("id"));
                                        if (film == null) {
                                            film = new Film();
                                        }
                                        film.fillFromJson(filmsJson.getJSONObject(i));
                                        filmList.add(film);

                                        mooviApp.getCurrentUser().addFilmToCache(film);
                                    }
                                }
                                // Redraw and overlay hiding run on the UI thread. The adapter
                                // check skips them if no view was ever built.
                                cinemaActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            cinemaActivity.hideFilmlistOverlayWithDelay();
                                        }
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
                        // A failed next page is asked for again at the next scroll to the end.
                        if (lastPage > 0) {
                            // Example: page 2 fails with count 45. lastPage goes back to 1 and
                            // totalFilms to 45, so the next scroll to the end checks 40 < 45 and
                            // asks for page 2 again. A failed page 0 leaves totalFilms at 0, so no
                            // page is asked for until the view is rebuilt.
                            lastPage--;
                            totalFilms = knownTotal;
                        }
                        try {
                            // getResources throws once the fragment is detached. That exception,
                            // and any failure showing the dialog, is ignored.
                            cinemaActivity.showError(getResources().getString(R.string.connection_error));
                        } catch (Exception e) {
                        }
                    }
                });

        volleyQueue.add(jsObjRequest);
    }

    public void adjustGridView() {
        // AUTO_FIT with NO_STRETCH lets the fixed column width set below decide how many columns
        // fit.
        cinemaGrid.setNumColumns(GridView.AUTO_FIT);

        int itemMargins = getResources().getDimensionPixelSize(R.dimen.default_list_margin);
        int screenPadding = getResources().getDimensionPixelSize(R.dimen.screen_padding);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        cinemaActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);


        if (Moovi.useWideScreen) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Three columns share the width left after both screen paddings and the two gaps
                // between them. Example: 1920 px wide, 32 px padding and 16 px margins give (1920
                // - 64 - 32) / 3 = 608 px.
                cinemaGrid.setColumnWidth(Math.round((displaymetrics.widthPixels - screenPadding * 2 - itemMargins * 2) / 3));
            } else {
                // Two columns with one gap between them.
                cinemaGrid.setColumnWidth(Math.round((displaymetrics.widthPixels - screenPadding * 2 - itemMargins) / 2));
            }
        } else {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                cinemaGrid.setColumnWidth(Math.round((displaymetrics.widthPixels - screenPadding * 2 - itemMargins) / 2));
            } else {
                // One column spanning the width inside the paddings.
                cinemaGrid.setColumnWidth(Math.round(displaymetrics.widthPixels - screenPadding * 2));
            }
        }
        cinemaGrid.setVerticalSpacing(itemMargins);
        cinemaGrid.setHorizontalSpacing(itemMargins);
        cinemaGrid.setStretchMode(GridView.NO_STRETCH);
    }

    /**
     * Adapter over the fragment's filmList. As an IconFragment it is told when a poster finishes
     * loading.
     */
    private class CinemaArrayAdapter extends ArrayAdapter<Film> implements IconFragment {
        public CinemaArrayAdapter(Context context, ArrayList<Film> filmList) {
            super(context, R.layout.fragment_cinema_item, filmList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("MOOVI", "Redraw item " + position + " --- " + (convertView == null ? "null" : "yes!"));
            // Rows are recycled, so every field set below is first reset to a default.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext()); 
                convertView = inflater.inflate(R.layout.fragment_cinema_item, null);
            }

            // Defaults shown if the film data can't be read
            convertView.findViewById(R.id.icon_button).setOnClickListener(null);
            convertView.findViewById(R.id.cinema_item_info).setOnClickListener(null);
            ((TextView) convertView.findViewById(R.id.cinema_title)).setText(R.string.error_getting_data);
            ((TextView) convertView.findViewById(R.id.cinema_country)).setText("");
            convertView.findViewById(R.id.cinema_rating_container).setVisibility(View.GONE);

            final Film film = getItem(position);
            // A null film shows the error dialog and leaves the placeholder row.
            if (film == null) {
                cinemaActivity.showError(getResources().getString(R.string.megogo_error_text));
                return convertView;
            }

            ((TextView) convertView.findViewById(R.id.cinema_title)).setText(film.list_title);
            ((TextView) convertView.findViewById(R.id.cinema_country)).setText(
                    cinemaActivity.getResources().getString(R.string.cinema_country)
                            .replace("{}", film.getCountryString())
            );

            convertView.findViewById(R.id.cinema_rating_container).setVisibility(View.VISIBLE);
            // An empty rating string hides both its text and its icon. Each of the two ratings is
            // handled separately.
            if (!film.rating_kinopoisk.equals("")) {
                convertView.findViewById(R.id.kinopoisk_text).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.kinopoisk_icon).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.kinopoisk_text)).setText(film.rating_kinopoisk);
            } else {
                convertView.findViewById(R.id.kinopoisk_text).setVisibility(View.GONE);
                convertView.findViewById(R.id.kinopoisk_icon).setVisibility(View.GONE);
            }

            if (!film.rating_imdb.equals("")) {
                convertView.findViewById(R.id.imdb_text).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.imdb_icon).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.imdb_text)).setText(film.rating_imdb);
            } else {
                convertView.findViewById(R.id.imdb_text).setVisibility(View.GONE);
                convertView.findViewById(R.id.imdb_icon).setVisibility(View.GONE);
            }

            // A null or empty age rating hides the badge; otherwise a value of 16 shows as 16+.
            if (film.age_rating != null && !film.age_rating.equals("")) {
                convertView.findViewById(R.id.age_rating).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.age_rating)).setText(film.age_rating + "+");
            } else {
                convertView.findViewById(R.id.age_rating).setVisibility(View.GONE);
            }

            // The normal background is set on every draw, which is what clears the click highlight
            // when resetClickSelection redraws.
            convertView.setBackgroundResource(R.drawable.round_program_item);

            // The film id travels in the view tag and is parsed back from its string form on
            // click.
            convertView.findViewById(R.id.cinema_item_info).setTag(film.id);
            convertView.findViewById(R.id.cinema_item_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewGroup) view.getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                    // The info area's parent is the item view, which stays highlighted until
                    // resetClickSelection redraws the grid.
                    cinemaActivity.throwToFilm(Integer.parseInt(view.getTag().toString()), false);

                    resetClickSelection();
                }
            });

            Button crownButton = convertView.findViewById(R.id.icon_button);
            crownButton.setTag(film.id);
            RoundRectCornerImageView logoView = convertView.findViewById(R.id.cinema_logo);
            // New layout params at the logo height on each draw, so margins from a previous film
            // do not carry over to a recycled row.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getActivity().getResources().getDimensionPixelSize(R.dimen.channel_logo_height));
            logoView.setLayoutParams(lp);
            logoView.setRadius(getActivity().getResources().getDimension(R.dimen.round_corner_radius));

            // Poster not downloaded yet: show the progress bar and load it asynchronously
            if (!film.isSmallIconDownloaded()) {
                convertView.findViewById(R.id.cinema_logo).setVisibility(View.GONE);
                convertView.findViewById(R.id.cinema_logo_progressbar).setVisibility(View.VISIBLE);
                // Passes this adapter as the callback. Its iconLoaded redraws the grid, and this
                // row then takes the downloaded branch.
                film.getLogoAcync(this);
            } else {
                convertView.findViewById(R.id.cinema_logo).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.cinema_logo_progressbar).setVisibility(View.GONE);

                logoView.setImageBitmap(film.icon);

                int paddingPx = Math.round(
                        getActivity().getResources().getDimension(R.dimen.vod_poster_padding));

                // Margins are added only around a loaded poster.
                lp.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
                logoView.setLayoutParams(lp);
            }

            crownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ViewGroup) view.getParent().getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                    // The button sits two levels below the item view, so getParent is called twice
                    // to reach the view that gets the highlight.
                    cinemaActivity.throwToFilm(Integer.parseInt(view.getTag().toString()), false);

                    resetClickSelection();
                }
            });

            return convertView;
        }

        // Redraws the list once a poster has been loaded
        @Override
        public void iconLoaded(ObjectWithIcon film, boolean isBigIcon) {
            Log.d("MOOVI", "Redraw from iconLoaded of " + ((Film) film).title);
            notifyDataSetChanged();
        }

        /**
         * After 500 ms, redraws every item. getView sets the normal background on each one, which
         * clears the click highlight. Exceptions are ignored. The timer's thread ends once it fired.
         */
        private void resetClickSelection() {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    try {
                        cinemaActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }, 500);
        }

    }
}
