/*
 * Lets the user turn parental control on or off by typing a four-digit PIN into mParentalPin,
 * whose text length drives four dot views. A button click swaps the button for the PIN panel and
 * opens the keyboard. Every text change copies the text into mPin, updates the dots and, at four
 * or more characters, calls checkPin. With control on, one matching entry stores an empty PIN;
 * with it off, the first entry is held in parentalPinCandidate and an equal second entry is stored
 * as the PIN. Each outcome ends in clearPinDialog and showButton, which hide the PIN panel and
 * bring the button back.
 */
package com.galvalor.tv.gp.mbl.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.R;

import java.util.Timer;
import java.util.TimerTask;

public class MenuParentalActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener {

    Button mButton;
    EditText mParentalPin;
    RelativeLayout mPinContainer;
    TextView mHintText;
    TextView mPinHeader;
    /**
     * Mirrors the EditText content and is reset to empty after each check.
     */
    String mPin = "";
    /**
     * Holds the first PIN of the enable flow; while it is empty, the next four-digit entry counts
     * as the first one.
     */
    String parentalPinCandidate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_parental);
        mButton = (Button) findViewById(R.id.button_enable);
        mHintText = (TextView) findViewById(R.id.hint);
        mPinHeader = (TextView) findViewById(R.id.pin_header_text);
        mPinContainer = (RelativeLayout) findViewById(R.id.pin_container);
        mParentalPin = (EditText) findViewById(R.id.parental_pin);

        mParentalPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Puts the cursor at the end so that typed digits are appended rather than
                // inserted.
                if (hasFocus) {
                    EditText editText = (EditText) v;
                    editText.setSelection(editText.getText().length());
                }
            }
        });

        mParentalPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mPin = s.toString();

                Log.d("MOOVI", "mPin length = " + mPin.length());
                fillPinDialog(mPin.length());

                // Clearing the field later with setText("") re-enters this callback with length 0,
                // which only dims the dots and never reaches checkPin.
                if (mPin.length() >= 4) {
                    checkPin();
                }

            }
        });

        mPinContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyPad();
            }
        });
    }

    @Override
    public String getActivityMenuId() {
        return "menu_parental";
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHintText.setText(getString(R.string.parental_hint));
        // Drops any half-finished enable flow, so returning to the screen starts again from the
        // first PIN entry.
        parentalPinCandidate = "";

        mButton.setOnClickListener(this);
        showButton();
        initDrawer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mooviApp.clearVolleyQueue();
    }

    /**
     * Resets the idle state: empties mPin, dims all four dots, sets the icon and the label from
     * mooviApp.hasParentalControl() (the disable label when it is on), shows the button and hides
     * the PIN panel.
     */
    private void showButton() {
        mPin = "";
        fillPinDialog(0);
        ImageView parental_icon = (ImageView) findViewById(R.id.parental_icon);
        parental_icon.setImageResource(mooviApp.hasParentalControl() ? R.drawable.menu_parental_selected : R.drawable.menu_parental);
        mButton.setText(getString(mooviApp.hasParentalControl() ? R.string.disable : R.string.enable));
        mButton.setVisibility(View.VISIBLE);
        mPinContainer.setVisibility(View.GONE);
        hideKeyPad();
    }

    @Override
    public void onClick(View view) {
        // Acts only while the PIN panel is hidden, and once the panel shows, the button is gone.
        // The parental_on_* hint and header texts are used when control is on, and the
        // parental_off_* texts otherwise.
        if (mPinContainer.getVisibility() == View.GONE) {
            mPinContainer.setVisibility(View.VISIBLE);
            mButton.setVisibility(View.GONE);
            if (mooviApp.hasParentalControl()) {
                mHintText.setText(getString(R.string.parental_on_enter_hint));
                mPinHeader.setText(getString(R.string.parental_on_enter_pin));
            } else {
                mHintText.setText(getString(R.string.parental_off_enter_hint));
                mPinHeader.setText(getString(R.string.parental_off_enter_pin));
            }

            showKeyPad();

        }
    }

    private void checkPin() {
        // Disabling path: one entry is compared with mooviApp.parentalPin. A match stores an empty
        // PIN and reloads the channel list, and a mismatch only shows an error; in both cases the
        // entry is wiped and the panel is closed.
        if (mooviApp.hasParentalControl()) {
            if (mPin.equals(mooviApp.parentalPin)) {
                mooviApp.storeParentalPinInCache("");
                mHintText.setText(R.string.parental_disabled);
                mooviApp.getCurrentUser().reloadChannelsList(this,null,true);
            } else {
                mHintText.setText(R.string.parental_disable_error);
            }
            mPin = "";
            clearPinDialog();
            showButton();
            mPinContainer.requestFocus();
            return;
        }

        // First entry of the enable flow: it is kept as the candidate and the field is wiped so
        // the confirmation can be typed. In landscape the keyboard is hidden between the two
        // entries.
        if (parentalPinCandidate.equals("")) {
            parentalPinCandidate = mPin;
            mPin = "";
            clearPinDialog();
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                hideKeyPad();
            }
            mHintText.setText(getString(R.string.parental_off_confirm_hint));
            mPinHeader.setText(getString(R.string.parental_off_confirm_pin));
            return;
        }

        // Only an exact match with the candidate is stored: 1234 then 1234 stores 1234, while 1234
        // then 4321 shows parental_confirm_not_match. The candidate is cleared either way, so a
        // mismatch restarts from the first entry.
        if (mPin.equals(parentalPinCandidate)) {
            mooviApp.storeParentalPinInCache(parentalPinCandidate);
            mHintText.setText(R.string.parental_enabled);
            mooviApp.getCurrentUser().reloadChannelsList(this,null,true);
        } else {
            mHintText.setText(R.string.parental_confirm_not_match);
        }
        parentalPinCandidate = "";
        clearPinDialog();
        showButton();
    }

    private void fillPinDialog(int length) {

        // Dots pin_digit_1 to pin_digit_4 are found by resource name. Dot i is opaque when i <=
        // length and otherwise at 0.3 alpha: length 2 leaves dots 1 and 2 opaque and 3 and 4
        // faded, and any length of 4 or more makes all four opaque.
        for (int i = 1; i <= 4; i++) {
            View element = findViewById(getResources().getIdentifier("pin_digit_" + i, "id", getPackageName()));
            element.setAlpha(i <= length ? 1 : 0.3f);
        }
    }

    private void clearPinDialog() {
        // Clears the dots and the EditText 500 ms later, switching to the UI thread because Timer
        // runs its task on its own background thread.
        final Timer timer = new Timer();

        final TimerTask task = new TimerTask() {
            public void run() {
                // The timer's thread ends after this one task.
                timer.cancel();
                MenuParentalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception from these view updates is caught and ignored.
                        try {
                            fillPinDialog(0);
                            mParentalPin.setText("");
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        timer.schedule(task, 500);
    }

    private void showKeyPad() {
        // Focus moves to mParentalPin first so that keyboard input lands in it.
        mParentalPin.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reports every key event it receives as handled.
        return true;
    }
}
