/*
 * Swaps the hint on focus changes, taking the hint text from the resource id each time it is
 * restored.
 */
package com.galvalor.tv.gp.mbl.components;

import android.view.View;
import android.widget.TextView;

/**
 * Focus listener for a text field: clears the hint while the field has focus and restores it when
 * the field loses focus while still empty.
 */
public class EditTextHintRemoval implements View.OnFocusChangeListener {

    private final int hintResId;

    public EditTextHintRemoval(int hintResId) {
        this.hintResId = hintResId;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The listener must be attached to a TextView (such as an EditText); any other view throws
        // ClassCastException.
        TextView field = (TextView) v;
        if (hasFocus) {
            field.setHint("");
        } else if (field.getText().length() == 0) {
            field.setHint(v.getContext().getString(hintResId));
        }
    }
}
