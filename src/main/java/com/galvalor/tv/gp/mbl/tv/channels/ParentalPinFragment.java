package com.galvalor.tv.gp.mbl.tv.channels;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvalor.tv.gp.mbl.R;
import com.galvalor.tv.gp.mbl.components.Moovi;

import java.util.Timer;
import java.util.TimerTask;

public class ParentalPinFragment extends Fragment {

    View mPinContainer;
    TextView mHintText;
    protected EditText mParentalPin;

    protected Moovi mooviApp;

    String mPin = "";
    String parentalPinCandidate = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("MOOVI", "ParentalPinFragment created view in onCreateView");
        mPinContainer = inflater.inflate(R.layout.fragment_parental_pin, container, false);

        mooviApp = (Moovi) getActivity().getApplication();

        mHintText = mPinContainer.findViewById(R.id.hint);
        mHintText.setText(R.string.parental_pin_enter);

        mParentalPin = (EditText) mPinContainer.findViewById(R.id.parental_pin);

        mParentalPin.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus the cursor moves to the end, so new digits append to the existing text.
                if (hasFocus) {
                    ((EditText) view).setSelection(((EditText) view).getText().length());
                }
            }
        });

        mParentalPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mPin = editable.toString();
                Log.d("MOOVI", "mPin length = " + mPin.length());
                fillPinDialog(mPin.length());
                // The PIN is checked once five characters are typed, matching the five dots.
                // Longer input is checked on every change too.
                if (mPin.length() >= 5)
                    checkPin();
            }
        });

        //Focus on the pin dialog so user presses keys and they show on the parental pin dialog
        mPinContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyPad();
            }
        });

        fillPinDialog(0);
        // This fires the text watcher, so mPin starts empty and all dots start faded.
        mParentalPin.setText("");
        showKeyPad();

        return mPinContainer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        Log.d("MOOVI", "ParentalPinFragment destroyed in onDestroyView");
    }

    private void checkPin()
    {
        if (mPin.equals(Moovi.mooviPassword))
        {
            mHintText.setText(R.string.parental_pin_ok);
            // This static flag is set on success and is readable outside this fragment.
            Moovi.lastPinOk = true;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TvActivity) getActivity()).hideParentalPin();
                    ((TvActivity) getActivity()).vlcPlayer.reloadPlayback();
                }
            });
        }
        else {
            mHintText.setText(R.string.parental_pin_fail);
            clearPinDialog();
        }
    }

    //Makes the pin symbols appear so the user knows what he has typed
    private void fillPinDialog(int filledAmount) {

        // Typed positions are fully opaque and the rest are at 0.3. For example, filledAmount 2
        // lights the first two dots.
        for (int i = 1; i<=5; i++)
        {
            float fade;
            if (i <= filledAmount)
                fade = 1.0F;
            else
                fade = 0.3F;
            // Digit views are resolved by name, from pin_digit_1 to pin_digit_5. Renaming those
            // ids makes the lookup fail.
            int iResId = getResources().getIdentifier("pin_digit_"+i,"id",getActivity().getPackageName());
            mPinContainer.findViewById(iResId).setAlpha(fade);
        }
    }

    //After the wrong pin make the symbols disappear after a half a second
    private void clearPinDialog()
    {
        // A wrong PIN keeps the failure hint and the filled dots visible for 500 ms. The reset
        // is then posted to the UI thread through the pin view, as the fragment may have left its
        // activity by then. The timer's thread ends with its one task.
        final Timer timer = new Timer();

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run() {
                timer.cancel();
                mPinContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            fillPinDialog(0);
                            // Clearing the text fires afterTextChanged with length 0, which resets
                            // mPin and the dots without running a check.
                            mParentalPin.setText("");
                        }
                        catch (Exception err){}
                    }
                });
            }
        };
        timer.schedule(timerTask, 500);
    }

    private void showKeyPad()
    {
        //Focus on the pin dialog so user presses keys and they show on the parental pin dialog
        mParentalPin.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput leaves an open keyboard open. Before the pin field is on screen it fails,
        // and the keyboard is toggled open instead.
        if (inputMethodManager != null && !inputMethodManager.showSoftInput(mParentalPin, InputMethodManager.SHOW_FORCED)) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

}
