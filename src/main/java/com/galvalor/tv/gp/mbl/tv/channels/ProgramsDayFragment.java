/*
 * Shows one channel's programmes for one calendar day in a ListView. onCreate turns the programDay
 * argument into a window from local midnight up to the next midnight. The adapter fills that
 * window from TvActivity's caches through loadDayPrograms. While nothing is loaded, updateState
 * keeps posting cachePoll, which calls notifyDataSetChanged, which loads again. The same
 * notifyDataSetChanged scrolls to the current programme while scrollToCurrent is pending. One
 * DaySwitchTouchListener watches the list and each row's clickable views and turns long drags past
 * either end into day changes through ProgramsFragment.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * One page of the EPG: the programmes of one channel on one day, taken from TvActivity's
 * programmes cache (program/listall) and kept per day in TvActivity.dayProgramsCache. The
 * programme being watched is highlighted. A tap on a row opens the programme info drawer, its play
 * icon plays the programme (live, or from the archive); dragging past the end or the start of the
 * list switches to the next or previous day.
 */
public class ProgramsDayFragment extends Fragment {

    /**
     * How often, and how many times, to look again while TvActivity is still loading the cache.
     */
    private static final int CACHE_POLL_INTERVAL = 500;
    /**
     * Twenty polls at 500 ms give about ten seconds before the reload button appears.
     */
    private static final int CACHE_POLL_LIMIT = 20;

    /**
     * Null from onDestroyView until the next onCreateView; setCurrentProgram and the scroll step
     * check for that.
     */
    ProgramsArrayAdapter adapter;
    ListView programsList;

    private int channelId;
    private long programDay;
    private long dayStart;
    private long dayEnd;
    private TvActivity tvActivity;
    private Moovi mooviApp;

    private View loadingView;
    private View errorContainer;
    private View reloadButton;
    /**
     * Set by setCurrentProgram and by a new view until the current programme could be scrolled
     * to.
     */
    private boolean scrollToCurrent = false;
    /**
     * Counts polls for the current view only; onCreateView sets it back to 0, so a recreated view
     * gets the full wait again.
     */
    private int cachePolls = 0;
    private final DaySwitchTouchListener daySwitch = new DaySwitchTouchListener();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only triggers a refresh: notifyDataSetChanged loads again and updateState decides whether to
     * post this once more, so polling continues until the data arrives or the limit is reached.
     */
    private final Runnable cachePoll = new Runnable() {
        @Override
        public void run() {
            cachePolls++;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, channelId and programDay stay 0, and the page covers the local day
        // that contains time 0.
        if (getArguments() != null) {
            channelId = getArguments().getInt(TvActivity.bundleChannelId);
            programDay = getArguments().getLong(TvActivity.bundleProgramDay);
        }
        // Example: a programDay at 15:30 gives dayStart at 00:00 that day and dayEnd at 00:00 the
        // next day. Adding one calendar day instead of 24 hours keeps the end correct on 23- and
        // 25-hour days.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(programDay);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dayStart = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        dayEnd = calendar.getTimeInMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_day, container, false);
        // The fragment must be hosted by TvActivity; the cast fails with any other host.
        tvActivity = (TvActivity) getActivity();
        mooviApp = (Moovi) tvActivity.getApplication();

        programsList = (ListView) view.findViewById(R.id.programsList);
        loadingView = view.findViewById(R.id.loading_progressbar);
        errorContainer = view.findViewById(R.id.error_container);
        reloadButton = view.findViewById(R.id.reload_button);

        View header = inflater.inflate(R.layout.fragment_program_item_date, programsList, false);
        ((TextView) header.findViewById(R.id.program_time)).setText(getDayTitle());
        // The header cannot be selected and shifts every list position by getHeaderViewsCount,
        // which selectCurrentProgram adds back.
        programsList.addHeaderView(header, null, false);

        cachePolls = 0;
        // The adapter's constructor already loads and calls updateState, so the state views must
        // be found before this line.
        adapter = new ProgramsArrayAdapter();
        programsList.setAdapter(adapter);
        programsList.setOnTouchListener(daySwitch);
        // a page opens at the programme being watched when it is on this day
        scrollToCurrent = true;
        // When the current programme is not on this day or not loaded yet, scrollToCurrent stays
        // true and the next notifyDataSetChanged tries again.
        selectCurrentProgram();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending poll so it never touches a destroyed view; with the adapter null,
        // setCurrentProgram only records the request until the next view exists.
        handler.removeCallbacks(cachePoll);
        adapter = null;
        programsList = null;
        super.onDestroyView();
    }

    /**
     * Highlights the user's current programme and scrolls to it; before the view or the
     * programmes exist, this is remembered and done once they do.
     */
    public void setCurrentProgram() {
        scrollToCurrent = true;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void selectCurrentProgram() {
        // Converts an adapter index to a list position: index 5 with one header gives
        // setSelection(6).
        int index = adapter.getCurrentProgramIndex();
        if (index >= 0) {
            programsList.setSelection(index + programsList.getHeaderViewsCount());
            scrollToCurrent = false;
        }
    }

    /**
     * The programmes starting on this page's day, or null while the channel's programmes are not
     * loaded yet.
     */
    private ArrayList<Program> loadDayPrograms() {
        // Keyed by channel and day, so pages of other channels or days never share an entry:
        // channel 12 uses "12_" followed by the API day string.
        String dayKey = channelId + "_" + Moovi.getApiDay(new Date(dayStart));
        ArrayList<Program> dayPrograms = tvActivity.dayProgramsCache.get(dayKey);
        // A cached list is returned as it is, even when empty, so an empty day is filtered only
        // once.
        if (dayPrograms != null) {
            return dayPrograms;
        }
        ArrayList<Program> allPrograms = tvActivity.programsCache;
        // The application's per-channel cache, keyed by the channel id as a string, is used only
        // when the activity's list is empty.
        if (allPrograms.isEmpty() && mooviApp.channelProgramsCache.containsKey(Integer.toString(channelId))) {
            allPrograms = mooviApp.channelProgramsCache.get(Integer.toString(channelId));
        }
        // Null, unlike an empty list, means "not loaded yet" and keeps updateState waiting;
        // nothing is cached, so the next poll tries again.
        if (allPrograms.isEmpty()) {
            return null;
        }
        dayPrograms = new ArrayList<>();
        for (Program program : allPrograms) {
            // A programme belongs to the day it starts on, so one that runs past midnight appears
            // only on its start day; programmes without a start are dropped.
            if (program.timeStart != null && program.timeStart.getTime() >= dayStart && program.timeStart.getTime() < dayEnd) {
                dayPrograms.add(program);
            }
        }
        tvActivity.dayProgramsCache.put(dayKey, dayPrograms);
        return dayPrograms;
    }

    /**
     * Loading spinner while the cache is awaited; "no EPG" text when the day is empty; the same
     * text with a reload button when the cache never arrived.
     */
    private void updateState(ArrayList<Program> dayPrograms) {
        // Always cancelled first, so at most one poll is ever pending.
        handler.removeCallbacks(cachePoll);
        // Three outcomes: null data within the limit shows the spinner and polls again; an empty
        // day shows only the error text; null data after the twentieth poll shows the error text
        // and the reload button.
        boolean waiting = dayPrograms == null && cachePolls < CACHE_POLL_LIMIT;
        if (waiting) {
            handler.postDelayed(cachePoll, CACHE_POLL_INTERVAL);
        }
        loadingView.setVisibility(waiting ? View.VISIBLE : View.GONE);
        errorContainer.setVisibility(!waiting && (dayPrograms == null || dayPrograms.isEmpty()) ? View.VISIBLE : View.GONE);
        reloadButton.setVisibility(!waiting && dayPrograms == null ? View.VISIBLE : View.GONE);
    }

    private String getDayTitle() {
        Date day = new Date(dayStart);
        // The weekday is formatted in the language of Moovi.languageLocale and given a capital
        // first letter, because some locales write weekday names in lowercase; the check below
        // skips an empty name.
        String weekDay = new SimpleDateFormat("EEEE", new Locale(Moovi.languageLocale)).format(day);
        if (weekDay.length() > 0) {
            weekDay = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1);
        }
        return weekDay + ", " + Moovi.getApiDay(day);
    }

    /**
     * Two programmes count as the same when their start times are equal to the millisecond.
     */
    private boolean isCurrentProgram(Program program) {
        Program current = mooviApp.getCurrentUser().currentProgram;
        return current != null && current.timeStart != null && program.timeStart != null
                && current.timeStart.getTime() == program.timeStart.getTime();
    }

    /**
     * Rows of fragment_program_item; notifyDataSetChanged re-reads the day from the cache.
     */
    class ProgramsArrayAdapter extends BaseAdapter {
        private ArrayList<Program> programs = new ArrayList<>();

        ProgramsArrayAdapter() {
            reload();
        }

        private void reload() {
            ArrayList<Program> dayPrograms = loadDayPrograms();
            // programs is never null; it is an empty list while the day is waiting.
            programs = dayPrograms == null ? new ArrayList<Program>() : dayPrograms;
            updateState(dayPrograms);
        }

        /**
         * Every refresh loads again first, so callers such as cachePoll and setCurrentProgram
         * never load on their own; the scroll comes after super so the list already has the new
         * rows.
         */
        @Override
        public void notifyDataSetChanged() {
            reload();
            super.notifyDataSetChanged();
            // programsList is null once the view is destroyed.
            if (scrollToCurrent && programsList != null) {
                selectCurrentProgram();
            }
        }

        int getCurrentProgramIndex() {
            for (int i = 0; i < programs.size(); i++) {
                if (isCurrentProgram(programs.get(i))) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return programs.size();
        }

        @Override
        public Program getItem(int position) {
            return programs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids do not carry over when the day is loaded
            // again.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(tvActivity).inflate(R.layout.fragment_program_item, parent, false);
            }
            final Program program = programs.get(position);
            // Never null here, because the only list built in this fragment comes from
            // loadDayPrograms, which drops programmes without a start.
            final long start = program.timeStart.getTime();
            long now = System.currentTimeMillis();
            boolean current = isCurrentProgram(program);
            // A missing end counts as still running. With start 10:00 and end 11:00, now = 10:30
            // is live; at 11:05 the programme is archive only if hasRecord is set.
            boolean live = start <= now && (program.timeEnd == null || now < program.timeEnd.getTime());
            boolean archive = program.hasRecord && start < now && !live;
            Channel channel = program.channel;
            // A lock on the channel or on the programme shows the locked icon and disables
            // playing.
            boolean locked = (channel != null && channel.locked) || program.locked;

            ((TextView) row.findViewById(R.id.program_time)).setText(Moovi.getTime(program.timeStart));
            ((TextView) row.findViewById(R.id.program_name)).setText(program.name);
            row.findViewById(R.id.program_item_container).setBackgroundResource(
                    current ? R.drawable.round_program_item_selected : R.drawable.round_program_item);

            // a clickable view keeps a touch that starts on it from the list, so it tells daySwitch too
            row.findViewById(R.id.program_item_container).setOnTouchListener(daySwitch);
            row.findViewById(R.id.program_item_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start is captured for this row; rows are recycled, so every getView call
                    // sets fresh listeners for the programme now shown.
                    tvActivity.mProgramInfoDrawer.loadProgram(channelId, start);
                    tvActivity.mProgramInfoDrawer.show();
                }
            });

            ImageView playButton = (ImageView) row.findViewById(R.id.play_button);
            playButton.setOnTouchListener(daySwitch);
            if (live || archive) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(locked ? R.drawable.timeshift_locked
                        : (current ? R.drawable.timeshift_active : R.drawable.timeshift_play));
                if (locked) {
                    // Cleared because a recycled row may still carry the play listener of an
                    // unlocked programme.
                    playButton.setOnClickListener(null);
                    playButton.setClickable(false);
                } else {
                    final boolean playLive = live;
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (playLive) {
                                tvActivity.throwToChannel(channelId, true);
                            } else {
                                tvActivity.throwToTimeshift(channelId, start);
                            }
                        }
                    });
                }
            } else {
                playButton.setVisibility(View.GONE);
                // A recycled row loses its old play listener when it has nothing to play.
                playButton.setOnClickListener(null);
            }
            return row;
        }
    }

    /**
     * A drag of two rows' height past the end (start) of a list that was already at its end
     * (start) switches the EPG to the next (previous) day, wherever on the list it starts: the
     * rows' clickable views pass it the touches they take. The list keeps its own scrolling.
     */
    private class DaySwitchTouchListener implements View.OnTouchListener {
        private float downY;
        private boolean atTopOnDown;
        /**
         * Recorded at ACTION_DOWN. A switch needs the list at the same edge both at down and at
         * up, so an ordinary scroll that only reaches the edge during the drag does not switch
         * days.
         */
        private boolean atBottomOnDown;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates, because the listener sits on many views whose local
                    // coordinates differ.
                    downY = event.getRawY();
                    atTopOnDown = isAtTop();
                    atBottomOnDown = isAtBottom();
                    break;
                case MotionEvent.ACTION_UP:
                    // Negative when the finger moves up, which is a drag past the bottom.
                    float dy = event.getRawY() - downY;
                    // Two item heights: with an item 60 px high, a drag of more than 120 px is
                    // needed.
                    int threshold = 2 * getResources().getDimensionPixelSize(R.dimen.program_item_height);
                    ProgramsFragment programsFragment = tvActivity.getProgramsFragment();
                    // Without the programs fragment the drag is ignored.
                    if (programsFragment == null) {
                        break;
                    }
                    if (dy < -threshold && atBottomOnDown && isAtBottom()) {
                        programsFragment.switchEpgToNextDay();
                    } else if (dy > threshold && atTopOnDown && isAtTop()) {
                        programsFragment.switchEpgToPreviousDay();
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the touch to the list's scrolling and to the rows' clicks.
            return false;
        }

        private boolean isAtTop() {
            // An empty list counts as being at both edges, so on an empty page a long drag either
            // way switches the day.
            if (programsList.getChildCount() == 0) {
                return true;
            }
            // Fully scrolled up when the first position (the header) is visible and its top is not
            // above the top padding.
            return programsList.getFirstVisiblePosition() == 0
                    && programsList.getChildAt(0).getTop() >= programsList.getPaddingTop();
        }

        private boolean isAtBottom() {
            int count = programsList.getCount();
            int childCount = programsList.getChildCount();
            if (childCount == 0) {
                return true;
            }
            // Fully scrolled down when the last position is visible and its bottom lies inside the
            // bottom padding; getCount includes the header.
            return programsList.getLastVisiblePosition() == count - 1
                    && programsList.getChildAt(childCount - 1).getBottom() <= programsList.getHeight() - programsList.getPaddingBottom();
        }
    }
}
