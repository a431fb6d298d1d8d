/*
 * Shows the current program of a channel in landscape mode, together with a sliding-up panel that
 * has a header and a playback timeline. onCreate reads the channel id from the arguments.
 * onCreateView inflates the panel layout, takes the application and the hosting TvActivity, and
 * finds a program container that lives in the activity's layout rather than in this fragment's
 * view. onViewCreated fills that container from the current user's program. Panel slide events
 * refresh the header title and the timeline, and onDestroyView empties and hides the shared
 * container.
 */
package com.galvalor.tv.gp.mbl.tv.channels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;
import com.galvalor.tv.gp.mbl.models.Channel;
import com.galvalor.tv.gp.mbl.models.Program;
import com.galvalor.tv.gp.mbl.tv.VlcPlayer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class LandscapeProgramsFragment extends Fragment {


    SlidingUpPanelLayout mSlidingUpPanel;
    ViewGroup mLandscapeProgram;

    TvActivity tvActivity;
    /**
     * Stays 0 when the fragment has no arguments, so the header lookup then uses id 0.
     */
    int channelId;

    protected Moovi mooviApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBundleProperties();
    }

    public void setupBundleProperties()
    {
        if (getArguments() != null)
        {
            // getInt yields 0 when the key is absent from the bundle.
            channelId = getArguments().getInt("channelId");
        }
        else
            Log.e("MOOVI", "getArguments() IS NULL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MOOVI", "Debug1: ProgramsFragment created view in onCreateView");
        View view = inflater.inflate(R.layout.activity_tv_landscape_fragment, container, false);

        mooviApp = (Moovi) getActivity().getApplication();

        tvActivity = (TvActivity) getActivity();

        // tvActivity and mLandscapeProgram are first set here, and every later method depends on
        // them, so they must not be called before onCreateView.
        mLandscapeProgram = (ViewGroup) tvActivity.findViewById(R.id.program_current_fragment);

        /////////////////   SLIDER   ////////////////////
        mSlidingUpPanel = view.findViewById(R.id.sliding_layout);

        // Every touch on the blank area is handed to the activity's video container. Returning
        // true consumes the event, so the slider itself does not react to it.
        mSlidingUpPanel.findViewById(R.id.slider_blank_container).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tvActivity.findViewById(R.id.video_main_container).dispatchTouchEvent(event);
                return true;
            }
        });

        mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            private float previousSlideOffset = 0;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // Caps the alpha so the panel never becomes fully opaque: an offset of 1.0 gives
                // alpha 0.9, while an offset of 0.4 stays 0.4.
                if (slideOffset > 0.9F)
                    slideOffset = 0.9F;

                panel.setAlpha(slideOffset);

                // The close button works only while the panel is more than half open. Its listener
                // is set or cleared again on every slide callback.
                if (slideOffset > 0.5f)
                    tvActivity.findViewById(R.id.slider_programs_header_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeSliderUpPanel();
                        }
                    });
                else
                    tvActivity.findViewById(R.id.slider_programs_header_close).setOnClickListener(null);

                // Header and timeline are recomputed on each slide step, so they are current while
                // the panel opens.
                setSlidingUpHeaderTitle();
                showSliderUpTimeline();
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                mooviApp.checkStatusBar(tvActivity);
            }

        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reloadLandscapeCurrentProgram();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("MOOVI", "Debug1: ProgramsFragment destroyed in onDestroyView");
        // Emptying the activity-owned container makes the next reloadLandscapeCurrentProgram
        // inflate the item again, since that method checks for zero children.
        mLandscapeProgram.removeAllViews();
        mLandscapeProgram.setOnClickListener(null);
        mLandscapeProgram.setVisibility(View.GONE);
    }

    //when user clicks the close button of the sliding menu
    public void closeSliderUpPanel()
    {
        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void reloadLandscapeCurrentProgram()
    {
        // The item is inflated only into an empty container, so repeated reloads reuse the same
        // views.
        if (mLandscapeProgram.getChildCount() == 0)
        {
            mLandscapeProgram.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) tvActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.fragment_current_program_item, mLandscapeProgram, true);
        }

        Program program = mooviApp.getCurrentUser().currentProgram;

        TextView tvTime = (TextView) mLandscapeProgram.findViewById(R.id.program_time);
        TextView tvName = (TextView) mLandscapeProgram.findViewById(R.id.program_name);
        TextView tvDescription = mLandscapeProgram.findViewById(R.id.program_description);

        if(program != null)
        {
            tvTime.setText(Moovi.getTime(program.timeStart));
            tvName.setText(program.name);

            String description = "";
            if (program.description != null) {
                description = program.description;
                String newLine = "";
                // A newline separates the two parts only when both are non-empty. For example,
                // "News" and "Daily" give "News\nDaily", while "" and "Daily" give "Daily".
                if (description.equals("") || program.fullDescription.equals(""))
                    newLine = "";
                else
                    newLine = "\n";
                description += newLine + program.fullDescription;
                tvDescription.setText(description);
            }
            // A null description leaves description as "", so the field is hidden and its old text
            // is not replaced.
            if (description.equals(""))
            {
                tvDescription.setVisibility(View.GONE);
            }
            else
            {
                tvDescription.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Clears the texts but leaves the description's visibility as it was.
            tvTime.setText("");
            tvName.setText("");
            tvDescription.setText("");
        }
    }

    public void setSlidingUpHeaderTitle()
    {
        Channel channel = mooviApp.getCurrentUser().getChannelById(channelId);
        TextView tvChannelName = (TextView) tvActivity.findViewById(R.id.slider_programs_header_name);
        // "n/a" is shown when the user has no channel with this id.
        String channelName = "n/a";
        if (channel != null)
        {
            channelName = channel.name;
        }
        tvChannelName.setText(channelName);
    }

    public void showSliderUpTimeline() {

        ViewGroup vgPassed = tvActivity.findViewById(R.id.slider_programs_timeline_container);

        // Before layout the width is 0, so the passed bar also gets width 0.
        int wFull = vgPassed.getWidth();
        int wPass = 0;

        // Progress is used only under the VLC engine; otherwise the passed bar stays at width 0.
        // With a full width of 400 and a progress of 0.25, the bar is 100 px wide.
        if (tvActivity.vlcPlayer != null && VlcPlayer.videoEngine == VlcPlayer.VLC_ENGINE) {
            float percentPass = tvActivity.vlcPlayer.vlcMediacontrol.getPlayProgress();
            wPass = Math.round(wFull * percentPass);
        }

        ViewGroup.LayoutParams lp = vgPassed.findViewById(R.id.slider_programs_timeline_line_pass).getLayoutParams();
        lp.width = wPass;
        // Setting the params again makes the view apply the new width on the next layout.
        vgPassed.findViewById(R.id.slider_programs_timeline_line_pass).setLayoutParams(lp);
    }
}
