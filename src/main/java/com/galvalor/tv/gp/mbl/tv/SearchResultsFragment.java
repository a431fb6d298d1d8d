/*
 * Shows one tab of search results in a grid, filled from a JSON search request sent through the
 * application's Volley queue. onCreate reads the tab's filter and number from the arguments,
 * onCreateView binds the views, and initView builds the adapter once, sizes the grid and starts
 * loadSearchResultsList. Only the tab equal to the activity's currentSearchFilterTabPosition sends
 * a request, and every tab shares the activity's globalReqCounter and validRequests, so a response
 * from an older request, from any tab, is dropped. The adapter draws each result by its type and
 * turns clicks into throwToObject, which splits the result id and routes to a channel, film or
 * timeshift in the activity.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.app.AlertDialog;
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
import android.widget.ImageView;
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
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.SearchResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment extends Fragment {
    protected Moovi mooviApp;
    SearchActivity mContext;
    RequestQueue volleyQueue;
    /**
     * Backing list handed to the adapter; loading clears and refills this same instance, so the
     * grid only sees changes after notifyDataSetChanged.
     */
    ArrayList<SearchResult> resultsList = new ArrayList<SearchResult>();

    ArrayAdapter<SearchResult> adapter;
    TextView noResultsView;
    GridView searchResultsGrid;
    /**
     * Kept current by onScroll so focusSelection can return the grid to the same row.
     */
    int gridFirstVisiblePosition = 0;
    int resultsOnPage = 20;
    int totalResults = 0;
    int lastPage = 0;
    int itemHeight;
    View rootView;
    int tabNumber;
    String searchFilter;

    /**
     * Keys the creating code must put in the arguments; onCreate reads both through getArguments()
     * with no null check.
     */
    public final static String bundleFilter = "searchFilter";
    public final static String bundleTabNumber = "tabNumber";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.itemHeight = getResources().getDimensionPixelOffset(R.dimen.channel_item_height);
        searchFilter = getArguments().getString(SearchResultsFragment.bundleFilter);
        // Bundle.getInt returns 0 when the key is absent, which makes the fragment tab 0, the tab
        // that treats empty search text as "not searched yet".
        tabNumber = getArguments().getInt(SearchResultsFragment.bundleTabNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	Log.d("MOOVI", "Debug1: SearchResultsFragment created view in onCreateView");
        // Inflate the layout resource that'll be returned
        this.rootView = inflater.inflate(R.layout.fragment_search_results, parent, false);
      

        // Both casts assume the host is a SearchActivity inside a Moovi application; any other
        // host throws ClassCastException here.
        this.mooviApp = ((Moovi) getActivity().getApplication());
        this.mContext = (SearchActivity) getActivity();
		this.volleyQueue = this.mooviApp.getVolleyQueue();		

        this.searchResultsGrid = (GridView) this.rootView.findViewById(R.id.search_results_grid);
        this.noResultsView = (TextView) this.rootView.findViewById(R.id.search_not_found_text);
        // Placeholder text shown before any search; loadSearchResultsList hides it as soon as it
        // actually runs for this tab.
        this.noResultsView.setText(R.string.search_not_called);

        this.initView();       


        // Return the completely assembled fragment layout
        return this.rootView;
    }

    /**
     * Returns at once if an adapter already exists, so repeated calls neither rebind the grid nor
     * send another request; onDestroyView nulls the adapter so a recreated view builds everything
     * again.
     */
    public void initView() {
        if(this.adapter != null) {
            return;
        }

        this.adapter = new SearchResultsArrayAdapter(this.mContext, this.resultsList);

        this.searchResultsGrid = (GridView) this.rootView.findViewById(R.id.search_results_grid);
        this.searchResultsGrid.setAdapter(this.adapter);



        // Shows the loading overlay when this tab's filter is the one the activity currently has
        // selected.
        if(
                this.mContext.currentSearchFilter != null &&
                this.searchFilter != null &&
                this.searchFilter.equals(this.mContext.currentSearchFilter.filter)
                ) {
            this.mContext.showSearchResultsOverlay();
        }

        // Column sizing is applied before the first load so rows are laid out at the right width.
        this.adjustGridView();
        this.loadSearchResultsList();

        // Every scroll-state change calls blurSearch on the activity, and onScroll records the
        // first visible row for focusSelection.
        this.searchResultsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mContext.blurSearch();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				gridFirstVisiblePosition = firstVisibleItem;
			}         
        	
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Dropping the adapter and results lets initView rebuild after the view is recreated; a
     * response arriving later still fills resultsList, but its UI step sees the null adapter and
     * leaves the views alone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MOOVI", "Debug1: SearchResultsFragment destroyed in onDestroyView");
        this.adapter = null;
        this.resultsList.clear();
        
    }

    public void reloadSearchResultsList() {
        this.loadSearchResultsList();
    }
    /**
     * Each call clears the current results and sends a new request, whose id replaces the older
     * ones in validRequests. Responses carry req_id back, and only ids still listed are applied.
     */
    public void loadSearchResultsList() {
        // A tab that is not the selected one returns before clearing anything, so its previous
        // results stay on screen.
        if(this.tabNumber != this.mContext.currentSearchFilterTabPosition) {
            //not your tab
            return;
        }
        // Post-increment takes the current counter and then advances it; with the counter at 5,
        // this request gets id 5, the counter becomes 6, and validRequests holds only 5, so a late
        // response carrying 4 is ignored.
        int reqId = this.mContext.globalReqCounter++;
        this.mContext.validRequests.clear();
        this.mContext.validRequests.add(reqId);

        // The grid is emptied and the overlay shown right away, before the response arrives.
        this.resultsList.clear();
        this.adapter.notifyDataSetChanged();
        this.mContext.showSearchResultsOverlay();
        this.noResultsView.setVisibility(View.GONE);


        String searchText = this.mContext.searchTextView.getText().toString();

        // Only tab 0 stops on empty text and shows the "not called" message; other tabs go on and
        // send a request with an empty search_text.
        if(this.tabNumber == 0 && searchText.equals("")) {
            this.noResultsView.setText(R.string.search_not_called);
            this.noResultsView.setVisibility(View.VISIBLE);
            this.mContext.hideSearchResultsOverlayWithDelay();
            return;
        }

        Map<String, String> requestParams = new HashMap<String,String>();
        try {
            // The text is URL-encoded here; if UTF-8 were reported unsupported, search_text would
            // simply be left out of the parameters.
            requestParams.put("search_text", URLEncoder.encode(searchText, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        requestParams.put("search_filter", this.searchFilter);
        requestParams.put("client_id", Moovi.mooviLogin);
        requestParams.put("authkey", this.mooviApp.getCurrentUser().authKey);

        // The response handler reads req_id back from the response and uses it to decide whether
        // the data is still current.
        requestParams.put("req_id", Integer.toString(reqId));

        // The extra full=1 parameter is sent only when showForbiddenContent is exactly 1.
        if(Moovi.showForbiddenContent == 1) {
            requestParams.put("full", "1");
        }


        MyJsonObjectRequest searchJsonRequest = new MyJsonObjectRequest(Request.Method.GET, Moovi.getSearchUrl("search", requestParams),
                null, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response with no req_id is dropped entirely, error or not.
                    if(response.has("req_id")) {
                        if(SearchResultsFragment.this.mContext.validRequests.indexOf(response.getInt("req_id")) == -1) {
                            Log.d("MOOVI", "Response " + response.getInt("req_id") + " ignored");
                            return;
                        }
                        Log.d("MOOVI", "Response: " + response.toString());
                        // error_description is checked before search_results, so a response
                        // carrying both is treated as an error; codes Moovi marks critical trigger
                        // reLogin, others are shown as a message.
                        if(response.has("error_description")) {
                            int error = response.getInt("error");                    	
                            if(Moovi.isErrorCritical(error)) {
                            	try {
                            		SearchResultsFragment.this.mooviApp.reLogin(mContext);                            		
                            	}
                            	catch(Exception e) {
                            		e.printStackTrace();
                            	}
                            }
                            else {
                               	SearchResultsFragment.this.mContext.showError(response.getString("error_description"));
                            }

                        }
                        else if(response.has("search_results")) {
                            SearchResultsFragment.this.totalResults = response.getInt("count");
                            JSONArray searchResults = response.getJSONArray("search_results");

                            // Items are appended to resultsList straight away; the list was
                            // cleared when the request was sent, so it holds only this response's
                            // results.
                            for (int i = 0; i < searchResults.length(); i++) {

                                SearchResult sResult = new SearchResult();
                                sResult.fillFromJson(searchResults.getJSONObject(i));

                                SearchResultsFragment.this.resultsList.add(sResult);
                            }

                            SearchResultsFragment.this.mContext.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // A null adapter means the fragment's view was destroyed; the
                                    // views are then left untouched. An empty results array swaps
                                    // in the "not found" text.
                                    if(adapter != null) {
                                        if(SearchResultsFragment.this.resultsList.size() == 0) {
                                            SearchResultsFragment.this.noResultsView.setText(R.string.search_not_found);
                                            SearchResultsFragment.this.noResultsView.setVisibility(View.VISIBLE);
                                        }
                                        adapter.notifyDataSetChanged();
                                        SearchResultsFragment.this.mContext.hideSearchResultsOverlayWithDelay();
                                    }
                                }

                            });
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // getResources() throws when the fragment is no longer attached to an activity;
                // the catch keeps that out of the Volley callback.
                try {
                    SearchResultsFragment.this.mContext.showError(getResources().getString(R.string.connection_error));
                }
                catch(Exception e) {

                }

            }


        });

        this.volleyQueue.add(searchJsonRequest);
    }

    /**
     * Restores the first visible row last reported by onScroll.
     */
    public void focusSelection() {
        this.searchResultsGrid.setSelection(this.gridFirstVisiblePosition);
    }

    /**
     * Implements IconFragment so a SearchResult loading its logo in the background can call
     * iconLoaded on this adapter when the image arrives.
     */
    private class SearchResultsArrayAdapter extends ArrayAdapter<SearchResult> implements IconFragment{
        public SearchResultsArrayAdapter(Context context, ArrayList<SearchResult> results) {
            super(context, R.layout.fragment_search_result_item, results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            // Check if an existing view is being reused, otherwise inflate the view

            View targetView;
            // Rows are inflated without a parent and recycled through convertView, so every field
            // set below must be reset for each position.
            if (convertView == null) {
                targetView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_search_result_item, null);
            }
            else
            {
                targetView = convertView;
            }

            // Recycled rows still hold the previous item's listeners; clearing them first stops a
            // click from acting on the wrong result while the row is rebound.
            targetView.findViewById(R.id.icon_button).setOnClickListener(null);
            targetView.findViewById(R.id.search_item_info).setOnClickListener(null);

            TextView tv_searchTitle = (TextView) targetView.findViewById(R.id.search_title);
            // This error text stays in place only when getItem returns null; every real item
            // overwrites it.
            tv_searchTitle.setText(R.string.error_getting_data);
            TextView tv_searchDetails = (TextView) targetView.findViewById(R.id.search_details);
            tv_searchDetails.setText("");
            TextView tv_searchDetails2 = (TextView) targetView.findViewById(R.id.search_details2);
            tv_searchDetails2.setText("");
            RoundRectCornerImageView searchLogo = (RoundRectCornerImageView) targetView.findViewById(R.id.search_logo);
            // Logo layout is reset to full width and standard height on every bind, because the
            // channel and vod branches below change size, margins and radius and a recycled row
            // would otherwise keep them.
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    SearchResultsFragment.this.getActivity().getResources().getDimensionPixelSize(R.dimen.channel_logo_height)
            );
            searchLogo.setLayoutParams(logoParams);
            searchLogo.setRadius(SearchResultsFragment.this.getActivity().getResources().getDimension(R.dimen.round_corner_radius));
            SearchResult sResult = this.getItem(position);


            if (sResult != null) {
                TextView searchTitle = (TextView) targetView.findViewById(R.id.search_title);
                TextView searchDetails = (TextView) targetView.findViewById(R.id.search_details);
                TextView searchDetails2 = (TextView) targetView.findViewById(R.id.search_details2);
                ImageView searchType = (ImageView) targetView.findViewById(R.id.search_type_image);

                if(sResult.type.equals("vod")) {
                    searchTitle.setText(sResult.name);
                    searchDetails.setText(sResult.description);
                    searchDetails2.setText("");
                    searchType.setImageResource(R.drawable.search_megogo);
                }
                else {
                    boolean isFuture = false;
                    // program_begin_time is in seconds; multiplying by 1000L does the arithmetic
                    // in long, since any value above about 2,147,483 seconds would overflow an int
                    // when scaled to milliseconds.
                    if(sResult.program_begin_time*1000L > (new Date().getTime())) {
                        isFuture = true;
                    }
                    Date beginTime = new Date(sResult.program_begin_time*1000L);

                    // Channel results show "on air" with day and time, and the current program
                    // name on the second line when there is one.
                    if(sResult.type.equals("channel")) {
                        searchTitle.setText(sResult.name);
                        
                        String prefix = SearchResultsFragment.this.mContext.getResources().getString(R.string.on_air);

                        searchDetails.setText(prefix + " "
                                +Moovi.getDay(beginTime)
                                +" "
                                +Moovi.getTime(beginTime));
                        searchDetails2.setText(sResult.program_name == null? "":sResult.program_name);
                    }
                    else {                       
                        // Remaining types show the program name as the title; only programs that
                        // have already started get the record_from prefix before day, time and
                        // channel name.
                        searchTitle.setText(sResult.program_name);

                        String prefix = "";
                        if(isFuture == false) {
                        	prefix = SearchResultsFragment.this.mContext.getResources().getString(R.string.record_from)+" ";
                        }
                        searchDetails.setText(prefix+Moovi.getDay(beginTime) +" "+Moovi.getTime(beginTime)
                                +" "+sResult.name);
                        searchDetails2.setText("");
                    }

                    if(sResult.type.equals("channel")){
                        searchType.setImageResource(R.drawable.search_channel);
                    }
                    else {
                        searchType.setImageResource(isFuture ? R.drawable.search_comingsoon : R.drawable.search_archive);
                    }
                    // The second detail line collapses when its text is empty, so non-channel rows
                    // take one line less.
                    searchDetails2.setVisibility(searchDetails2.getText().equals("")?View.GONE:View.VISIBLE);
                }


                targetView.setBackgroundResource(R.drawable.round_program_item);
                // The tag carries sResult.id, which throwToObject later splits on underscores to
                // find the type and numbers.
                targetView.findViewById(R.id.search_item_info).setTag(sResult.id);
                targetView.findViewById(R.id.search_item_info).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((ViewGroup) view.getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                        SearchResultsFragment.this.throwToObject(view.getTag().toString(), false);
                        resetClickSelection();
                    }
                });


                Button iconButton = (Button) targetView.findViewById(R.id.icon_button);
                iconButton.setTag(sResult.id);

                boolean iconShown = false;

                // A channel found in the user's channel list uses that channel's bitmap at fixed
                // logo size with padding and square corners, skipping any download.
                if(sResult.type.equals("channel")) {
                    Channel userChannel = SearchResultsFragment.this.mooviApp.getCurrentUser().getChannelById(sResult.channel_id);
                    if(userChannel != null) {
                        logoParams = new RelativeLayout.LayoutParams(
                                Math.round(SearchResultsFragment.this.getActivity().getResources().getDimension(R.dimen.channel_logo_width)),
                                Math.round(SearchResultsFragment.this.getActivity().getResources().getDimension(R.dimen.channel_logo_height))
                        );
                        int margin = Math.round(SearchResultsFragment.this.getActivity().getResources().getDimension(R.dimen.channel_item_padding));
                        logoParams.setMargins(margin, margin, margin, margin);

                        searchLogo.setLayoutParams(logoParams);

                        searchLogo.setRadius(0);

                        targetView.findViewById(R.id.search_logo).setVisibility(View.VISIBLE);
                        targetView.findViewById(R.id.search_logo_progressbar).setVisibility(View.GONE);

                        searchLogo.setImageBitmap(userChannel.icon);
                        iconShown = true;
                    }
                }

                // Otherwise a progress bar shows until getLogoAcync calls back iconLoaded, whose
                // redraw runs getView again with the small icon now downloaded.
                if(!iconShown) {
                    if(sResult.isSmallIconDownloaded() == false) {
                        targetView.findViewById(R.id.search_logo).setVisibility(View.GONE);
                        targetView.findViewById(R.id.search_logo_progressbar).setVisibility(View.VISIBLE);

                        sResult.getLogoAcync(this);
                    } else {
                        targetView.findViewById(R.id.search_logo).setVisibility(View.VISIBLE);
                        targetView.findViewById(R.id.search_logo_progressbar).setVisibility(View.GONE);
                        searchLogo.setImageBitmap(sResult.icon);
                        if(sResult.type.equals("vod")) {
                            int margin = Math.round(SearchResultsFragment.this.getActivity().getResources().getDimension(R.dimen.vod_poster_padding));
                            logoParams.setMargins(margin, margin, margin, margin);
                            searchLogo.setLayoutParams(logoParams);
                        }
                    }
                }



                iconButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((ViewGroup) view.getParent().getParent()).setBackgroundResource(R.drawable.round_program_item_selected);
                        SearchResultsFragment.this.throwToObject(view.getTag().toString(), false);
                        resetClickSelection();
                    }
                });
            }
            else {
                // A null item reports a search error to the activity instead of drawing a row.
                SearchResultsFragment.this.mContext.showError(getResources().getString(R.string.search_error_text));
            }


            // Return the completed view to render on screen
            return targetView;
        }
        
        /**
         * Any finished icon, large or small, redraws the whole list so the new bitmap replaces its
         * progress bar.
         */
        @Override
        public void iconLoaded(ObjectWithIcon object, boolean isLarge) {
            this.notifyDataSetChanged();
        }

        /**
         * Each click starts its own one-shot timer; after 500 ms a redraw is posted to the UI
         * thread to clear the selected background, and if the view has been destroyed the
         * resulting exception from the null adapter is swallowed.
         */
        private void resetClickSelection() {
            final Timer reloadTimer = new Timer();
            reloadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer's thread ends after this one task.
                    reloadTimer.cancel();
                    try {
                        SearchResultsFragment.this.mContext.runOnUiThread(new Runnable() {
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

    /**
     * Picks a fixed column width so that AUTO_FIT with NO_STRETCH gives 3 columns on wide
     * landscape, 2 on wide portrait or normal landscape, and 1 on normal portrait. Each formula
     * removes both screen paddings and one margin per gap between columns; for example, at 1920 px
     * wide with padding 20 and margin 10, wide landscape gives (1920 - 40 - 20) / 3 = 620.
     */
    public void adjustGridView() {
        this.searchResultsGrid.setNumColumns(GridView.AUTO_FIT);
        int margin = getResources().getDimensionPixelSize(R.dimen.default_list_margin);
        int screenPadding = this.getResources().getDimensionPixelSize(R.dimen.screen_padding);

        DisplayMetrics metrics = new DisplayMetrics();
        this.mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if(Moovi.useWideScreen)
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The division is integer division before Math.round, so any remainder is dropped,
                // not rounded.
                this.searchResultsGrid.setColumnWidth(Math.round((
                        (metrics.widthPixels - screenPadding*2 - margin*2) / 3
                )));
            }
            else {
                this.searchResultsGrid.setColumnWidth(Math.round((
                        metrics.widthPixels - screenPadding*2 - margin
                ) / 2));
            }
        }
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.searchResultsGrid.setColumnWidth(Math.round((
                        metrics.widthPixels - screenPadding*2 - margin
                ) / 2));
            }
            else {

                this.searchResultsGrid.setColumnWidth(Math.round(
                        metrics.widthPixels - screenPadding*2
                ));
            }
        }


        this.searchResultsGrid.setVerticalSpacing(margin);
        this.searchResultsGrid.setHorizontalSpacing(margin);
        this.searchResultsGrid.setStretchMode(GridView.NO_STRETCH);
    }

    /**
     * Expects ids shaped "type_number", or "archive_number_seconds" for archive items;
     * "channel_7", for example, calls throwToChannel(7, autoPlay).
     */
    public void throwToObject(String id, boolean autoPlay) {

        String[] parts = id.split("_");
        String type = parts[0];

        if(type != null && type.equals("channel")) {
            this.mContext.throwToChannel(Integer.parseInt(parts[1]), autoPlay);
        }
        else if(type != null && type.equals("vod")) {
            this.mContext.throwToFilm(Integer.parseInt(parts[1]), autoPlay);
        }
        else if(type != null && type.equals("archive")) {
            // The third part is a start time in seconds, scaled to milliseconds to compare with
            // the current time.
            long time = Long.parseLong(parts[2]);
            time *= 1000;
            // A program that has not started yet cannot be played back, so a dialog shows its
            // start day and time instead of opening timeshift.
            if(time > (new Date().getTime())) {
                try {
                    String future_prog_text = this.mContext.getResources().getString(R.string.future_program_text);
                    Date d = new Date(time);
                    // The {DATE} and {TIME} placeholders in the resource string are filled from
                    // the program's start time.
                    future_prog_text = future_prog_text.replace("{DATE}", Moovi.getDay(d));
                    future_prog_text = future_prog_text.replace("{TIME}", Moovi.getTime(d));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
                    builder.setTitle(this.mContext.getResources().getString(R.string.future_program_title))
                            .setMessage(future_prog_text)
                            .setIcon(R.mipmap.ic_launcher)
                            .setNegativeButton(R.string.close, null)
                            .setCancelable(true);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                this.mContext.throwToTimeshift(Integer.parseInt(parts[1]), time, autoPlay);
            }
        }
        else {
            // Ids with an unrecognized type are only logged, with no navigation.
            Log.d("MOOVI", "UNKNOWN Throw to ID = "+id+" with autoPlay="+autoPlay);
        }
    }
}
