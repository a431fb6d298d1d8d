/*
 * Shows the details of one film or episode and, for episodes, builds one season view per season
 * below them. The fragment reads a video id from its arguments in onCreate, then picks up the
 * application, host activity, shared Volley queue and season container in onCreateView;
 * fillFilmDetails needs all of these, so it may only be called after the view exists.
 * fillFilmDetails fills each text field or hides it when empty, starts or reuses icon loading with
 * iconLoaded as the callback, and for episodes either fetches the season list or refreshes the
 * season views already built. requestSeries and setupSeasons both work on the current user's
 * current video, which the activity also reads.
 */
package com.galvalor.tv.gp.mbl.tv.vod;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IconFragment so that a Film can call back into iconLoaded once a small or big icon
 * bitmap is ready.
 */
public class VideoDetailsFragment extends Fragment implements IconFragment
{
	int videoId;
	View rootView;
    /**
     * Filled by setupSeasons in the same order as the views in viewPager; fillFilmDetails calls
     * reloadAdapter on each entry, so the list must be kept in step with the container.
     */
    ArrayList<VideoSeasonFragment> videoSeasonFragments = new ArrayList<>();
    
    protected Moovi mooviApp;
    RequestQueue volleyQueue;
    VideoActivity mContext;
    VideoDetailsFragment that;

    // UI Components
    private LinearLayout viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupBundleProperties();
        that = this;
    }

    /**
     * With no arguments bundle, videoId keeps its default of 0.
     */
    public void setupBundleProperties()
    {
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoId = bundle.getInt("videoId");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		Log.d("MOOVI", "Debug1: VideoDetailsFragment created view in onCreateView");

        rootView = inflater.inflate(R.layout.fragment_video_details, container, false);
        
        // Both casts assume the host activity is a VideoActivity and the application is Moovi; any
        // other host throws ClassCastException.
        mooviApp = (Moovi) getActivity().getApplication();
        mContext = (VideoActivity) getActivity();
        viewPager = (LinearLayout) rootView.findViewById(R.id.serialsViewPager);
        volleyQueue = mooviApp.getVolleyQueue();

        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

		Log.d("MOOVI", "Debug1: VideoDetailsFragment destroyed in onDestroyView");
    }
    
    /**
     * Requires onCreateView to have run, since rootView, mooviApp and mContext are used
     * throughout. needRequestSeries decides, for episodes only, whether seasons are fetched over
     * the network or the existing season views are refreshed.
     */
    public void fillFilmDetails(Film film, boolean needRequestSeries)
    {
        film.selectedTrack = mooviApp.getFilmTrackFromCache(film.id);

        // Each optional field below is hidden when it equals the empty string; the checks call
        // equals on the field, so these fields must not be null.
        if (!film.serial_name.equals("")) {
            ((TextView)rootView.findViewById(R.id.serial_title)).setText(film.serial_name);
            rootView.findViewById(R.id.serial_title).setVisibility(View.VISIBLE);
		} else {
            rootView.findViewById(R.id.serial_title).setVisibility(View.GONE);
		}

        ((TextView)rootView.findViewById(R.id.title)).setText(film.title);

        String countryString = film.getCountryString();
        TextView countryView = ((TextView)rootView.findViewById(R.id.country));
        if (!countryString.equals(""))
        {
            // The string resource holds a {} placeholder that is replaced by the value, e.g. a
            // template "Country: {}" with "France" gives "Country: France".
            countryView.setText(mContext.getResources().getString(R.string.cinema_country).replace("{}", countryString));
            countryView.setVisibility(View.VISIBLE);
        }
        else
        {
            countryView.setVisibility(View.GONE);
        }

        if (!film.rating_kinopoisk.equals("")) {
            ((TextView)rootView.findViewById(R.id.kinopoisk_text)).setText(film.rating_kinopoisk);
            rootView.findViewById(R.id.kinopoisk_text).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.kinopoisk_icon).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.kinopoisk_text).setVisibility(View.GONE);
            rootView.findViewById(R.id.kinopoisk_icon).setVisibility(View.GONE);
        }

        if (!film.rating_imdb.equals("")) {
            ((TextView)rootView.findViewById(R.id.imdb_text)).setText(film.rating_imdb);
            rootView.findViewById(R.id.imdb_text).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.imdb_icon).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.imdb_text).setVisibility(View.GONE);
            rootView.findViewById(R.id.imdb_icon).setVisibility(View.GONE);
        }

        if (!film.age_rating.equals("")) {
            ((TextView)rootView.findViewById(R.id.age_rating)).setText(film.age_rating+"+");
            rootView.findViewById(R.id.age_rating).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.age_rating).setVisibility(View.GONE);
        }

        if (!film.year.equals(""))
        {
            ((TextView)rootView.findViewById(R.id.year)).setText(mContext.getResources().getString(R.string.cinema_year).replace("{}", film.year));
            rootView.findViewById(R.id.year).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.year).setVisibility(View.GONE);
        }

        String directorString = film.getDirectorString();
        TextView directorView = ((TextView)rootView.findViewById(R.id.director));

        if (!directorString.equals(""))
        {
            directorView.setText(mContext.getResources().getString(R.string.cinema_director).replace("{}", directorString));
            directorView.setVisibility(View.VISIBLE);
        }
        else
        {
            directorView.setVisibility(View.GONE);
        }

        String actorString = film.getActorString();
        TextView actorsView = ((TextView)rootView.findViewById(R.id.actors));
        if (!actorString.equals(""))
        {
            actorsView.setText(mContext.getResources().getString(R.string.cinema_actors).replace("{}", actorString));
            actorsView.setVisibility(View.VISIBLE);
        }
        else
        {
            actorsView.setVisibility(View.GONE);
        }

        ((JustifiedTextView)rootView.findViewById(R.id.serial_description)).setText(Html.fromHtml(film.description).toString());

        JustifiedTextView descriptionView = ((JustifiedTextView)rootView.findViewById(R.id.description));
        // Unlike the fields above, this one is hidden only when null, so an empty string still
        // shows the view. Episodes get an intro line from resources before the text.
        if (film.serie_description==null)
            descriptionView.setVisibility(View.GONE);
        else
        {
            descriptionView.setText(
            		(film.is_episode? mContext.getResources().getString(R.string.cinema_serie_intro)+"\n":"") +
                    Html.fromHtml(film.serie_description).toString()
            );
            descriptionView.setVisibility(View.VISIBLE);
        }


        // When the small icon is missing, the logo is swapped for a progress bar and a square load
        // sized to the logo container height is started; iconLoaded reverses the swap later. A
        // cached icon goes straight to iconLoaded.
        if (!film.isSmallIconDownloaded())
        {
            rootView.findViewById(R.id.film_logo).setVisibility(View.GONE);
            rootView.findViewById(R.id.film_logo_progressbar).setVisibility(View.VISIBLE);

    		int mIcoSize = rootView.getResources().getDimensionPixelSize(R.dimen.channel_logo_container_height);
            film.setIconSize(mIcoSize,mIcoSize);
            film.getLogoAcync(that);
        }
        else
        {
            iconLoaded(film, false);
        }
        // The big icon is drawn by the activity, either now or once the async load calls back with
        // bigIcon true.
        if (!film.isBigIconDownloaded())
        {
            film.getLogoBigAcync(that);
        }
        else
            mContext.setupBigIcon();



        ((TextView)mContext.findViewById(R.id.toolbar_name)).setText(film.title);
        ((TextView)mContext.findViewById(R.id.slider_programs_header_name)).setText(film.title);

        // Episodes load seasons of their parent video. Without a request, the activity is told
        // which episode is selected and each season view reloads its adapter to reflect that.
        if (film.is_episode)
        {
            if (needRequestSeries)
                requestSeries(film.episode_parent);
            else
            {
                mContext.setCurrentSerieSelection(film.id);
                for (VideoSeasonFragment fragment : videoSeasonFragments)
                    fragment.reloadAdapter();
            }
        }

        // Runs last so the activity refreshes after every field above has been set.
        mContext.reloadLandscapeCurrentProgram();
        mContext.setupTitle();
    }

	/**
	 * bigIcon true hands off to the activity; otherwise the logo is shown with rounded corners in
	 * place of the progress bar. The object is cast to Film, so only films may be passed here.
	 */
	@Override
	public void iconLoaded(ObjectWithIcon object, boolean bigIcon)
	{
        if (bigIcon)
        	mContext.setupBigIcon();
        else
        {
            RoundRectCornerImageView logoView = (RoundRectCornerImageView)rootView.findViewById(R.id.film_logo);

            rootView.findViewById(R.id.film_logo).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.film_logo_progressbar).setVisibility(View.GONE);
            rootView.findViewById(R.id.film_logo_container).setBackgroundResource(android.R.color.transparent);
            logoView.setRadius(mContext.getResources().getDimension(R.dimen.round_corner_radius));
            logoView.setImageBitmap(((Film)object).icon);
        }
	}
	
	/**
	 * seriesId is used only to build the request URL; the result is stored on the current user's
	 * current video rather than on a new object.
	 */
	public void requestSeries(int seriesId)
	{
        // When seasons are already loaded, the views are rebuilt from them and no request is sent.
        // This line assumes currentVideo is not null, unlike the response handler below.
        if (mooviApp.getCurrentUser().currentVideo.seasons.size()>0)
        {
            setupSeasons();
            return;
        }

        Map<String,String> params = new HashMap<>();
		// Every request carries the app's client id and the user's auth key as query parameters.
		params.put("client_id", Moovi.mooviLogin);
        params.put("authkey", mooviApp.getCurrentUser().authKey);

        MyJsonObjectRequest jsonObjReq = new MyJsonObjectRequest(Request.Method.GET,
        		Moovi.getCinemaUrl("video/"+seriesId, params), null,
        		new Response.Listener<JSONObject>() {

	        @Override
	        public void onResponse(JSONObject response)
	        {
	        	try
	        	{
		        	Log.d("MOOVI","Response: "+response.toString());


                    // The server may report failure inside a normal response through
                    // error_description; that text is shown and nothing is parsed.
                    if (response.has("error_description"))
                    {
                        mContext.showCinemaError(response.getString("error_description"));
                        return;
                    }
		        	Film film = mooviApp.getCurrentUser().currentVideo;
		        	if (film != null)
		        	{
		        		// Seasons are parsed from the nested video object into currentVideo, then
		        		// setupSeasons builds the views from it.
		        		film.fillSeriesFromJson(response.getJSONObject("video"));
		        		setupSeasons();
		        	}
	        	}
	        	catch (JSONException e)
	        	{
	        		// Parse failures are only printed; no message reaches the user.
	        		e.printStackTrace();
	        	}
	        }


        }, new Response.ErrorListener() {

	        @Override
	        public void onErrorResponse(VolleyError error)
	        {
	        	// getResources throws IllegalStateException when the fragment is no longer
	        	// attached, which can happen if it is detached before the network error arrives;
	        	// the catch drops that case silently.
	        	try
	        	{
            		mContext.showCinemaError(getResources().getString(R.string.megogo_error_text));
				}
            	catch (Exception e)
	        	{

	        	}
	        }
        });

        // The request runs asynchronously; Volley delivers responses on the main thread by
        // default, so the handlers can touch views.
        volleyQueue.add(jsonObjReq);
	}


	/**
	 * Clears both the container and the list first, so calling this again rebuilds the seasons
	 * instead of appending duplicates.
	 */
	public void setupSeasons()
	{
        viewPager.removeAllViews();
        videoSeasonFragments.clear();

		Film film = mooviApp.getCurrentUser().currentVideo;
		if (film != null)
		{
			for (int i=0; i<film.seasons.size(); i++)
			{
				Film.Season season = film.seasons.get(i);

                // Each season gets its own VideoSeasonFragment whose view is added directly to the
                // container, in the order of film.seasons.
                VideoSeasonFragment videoSeasonFragment = new VideoSeasonFragment(mContext, season.id, season.name);
                videoSeasonFragments.add(videoSeasonFragment);
                viewPager.addView(videoSeasonFragment.initView());
			}
		}
	}

	/**
	 * Assumes the root of fragment_video_details is a ScrollView; any other root type makes this
	 * cast throw.
	 */
	public void scrollTop()
	{
		((ScrollView)rootView).smoothScrollTo(0,0);
	}

}
