/*
 * Shows a grid of saved watch records, either the paused (timeshift) list or the favorites list,
 * which are held in static lists on the Moovi application class and picked by the fragment's
 * "watchFilter" argument. onCreateView reads that argument, finds the views and calls initView,
 * which copies the chosen list into a fresh adapter and sizes the grid columns. A touch listener
 * over the grid adds a pull-down gesture: dragging down while the grid shows its first row shifts
 * the grid down and fades in a reload icon, and a long enough drag asks the application to refill
 * the lists and then rebuilds the grid. The inner adapter binds each record to a card whose tap
 * areas start playback through the host activity, and whose delete button asks for confirmation,
 * removes the record through the application, collapses the card and rebuilds the list.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.components.RoundRectCornerImageView;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;
import com.galvalor.tv.gp.mbl.models.MycontentRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WatchResultsFragment extends Fragment {
    View rootView;
    MenuWatchActivity mContext;
    protected Moovi mooviApp;
    View noResultsView;
    GridView watchResultsGrid;
    /**
     * Only "paused" and "favorites" select a list in initView; any other non-null value gives an
     * empty grid.
     */
    String watchFilter;
    /**
     * Argument key under which the caller must put the filter string.
     */
    public static final String bundleFilter = "watchFilter";
    View reloadIcon;

    int itemHeight; //Init onCreate
    //Selection save
    int gridFirstVisiblePosition=0;
    /**
     * Replaced by every initView call and set to null in onDestroyView, which is why
     * resetClickSelection wraps its use of it in a try block.
     */
    ArrayAdapter<MycontentRecord> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemHeight = getResources().getDimensionPixelOffset(R.dimen.channel_item_height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MOOVI", "Debug1: WatchResultsFragment created view in onCreateView");
        // Arguments must be set and hold bundleFilter: getString returns null for a missing key,
        // and the equals calls in initView would then throw a NullPointerException.
        Bundle b = getArguments();
        watchFilter = b.getString(bundleFilter);
        rootView = inflater.inflate(R.layout.fragment_watch_results, container, false);
        // Both casts throw ClassCastException unless the host activity is a MenuWatchActivity and
        // its application is Moovi.
        mooviApp = (Moovi)getActivity().getApplication();
        mContext=(MenuWatchActivity) getActivity();

        watchResultsGrid = (GridView) rootView.findViewById(R.id.watch_results_grid);
        noResultsView = rootView.findViewById(R.id.empty_list_container);
        reloadIcon = rootView.findViewById(R.id.reload_icon);
        // initView and initReloadHandler use the views found just above, so they must run after
        // those lookups.
        initView();
        initReloadHandler();
        return rootView;
    }

    /**
     * Runs on first view creation, after a successful pull-to-refresh, and at the end of each
     * delete animation, so the grid always shows a fresh copy of the static list at that moment.
     */
    public void initView()
    {
        if (adapter!=null)
        {
            // Empties the old adapter's own list before a new adapter replaces it on the grid.
            adapter.clear();
        }
        ArrayList<MycontentRecord> al = new ArrayList<MycontentRecord>();
        // The ArrayList copy constructor takes a snapshot, so later changes to the static list do
        // not reach the grid until initView runs again.
        if (watchFilter.equals("paused"))
        {
            al = new ArrayList<MycontentRecord>(Moovi.timeshiftRecords);
        }
        else if (watchFilter.equals("favorites")) {
            al = new ArrayList<MycontentRecord>(Moovi.favoritesRecords);
        }

        // The empty-state view shows exactly when the chosen list has no records, for example with
        // an unknown filter.
        noResultsView.setVisibility(al.size() == 0 ? View.VISIBLE : View.GONE);
        
        adapter = new WatchResultsArrayAdapter(mContext, al);
        watchResultsGrid = (GridView) rootView.findViewById(R.id.watch_results_grid);
        watchResultsGrid.setAdapter(adapter);

        // Column widths are recomputed on each rebuild, so they follow the current orientation.
        adjustGridView();

        // Only onScroll does work: it records the first visible item so the touch listener can
        // tell whether the grid sits at its top.
        watchResultsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    gridFirstVisiblePosition = firstVisibleItem;
                }
        });

    }

    /**
     * Builds the pull-to-refresh gesture on an overlay view that sees every touch before the grid.
     */
    private void initReloadHandler()
    {
        rootView.findViewById(R.id.touchable_view).setOnTouchListener(new View.OnTouchListener() {

            // Compared with the damped drag deltaY, so the finger must move more than 800 pixels
            // (4 times 200) to trigger a reload.
            static final int MIN_DISTANCE = 200;
            // y1 is the Y where the gesture began and y2 the latest Y during a move.
            private float y1 = 0, y2 = 0;
            // Set by cancelTouch so a later UP or CANCEL in the same gesture does not reset twice;
            // cleared on each DOWN.
            boolean canceled = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event is first handed to the grid so it keeps scrolling and receiving
                // taps, even though this listener returns true and consumes the event.
                watchResultsGrid.dispatchTouchEvent(event);

                // для того что бы перехватывать исключительно события панели, и не реагировать на скролинг грида.
                if (gridFirstVisiblePosition>0) {
                    // Once the grid is scrolled past its first item, the event has already reached
                    // the grid and the pull logic is skipped.
                    return true;
                }
                switch (event.getAction()) {
                    // A new gesture starts: remember the start Y and allow one reset.
                    case MotionEvent.ACTION_DOWN: {
                        y1 = event.getY();
                        canceled = false;
                        break;
                    }
                    // No break here, so UP falls through into the CANCEL case and both end the
                    // drag the same way.
                    case MotionEvent.ACTION_UP: {
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // Snaps the grid back unless a reload already did so during this gesture.
                        if (!canceled) {
                            cancelTouch();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        y2 = event.getY();
                        // Dividing by 4 damps the pull: a 400 px finger move gives deltaY 100, a
                        // grid top margin of 100 px and icon alpha 100/200 = 0.5.
                        float deltaY = (y2 - y1)/4;
                        // Upward drags change nothing, which leaves any current margin in place.
                        if (deltaY<0) {
                            break;
                        }
                        setGridMargin(Math.round(deltaY));
                        reloadIcon.setAlpha(deltaY/MIN_DISTANCE);

                        // Above 200 the app is asked to refill its lists; on success initView
                        // rebuilds the grid, on failure a connection-error toast is shown; the
                        // last argument tells it whether the favorites list is being viewed.
                        if (deltaY > MIN_DISTANCE)
                        {
                            mooviApp.fillMyContentList(new Runnable() {
                                @Override
                                public void run() {
                                    initView();
                                }
                            },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_LONG).show();
                                        }
                                    },
                                    watchFilter.equals("favorites")
                            );
                            // Resetting right away sets y1 very high, so later MOVE events in the
                            // same gesture give a negative delta and cannot start a second reload.
                            cancelTouch();
                        }
                        break;
                    }
                }
                return true;
            }


            // Replaces the grid's layout params with new MATCH_PARENT params whose only setting is
            // the top margin, so any other layout settings on the grid are dropped.
            private void setGridMargin(int y)
            {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, y, 0, 0);
                watchResultsGrid.setLayoutParams(lp);
            }

            private void cancelTouch()
            {
                // With y1 at 1,000,000,000, y2 - y1 is negative for any real touch, so the rest of
                // this gesture is ignored until the next DOWN.
                y1=1000000000;
                reloadIcon.setAlpha(0f);
                canceled =true;
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) watchResultsGrid.getLayoutParams();
                // Only a displaced grid is animated: the top margin slides from its current value
                // back to 0 over 300 ms.
                if (mlp.topMargin > 0) {
                    ValueAnimator anim = ValueAnimator.ofInt(mlp.topMargin, 0);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int y = Math.round((Integer) valueAnimator.getAnimatedValue());
                            setGridMargin(y);
                        }
                    });
                    anim.setDuration(300);
                    anim.start();
                }
            }

        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("MOOVI", "Debug1: WatchResultsFragment destroyed in onDestroyView");
        adapter = null;
    }

    public void focusSelection()
    {
        // Scrolls the grid back to the first visible position last reported by the scroll
        // listener.
        watchResultsGrid.setSelection(gridFirstVisiblePosition);
    }

    /**
     * Sets a fixed column width from the screen width and lets AUTO_FIT choose how many columns
     * fit; wide-screen mode gives 3 columns in landscape and 2 in portrait, otherwise 2 and 1.
     */
    public void adjustGridView() {

        watchResultsGrid.setNumColumns(GridView.AUTO_FIT);
        int defaultMargin = getResources().getDimensionPixelSize(R.dimen.default_list_margin);
        int screenPadding = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        DisplayMetrics metrics = new DisplayMetrics();
        // Width comes from the whole default display, not from the fragment's container.
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (Moovi.useWideScreen)
        {
            if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                // Three columns share two horizontal gaps of defaultMargin: with width 1920,
                // screenPadding 32 and defaultMargin 16 this gives (1920 - 64 - 32) / 3 = 608;
                // integer division truncates before Math.round sees the value.
                watchResultsGrid.setColumnWidth(Math.round((metrics.widthPixels - screenPadding * 2 - defaultMargin * 2) / 3));
            }
            else {
                // Two columns share one gap, e.g. (1080 - 64 - 16) / 2 = 500 with the same
                // dimensions.
                watchResultsGrid.setColumnWidth(Math.round((metrics.widthPixels - screenPadding * 2 - defaultMargin) / 2));
            }
        }
        else
        {
            if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                watchResultsGrid.setColumnWidth(Math.round((metrics.widthPixels - screenPadding * 2 - defaultMargin) / 2));
            }
            else {
                // One column takes the full width minus padding on both sides.
                watchResultsGrid.setColumnWidth(Math.round((metrics.widthPixels - screenPadding * 2)));
            }
        }

        watchResultsGrid.setVerticalSpacing(defaultMargin);
        watchResultsGrid.setHorizontalSpacing(defaultMargin);
        // NO_STRETCH keeps columns at the width computed above instead of spreading leftover space
        // into them.
        watchResultsGrid.setStretchMode(GridView.NO_STRETCH);
    }

    /**
     * Implementing IconFragment lets a record call iconLoaded on this adapter when its logo
     * finishes loading.
     */
    private class WatchResultsArrayAdapter extends ArrayAdapter<MycontentRecord> implements IconFragment {

        /**
         * The list passed in becomes the adapter's backing data, and clear() in initView empties
         * it.
         */
        public WatchResultsArrayAdapter(Context context, ArrayList<MycontentRecord> objects){
        super(context, R.layout.fragment_watch_item, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled cards are reused, so every field and listener set below must first be reset to
        // a default.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.fragment_watch_item, null);
        }

        // Clears listeners left over from the record this recycled card showed before.
        v.findViewById(R.id.icon_button).setOnClickListener(null);
        v.findViewById(R.id.watch_item_info).setOnClickListener(null);

        TextView tt = (TextView) v.findViewById(R.id.watch_title);
        // The title shows an error text until a record is bound; if getItem returns null the card
        // keeps it.
        tt.setText(R.string.error_getting_data);
        tt = (TextView) v.findViewById(R.id.watch_details);
        tt.setText("");
        tt = (TextView) v.findViewById(R.id.watch_details2);
        tt.setText("");
        RoundRectCornerImageView view = (RoundRectCornerImageView) v.findViewById(R.id.watch_logo);
        // Restores full-width logo params, since the channel-logo branch below gives the same view
        // a fixed size and margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.channel_logo_height));
        view.setLayoutParams(lp);
        view.setRadius(mContext.getResources().getDimension(R.dimen.round_corner_radius));

        MycontentRecord rec = getItem(position);
        final Button btIcon = (Button)v.findViewById(R.id.icon_button);
        ImageButton btRemove = (ImageButton)v.findViewById(R.id.delete_watched_item_button);
        ViewGroup infoPane = (ViewGroup) v.findViewById(R.id.watch_item_info);

        if (rec!=null) {
            // VOD records store film id and play time as view tags, so each click listener reads
            // the values of the record the card shows at click time.
            if (rec.isVod) {
                tt = (TextView) v.findViewById(R.id.watch_title);
                tt.setText(rec.name);
                tt = (TextView) v.findViewById(R.id.watch_details);
                tt.setText(rec.description);
                tt = (TextView) v.findViewById(R.id.watch_details2);
                tt.setText("");
                ImageView iv = (ImageView) v.findViewById(R.id.watch_type_image);
                iv.setImageResource(R.drawable.search_megogo);

                infoPane.setTag(R.string.watch_key_film_id, rec.filmId);
                infoPane.setTag(R.string.watch_key_film_timeshift, rec.playTime);
                infoPane.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tags are read back through toString and parsed, so they must hold
                        // numeric values.
                        int id = Integer.parseInt(v.getTag(R.string.watch_key_film_id).toString());
                        int timeshift = Integer.parseInt(v.getTag(R.string.watch_key_film_timeshift).toString());
                        // The info pane's parent is the card, so the card is highlighted before
                        // the activity plays the film.
                        ViewGroup parent = (ViewGroup) v.getParent();
                        parent.setBackgroundResource(R.drawable.round_program_item_selected);
                        mContext.throwToFilm(id, timeshift, false);
                        // The highlight is cleared 500 ms later, when a data refresh rebinds the
                        // card and resets its background.
                        resetClickSelection();
                    }
                });

                btIcon.setTag(R.string.watch_key_film_id, rec.filmId);
                btIcon.setTag(R.string.watch_key_film_timeshift, rec.playTime);
                btIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = Integer.parseInt(v.getTag(R.string.watch_key_film_id).toString());
                        int timeshift = Integer.parseInt(v.getTag(R.string.watch_key_film_timeshift).toString());
                        // The icon button is one level deeper than the info pane, so the card is
                        // its grandparent.
                        ViewGroup parent = (ViewGroup) v.getParent().getParent();
                        parent.setBackgroundResource(R.drawable.round_program_item_selected);
                        mContext.throwToFilm(id, timeshift, false);
                        resetClickSelection();
                    }
                });

                btRemove.setTag(R.string.watch_key_film_id, rec.filmId);
                btRemove.setTag(R.string.watch_key_is_favorite, rec.isFavorite);
                btRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final int id = Integer.parseInt(v.getTag(R.string.watch_key_film_id).toString());
                        // The card view that collapses once deletion is confirmed.
                        final View me = (View) v.getParent().getParent();
                        final boolean isFavorite = Boolean.parseBoolean(v.getTag(R.string.watch_key_is_favorite).toString());

                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle(mContext.getResources().getString(R.string.watch_delete_confirm))
                                .setMessage(mContext.getResources().getString(R.string.watch_delete_confirm_text))
                                .setIcon(R.mipmap.ic_launcher)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // Removal goes through the application first; the collapse
                                        // animation then ends in initView, which rebuilds the
                                        // grid.
                                        mooviApp.removeMyContentFilmRecord(mContext, id, isFavorite);
                                        animateDelete(me);
                                    }
                                });
                        alert.create().show();
                    }
                });
            }
            else
            {
                tt = (TextView) v.findViewById(R.id.watch_title);
                // Non-VOD records are read through their channel, so rec.channel must not be null
                // on this path.
                tt.setText(rec.channel.name);
                String details1;
                String date;
                int timeshift;
                // A live channel entry shows start time and name and plays with start "0" and
                // timeshift 0.
                if (rec.isChannel)
                {
                    details1 = Moovi.getTime(rec.timeStart)+" "+rec.name;
                    date= "0";
                    timeshift=0;
                    ImageView iv = (ImageView) v.findViewById(R.id.watch_type_image);
                    iv.setImageResource(R.drawable.search_channel);
                }
                else {
                    // Favorite archive items put day, time and name on one line; others show the
                    // record-from label with the date and put the name on a second line.
                    if (rec.isFavorite) {
                        details1 = Moovi.getDay(rec.timeStart) + " " + Moovi.getTime(rec.timeStart) + " " + rec.name;
                        tt = (TextView) v.findViewById(R.id.watch_details2);
                        tt.setText("");
                    }
                    else
                    {
                        details1 = mContext.getResources().getString(R.string.record_from)
                                + " " + Moovi.getDay(rec.timeStart) + " " + Moovi.getTime(rec.timeStart);
                        tt = (TextView) v.findViewById(R.id.watch_details2);
                        tt.setText(rec.name);
                    }
                    date = Long.toString(rec.timeStart.getTime());
                    // A playTime of 0 falls back to the start time in seconds: a timeStart of
                    // 3,600,000 ms gives a timeshift of 3600.
                    timeshift = rec.playTime==0 ? (int)(rec.timeStart.getTime()/1000) :  rec.playTime;
                    ImageView iv = (ImageView) v.findViewById(R.id.watch_type_image);
                    iv.setImageResource(R.drawable.search_archive);
                }
                tt = (TextView) v.findViewById(R.id.watch_details);
                tt.setText(details1);

                // Channel id, start millis as text and timeshift are kept as tags for the click
                // and delete handlers; a live channel's "0" parses to 0L.
                infoPane.setTag(R.string.watch_key_channel, rec.channel.id);
                infoPane.setTag(R.string.watch_key_timestart, date);
                infoPane.setTag(R.string.watch_key_timeshift, timeshift);

                infoPane.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int channelId = Integer.parseInt(v.getTag(R.string.watch_key_channel).toString());
                        long timeStart = Long.parseLong(v.getTag(R.string.watch_key_timestart).toString());
                        int timeshift = Integer.parseInt(v.getTag(R.string.watch_key_timeshift).toString());
                        ViewGroup parent = (ViewGroup) v.getParent();
                        parent.setBackgroundResource(R.drawable.round_program_item_selected);
                        mContext.throwToTimeshift(channelId, timeStart, timeshift, false);
                        resetClickSelection();
                    }
                });

                btIcon.setTag(R.string.watch_key_channel, rec.channel.id);
                btIcon.setTag(R.string.watch_key_timestart, date);
                btIcon.setTag(R.string.watch_key_timeshift, timeshift);
                btIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int channelId = Integer.parseInt(v.getTag(R.string.watch_key_channel).toString());
                        long timeStart = Long.parseLong(v.getTag(R.string.watch_key_timestart).toString());
                        int timeshift = Integer.parseInt(v.getTag(R.string.watch_key_timeshift).toString());
                        ViewGroup parent = (ViewGroup) v.getParent().getParent();
                        parent.setBackgroundResource(R.drawable.round_program_item_selected);
                        mContext.throwToTimeshift(channelId, timeStart, timeshift, false);
                        resetClickSelection();
                    }
                });

                btRemove.setTag(R.string.watch_key_channel, rec.channel.id);
                btRemove.setTag(R.string.watch_key_timestart, date);
                btRemove.setTag(R.string.watch_key_is_favorite, rec.isFavorite);
                btRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final int channelId = Integer.parseInt(v.getTag(R.string.watch_key_channel).toString());
                        final long timeStart = Long.parseLong(v.getTag(R.string.watch_key_timestart).toString());
                        final View me = (View) v.getParent().getParent();
                        final boolean isFavorite = Boolean.parseBoolean(v.getTag(R.string.watch_key_is_favorite).toString());

                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle(mContext.getResources().getString(R.string.watch_delete_confirm))
                                .setMessage(mContext.getResources().getString(R.string.watch_delete_confirm_text))
                                .setIcon(R.mipmap.ic_launcher)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // The record is identified by channel and start time,
                                        // rebuilt as a Date from the stored millis.
                                        mooviApp.removeMyContentTvRecord(mContext, channelId, new Date(timeStart), isFavorite);
                                        animateDelete(me);
                                    }
                                });
                        alert.create().show();
                    }
                });
            }

            //Скрываем, если строка пустая.
            tt=(TextView) v.findViewById(R.id.watch_details2);
            tt.setVisibility(tt.getText().length() == 0 ? View.GONE : View.VISIBLE);

            boolean logoLoaded =false;

            // Resetting the background here is what removes the click highlight when
            // resetClickSelection triggers a rebind.
            v.setBackgroundResource(R.drawable.round_program_item);

            // Non-VOD records with an icon use a fixed channel-logo size with padding and square
            // corners, and show the channel's bitmap.
            if (!rec.isVod && rec.icon!=null)
            {
                lp = new RelativeLayout.LayoutParams(Math.round(mContext.getResources().getDimension(R.dimen.channel_logo_width)), Math.round(mContext.getResources().getDimension(R.dimen.channel_logo_height)));
                int margin = Math.round(mContext.getResources().getDimension(R.dimen.channel_item_padding));
                lp.setMargins(margin, margin, margin, margin);
                view.setLayoutParams(lp);
                view.setRadius(0);
                v.findViewById(R.id.watch_logo).setVisibility(View.VISIBLE);
                v.findViewById(R.id.watch_logo_progressbar).setVisibility(View.GONE);
                view.setImageBitmap(rec.channel.icon);
                logoLoaded = true;
            }

            // Otherwise, a missing small icon shows a progress bar and starts an async load with
            // this adapter as callback; iconLoaded then rebinds, and this path reaches the else
            // branch.
            if (!logoLoaded)
            {
                if (!rec.isSmallIconDownloaded())
                {
                    v.findViewById(R.id.watch_logo).setVisibility(View.GONE);
                    v.findViewById(R.id.watch_logo_progressbar).setVisibility(View.VISIBLE);
                    rec.getLogoAcync(this);
                }
                else
                {
                    v.findViewById(R.id.watch_logo).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.watch_logo_progressbar).setVisibility(View.GONE);
                    view.setImageBitmap(rec.icon);

                    if (rec.isVod){
                        int margin = Math.round(getActivity().getResources().getDimension(R.dimen.vod_poster_padding));
                        // VOD posters get padding added to the full-width params set earlier in
                        // this call.
                        lp.setMargins(margin, margin, margin, margin);
                        view.setLayoutParams(lp);
                    }
                }
            }

        }
        return v;
    }

    @Override
    public void iconLoaded(ObjectWithIcon source, boolean isBigIcon) {
        // Source and size flag are not used; the whole grid is rebound so the card whose logo
        // arrived shows it.
        notifyDataSetChanged();
    }

    private void resetClickSelection()
    {
        // A Timer runs its task on its own background thread, so the refresh must be posted back
        // to the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends after this one task.
                timer.cancel();
                try {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the view was destroyed in the meantime the adapter is null; the
                            // exception is caught and ignored.
                            try {
                                WatchResultsFragment.this.adapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                }
            }
        }, 500);
    }

    private void animateDelete(final View toDeleteView)
    {
        // Animates the card's height from its measured height to 0 over 300 ms by rewriting its
        // layout params each frame.
        ValueAnimator anim = ValueAnimator.ofInt(toDeleteView.getMeasuredHeight(), 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = toDeleteView.getLayoutParams();
                layoutParams.height = val;
                toDeleteView.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                    // After the collapse the grid is rebuilt from the static list, so the removed
                    // record is no longer shown.
                    initView();
            }
        });
        anim.setDuration(300);
        anim.start();
    }

}
}
