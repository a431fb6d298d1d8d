/*
 * Shows one category's channels as a grid whose cells are filled from the current user's channel
 * for each id. A cell shows the name, the current program and its start time, a line showing how
 * much of the program has elapsed, and the logo. Column width comes from screen width, orientation
 * and a wide-screen flag. While progressLineWidth is 0, each cell posts a task that runs after
 * layout, measures the timeline container and animates the line; once it is set, cells get their
 * width directly. Clicks pass the channel id to ChannelsActivity.throwToChannelEpg, and logo
 * callbacks ask the activity to redraw its visible tab.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;
import com.galvalor.tv.gp.mbl.models.Channel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChannelsFragment extends Fragment {

    /**
     * Argument keys that ChannelsActivity.setupViewPager fills; onCreate reads them back.
     */
    public static final String bundleChannelIds = "channelIds";
    public static final String bundleCategoryId = "categoryId";

    ArrayAdapter<Integer> adapter;
    Moovi mooviApp;
    View fragment;
    GridView channelsGrid;
    ArrayList<Integer> channelIds = new ArrayList<>();
    /**
     * Kept current by the scroll listener so that focusSelection can return the grid to the same
     * place after a reload.
     */
    int gridFirstVisiblePosition = 0;
    int itemHeight;
    int categoryId;
    /**
     * A value of 0 means the timeline container has not been measured. animateProgressBar stores
     * the measured width, and resetProgressLineWidth clears it.
     */
    public int progressLineWidth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here; a fragment created without them fails on this line.
        setChannelIds(getArguments().getIntegerArrayList(bundleChannelIds));
        categoryId = getArguments().getInt(bundleCategoryId, 0);
        itemHeight = getResources().getDimensionPixelOffset(R.dimen.channel_item_height);
    }

    public void setChannelIds(ArrayList<Integer> channelIds) {
        this.channelIds = channelIds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_channels, container, false);
        mooviApp = (Moovi) getActivity().getApplication();
        initView();
        return fragment;
    }

    public void initView() {
        adapter = new ChannelArrayAdapter(getActivity(), channelIds);
        channelsGrid = (GridView) fragment.findViewById(R.id.channelsGrid);
        channelsGrid.setAdapter(adapter);
        adjustGridView();

        channelsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                gridFirstVisiblePosition = firstVisibleItem;
            }
        });
    }

    public void adjustGridView() {
        // AUTO_FIT with NO_STRETCH fits as many fixed-width columns as the width allows. The
        // formulas below aim for 3 or 2 columns on wide screens and 2 or 1 on others.
        channelsGrid.setNumColumns(GridView.AUTO_FIT);
        int padding = getResources().getDimensionPixelSize(R.dimen.default_list_margin);
        int screenMargin = getResources().getDimensionPixelSize(R.dimen.screen_padding);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (Moovi.useWideScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Three columns plus two spacing gaps fill the width inside the screen margins.
                // For example, a width of 1920 with margin 16 and padding 8 gives (1920-32-16)/3 =
                // 624. The division is an integer one, so any remainder is dropped.
                channelsGrid.setColumnWidth(Math.round((dm.widthPixels - 2 * screenMargin - 2 * padding) / 3));
            } else {
                channelsGrid.setColumnWidth(Math.round((dm.widthPixels - 2 * screenMargin - padding) / 2));
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                channelsGrid.setColumnWidth(Math.round((dm.widthPixels - 2 * screenMargin - padding) / 2));
            } else {
                channelsGrid.setColumnWidth(dm.widthPixels - 2 * screenMargin );
            }

        }
        channelsGrid.setVerticalSpacing(padding);
        channelsGrid.setHorizontalSpacing(padding);
        channelsGrid.setStretchMode(GridView.NO_STRETCH);
    }

        /**
         * Restores the first visible position recorded by the scroll listener.
         */
        public void focusSelection() {
        channelsGrid.setSelection(gridFirstVisiblePosition);
    }

    public void resetProgressLineWidth() {
        progressLineWidth = 0;
    }

    /**
     * The target width is the container width times the elapsed share of the program, capped at 1.
     * For a program that began 600 s ago, lasts 1800 s and has a 300 px container, the ratio is
     * 0.333 and the target is 100 px. Without begin or end times, both start and target are 0.
     */
    public void animateProgressBar(Channel channel, View rootView) {
        progressLineWidth = rootView.findViewById(R.id.timeline_container).getWidth();
        int startValue = 0;

        float ratio = 0;
        if (channel.program_begin_time != null && channel.program_end_time != null) {
            // Elapsed milliseconds are cast to int and then divided by 1000 to give seconds.
            int curTime = (int) (System.currentTimeMillis() - channel.program_begin_time.getTime()) / 1000;
            ratio = (float) curTime / (float) channel.program_duration;
            if (ratio > 1) {
                ratio = 1;
            }
            int currentWidth = rootView.findViewById(R.id.timeline_line).getWidth();
            // A line already longer than the target, as after a program change, grows again from
            // 0; otherwise it grows from its current width.
            if (currentWidth > progressLineWidth * ratio) {
                startValue = 0;
            } else {
                startValue = currentWidth;
            }
        }

        ValueAnimator widthAnimation = ObjectAnimator.ofFloat(startValue, progressLineWidth * ratio);
        MyWidthAnimator widthAnimatorWrapper = new MyWidthAnimator();
        widthAnimatorWrapper.setAnimatedView(rootView);
        widthAnimation.addUpdateListener(widthAnimatorWrapper);
        widthAnimation.start();
    }

    private class ChannelArrayAdapter extends ArrayAdapter<Integer> implements IconFragment{

        /**
         * Holds whichever channel was bound last, so it is not reliable for a particular cell once
         * other cells bind.
         */
        Channel channel;
        public ChannelArrayAdapter(Context context, ArrayList<Integer> channelIds) {
            super(context, R.layout.fragment_channel_item, channelIds);
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.fragment_channel_item, null);
            }

            // Cells are recycled, so the listener and texts are reset to placeholders first. Any
            // early return below leaves the error texts and the logo spinner showing.
            view.setOnClickListener(null);
            TextView tv = (TextView) view.findViewById(R.id.channel_name);
            tv.setText(R.string.error_getting_data);
            tv = (TextView) view.findViewById(R.id.channel_program);
            tv.setText(R.string.error_getting_data);
            tv = (TextView) view.findViewById(R.id.channel_program_time);
            tv.setText("");
            view.findViewById(R.id.channel_logo).setVisibility(View.GONE);
            view.findViewById(R.id.channel_logo_progressbar).setVisibility(View.VISIBLE);

            if (mooviApp == null || mooviApp.getCurrentUser() == null) {
                mooviApp.reLogin(getActivity());
                return view;
            }
            channel = ((Moovi)getActivity().getApplication()).getCurrentUser().
                    getChannelById(getItem(position));
            // An id with no matching channel keeps the placeholder cell and has no click listener.
            if (channel == null) {
                return view;
            }
            TextView channelName = (TextView) view.findViewById(R.id.channel_name);
            channelName.setText(channel.name);
            channelName.measure(0, 0);

            view.setBackgroundResource(R.drawable.round_program_item);
            TextView programTime = (TextView) view.findViewById(R.id.channel_program_time);
            TextView programName = (TextView) view.findViewById(R.id.channel_program);
            // Without a program name, the EPG-not-found text is shown and the time is hidden.
            if (channel.program_name != null) {
                programTime.setVisibility(View.VISIBLE);
                programTime.setText(Moovi.getTime(channel.program_begin_time));
                programName.setText(channel.program_name);
            } else {
                programName.setText(getString(R.string.epg_not_found));
                programTime.setVisibility(View.GONE);
            }

            View timelineContainer = view.findViewById(R.id.timeline_container);
            timelineContainer.setVisibility(View.VISIBLE);

            int newWidth = 0;
            // Before layout the container width is unknown. Posting defers measurement until after
            // layout, and the first run sets progressLineWidth so that later cells take the direct
            // branch.
            if (progressLineWidth == 0) {
                MyPostHandler postHandler = new MyPostHandler();
                postHandler.setChannel(channel);
                postHandler.setView(view);
                timelineContainer.post(postHandler);
            } else {
                // Устанавливаем сразу без анимации
                View timelineLine = view.findViewById(R.id.timeline_line);
                ViewGroup.LayoutParams layoutParamsLine = timelineLine.getLayoutParams();
                float ratio = 0;
                if (channel.program_begin_time != null && channel.program_end_time != null) {
                    int curTime = (int) (System.currentTimeMillis() - channel.program_begin_time.getTime()) / 1000;
                    ratio = (float) curTime / (float) channel.program_duration;
                    // A ratio above 1 means the program has ended, so the current programs list is
                    // reloaded with this adapter passed in. The line is drawn full in the
                    // meantime.
                    if (ratio > 1) {
                        ratio = 1;
                        mooviApp.getCurrentUser().reloadCurrentProgramsList(getActivity(), this, false);
                    }
                    newWidth = Math.round(progressLineWidth * ratio);
                }
                layoutParamsLine.width = newWidth;
                timelineLine.setLayoutParams(layoutParamsLine);
            }

            // Если текст программы не влезает в окошко, убираем 2-ю строку с названием телешоу
            programTime.measure(0,0);
            programName.measure(0,0);
            int textPadding = getResources().getDimensionPixelSize(R.dimen.channel_text_padding);
            int timelineHeight = getResources().getDimensionPixelSize(R.dimen.channel_timeline_height);
            // Estimates the cell's text height with two lines of program name plus padding and
            // three timeline heights. If the total exceeds the item height, the program name is
            // cut to one line.
            int textHeight = channelName.getMeasuredHeight() + programName.getMeasuredHeight() * 2
                    + programTime.getMeasuredHeight() + textPadding * 2 + timelineHeight * 3;
            int viewHeight = getResources().getDimensionPixelSize(R.dimen.channel_item_height);
            int maxLines = (textHeight > viewHeight) ? 1 : 2;
            programName.setMaxLines(maxLines);

            // The tag carries this cell's channel id into the click handler, because the shared
            // channel field may point elsewhere by click time.
            view.setTag(channel.id);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setBackgroundResource(R.drawable.round_program_item_selected);
                    ((ChannelsActivity)getActivity()).
                            throwToChannelEpg(Integer.parseInt(v.getTag().toString()));
                    // The selected background is reverted after 500 ms. TimerTask runs off the UI
                    // thread, so the change is posted through the view, as the fragment may have
                    // left its activity by then. The timer's thread ends with its one task.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            v.post(new Runnable(){
                                public void run() {
                                    v.setBackgroundResource(R.drawable.round_program_item);
                                }
                            });
                        }
                    };
                    timer.schedule(task, 500);
                }
            });
            // A missing small icon is fetched asynchronously with this adapter as the callback,
            // and the spinner stays until a redraw finds the icon downloaded.
            if (!channel.isSmallIconDownloaded()){
                channel.getLogoAcync(this);
            } else {
                view.findViewById(R.id.channel_logo).setVisibility(View.VISIBLE);
                view.findViewById(R.id.channel_logo_progressbar).setVisibility(View.GONE);
                ImageView channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
                channelLogo.setImageBitmap(channel.icon);
            }
            return view;
        }

        // Сюда приходит callback о закачке иконки с каналом (или о прогрессе закачки) или ручной вызов
        @Override
        public void iconLoaded(ObjectWithIcon icon, boolean isBigIcon) {
            // Redraws only the activity's visible tab; getActivity is null once the fragment is
            // detached, and the redraw is then skipped.
            Log.d("MOOVI", "Redraw from iconLoaded of " + ((Channel)icon).name);
            if (getActivity() != null) {
                ((ChannelsActivity) getActivity()).reloadCurrentPage();
            }
        }
    }

    /**
     * Carries a cell and its channel to animateProgressBar once the posted task runs after layout.
     */
    private class MyPostHandler implements Runnable{
        View mView;
        Channel mChannel;

        public void setView(View v) {
            this.mView = v;
        }

        public void setChannel(Channel channel) {
            this.mChannel =channel;
        }
        @Override
        public void run() {
            animateProgressBar(mChannel, mView);
        }
    }


    /**
     * Applies each animated float, rounded, as the width of the timeline line in the stored cell.
     * Any exception during an update is printed rather than thrown.
     */
    private class MyWidthAnimator implements  ValueAnimator.AnimatorUpdateListener{
        View v;

        public void setAnimatedView(View view) {
            this.v = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            try {
                View timelineLine = v.findViewById(R.id.timeline_line);
                ViewGroup.LayoutParams layoutParamsLine = timelineLine.getLayoutParams();
                layoutParamsLine.width = Math.round((float) animation.getAnimatedValue());
                timelineLine.setLayoutParams(layoutParamsLine);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
