/*
 * Builds a horizontal strip of episode tiles for one season of the current video, as a plain
 * object whose initView inflates and returns the view. The id list from the current user's video
 * sets the item count, while each bind re-fetches that season's episode objects by position, so
 * both lists must match in order and length. Tiles load icons asynchronously and redraw the whole
 * list when one arrives. Tapping a tile loads that episode into the host activity's info drawer.
 */
package com.galvalor.tv.gp.mbl.tv.vod;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.RoundRectCornerImageView;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;
import com.galvalor.tv.gp.mbl.models.Film;

import java.util.ArrayList;

public class VideoSeasonFragment {
    VideoActivity mContext;
    View fragment;

    //Params:
    public static final String bundleSeasonId  = "seasonId";
    public static final String bundleSeasonName  = "seasonName";
    int seasonId;
    String seasonName;

    //Controls:
    RecyclerView seriesGrid;
    SeriesArrayAdapter mAdapter;

    //Data:
    ArrayList<Integer> serieIds;

    //Vars:
    int itemHeight;

    public VideoSeasonFragment(VideoActivity context, int seasonId, String seasonName)
    {
        mContext = context;
        this.seasonId = seasonId;
        this.seasonName = seasonName;
        itemHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.channel_item_height);
    }

    public View initView()
    {
        // Inflated with no parent, so the layout's root layout parameters are not applied here;
        // the caller attaches the returned view.
        fragment = LayoutInflater.from(mContext).inflate(R.layout.fragment_program_info_season, null, false);

        Moovi application = (Moovi)mContext.getApplication();
        // This one list drives both the adapter's item count and the initial scroll position
        // below.
        serieIds = application.getCurrentUser().currentVideo.getSerieIdsOfSeasonId(seasonId);

        //Controls:
        seriesGrid = (RecyclerView)fragment.findViewById(R.id.serialsGrid);
        mAdapter = new SeriesArrayAdapter(serieIds);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext.getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        seriesGrid.setLayoutManager(mLayoutManager);
        seriesGrid.setItemAnimator(new DefaultItemAnimator());

        seriesGrid.setAdapter(mAdapter);
        seriesGrid.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Every touch on the strip sets the activity flag, and nothing here clears it;
                // returning false leaves the touch to the RecyclerView so horizontal scrolling
                // still works.
                mContext.blockDrawerSwipe = true;
                return false;
            }
        });

        // Any name shorter than three characters hides the title, e.g. "S1" is hidden while "S01"
        // is shown; the empty-string check is already covered by the length test.
        if (seasonName.equals("") || seasonName.length() < 3)
            fragment.findViewById(R.id.seasonTitle).setVisibility(View.GONE);
        else
            ((TextView)fragment.findViewById(R.id.seasonTitle)).setText(seasonName);

        // indexOf gives -1 when the current video is not in this season, and position 0 is already
        // in view, so only a positive index scrolls.
        int selectedItemIndex = serieIds.indexOf(application.getCurrentUser().currentVideoId);
        if (selectedItemIndex > 0)
            seriesGrid.scrollToPosition(selectedItemIndex);


        return fragment;
    }

    public void reloadAdapter()
    {
        // Rebinding re-reads the episodes from the current video, so changes there show up after
        // this call.
        mAdapter.notifyDataSetChanged();
    }

    private class SeriesArrayAdapter extends RecyclerView.Adapter<SeriesArrayAdapter.MyViewHolder> implements IconFragment
    {
        private ArrayList<Integer> moviesList;
        /**
         * Shared by all binds and overwritten on each one; the click handler reads the id from the
         * button tag, not from this field.
         */
        Film.Season.Serie serie;

        SeriesArrayAdapter that;

        @Override
        public void iconLoaded(ObjectWithIcon iconObject, boolean isBigIcon) {
            // Any single icon arriving redraws every tile, which is how a tile swaps its spinner
            // for the image.
            notifyDataSetChanged();
        }
        /**
         * View holder class
         *
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public View convertView;

            MyViewHolder(View view) {
                super(view);
                convertView = view;
            }
        }

        public SeriesArrayAdapter(ArrayList<Integer> moviesList) {
            this.moviesList = moviesList;
            that = this;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_program_info_serie_item,parent,false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            View convertView = holder.convertView;

            // Clear the old listener and show the error text first, so a recycled tile whose
            // episode cannot be read is neither clickable nor showing stale data.
            convertView.findViewById(R.id.icon_button).setOnClickListener(null);

            ((TextView)convertView.findViewById(R.id.serie_title)).setText(R.string.error_getting_data);

            Moovi application = (Moovi)mContext.getApplication();
            if (application == null ||
                application.getCurrentUser() == null)
                return;

            // Any failure, such as a missing video or a position past the season's episode list,
            // leaves serie null and the tile keeps the error text.
            try {
                serie = application.getCurrentUser().currentVideo.getSeriesOfSeasonId(seasonId).get(position);
            }
            catch (Exception e)
            {
                serie = null;
            }

            if (serie != null)
            {
                ((TextView)convertView.findViewById(R.id.serie_title)).setText(serie.name);

                boolean isCurrentItem;
                // Zero means no episode has been picked in the activity, so the user's current
                // video decides which tile is highlighted; e.g. with currentSelectedSerie 0 and
                // currentVideoId 42, the tile with id 42 is highlighted.
                if (mContext.currentSelectedSerie == 0)
                    isCurrentItem = (serie.id == ((Moovi)mContext.getApplication()).getCurrentUser().currentVideoId);
                else
                    isCurrentItem = (serie.id == mContext.currentSelectedSerie);
                ViewGroup serieItemBk = (ViewGroup)convertView.findViewById(R.id.serie_item_container);
                serieItemBk.setBackgroundResource(isCurrentItem ? R.drawable.round_program_item_selected : R.drawable.round_program_item);

                RoundRectCornerImageView icon = (RoundRectCornerImageView)convertView.findViewById(R.id.serie_logo);
                Button iconButton = (Button) convertView.findViewById(R.id.icon_button);
                // The episode id rides on the button so the shared click handler can find it.
                iconButton.setTag(serie.id);

                if (!serie.isSmallIconDownloaded())
                {
                    icon.setVisibility(View.GONE);
                    convertView.findViewById(R.id.serie_logo_progressbar).setVisibility(View.VISIBLE);
                    // The adapter is the callback target; when iconLoaded fires, the rebind finds
                    // the icon downloaded and takes the else branch.
                    serie.getLogoAcync(that);
                }
                else {
                    icon.setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.serie_logo_progressbar).setVisibility(View.GONE);

                    icon.setRadius(mContext.getResources().getDimension(R.dimen.round_corner_radius));
                    icon.setImageBitmap(serie.icon);
                }

                iconButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds an Integer; it is turned to text and parsed back to an
                        // int.
                        int serieId = Integer.parseInt(v.getTag().toString());

                        // An open drawer only reloads with the new episode; a closed one loads
                        // with the other flag value and is then shown.
                        if (mContext.mVideoInfoDrawer.isOpened())
                            mContext.mVideoInfoDrawer.loadFilm(serieId,false);
                        else {
                            mContext.mVideoInfoDrawer.loadFilm(serieId, true);
                            mContext.mVideoInfoDrawer.show();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the id list, not from the season's episode list fetched during
            // binding.
            return moviesList.size();
        }
    }
}
