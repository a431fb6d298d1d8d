/*
 * Inflates its layout into itself and keeps the three arrows and the offset label for direct
 * updates. show() returns to the idle look, setText() shows the offset, and animateClick()
 * advances the lit arrow using clickStep and the orientation flag. Alpha is used twice: on the
 * whole view to enable or disable it, and on each arrow to light or dim it.
 */
package com.galvalor.tv.gp.mbl.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.tv.gp.mbl.R;

/**
 * The fast rewind / fast forward button of the player controls: an icon (fast_icon, its word read
 * the right way round on both sides) with three arrows (fast_icon_1..3). While steps are being
 * summed the arrows light up in turn and fast_text shows the offset in seconds. The arrows point
 * forward unless setLeftOrientation() mirrors them for rewind.
 */
public class FastRewindButton extends RelativeLayout {

    private static final float DISABLED_ALPHA = 0.3f;
    private static final float DIMMED_ARROW_ALPHA = 0.3f;

    private ImageView[] arrows;
    private TextView fastText;
    private boolean leftOrientation = false;
    /**
     * Counts steps modulo the arrow count; show() does not reset it, so after a reset the lighting
     * continues from the last step.
     */
    private int clickStep = 0;

    public FastRewindButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the only constructor, so the button is always built from a layout with
        // attributes.
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true adds the inflated views as children of this layout.
        LayoutInflater.from(context).inflate(R.layout.fast_rewind_fragment, this, true);
        arrows = new ImageView[]{
                (ImageView) findViewById(R.id.fast_icon_1),
                (ImageView) findViewById(R.id.fast_icon_2),
                (ImageView) findViewById(R.id.fast_icon_3)};
        fastText = (TextView) findViewById(R.id.fast_text);
        show();
    }

    /**
     * Mirrors the arrows so that they point back; calling it again changes nothing.
     */
    public void setLeftOrientation() {
        if (leftOrientation) {
            return;
        }
        leftOrientation = true;
        for (ImageView arrow : arrows) {
            // A scaleX of -1 mirrors each arrow about its own centre, leaving its position
            // unchanged; nothing turns the arrows back.
            arrow.setScaleX(-1);
        }
    }

    /**
     * Shows the button in its idle look: icon and arrows, no offset.
     */
    public void show() {
        setVisibility(VISIBLE);
        for (ImageView arrow : arrows) {
            arrow.setAlpha(1f);
        }
        fastText.setVisibility(GONE);
    }

    public void hide() {
        // INVISIBLE keeps the button's space, so the other controls do not move.
        setVisibility(INVISIBLE);
    }

    public void enable() {
        setAlpha(1f);
    }

    /**
     * Greys the button out; touches are still delivered (the owner decides what they do).
     */
    public void disable() {
        // The alpha applies to the whole view, arrows and label included.
        setAlpha(DISABLED_ALPHA);
    }

    /**
     * Shows the summed offset: seconds is signed (negative for rewind), its magnitude is shown.
     */
    public void setText(int seconds) {
        // For example, -30 is shown as 30 followed by the sec string.
        fastText.setText(Math.abs(seconds) + " " + getContext().getString(R.string.sec));
        fastText.setVisibility(VISIBLE);
    }

    /**
     * Feedback for one step: the next arrow in the button's direction lights up.
     */
    public void animateClick() {
        // Starting from 0, a forward button lights arrows 1, 2, 0 in turn; a mirrored one lights
        // 1, 0, 2, running the opposite way.
        clickStep = (clickStep + 1) % arrows.length;
        int lit = leftOrientation ? arrows.length - 1 - clickStep : clickStep;
        for (int i = 0; i < arrows.length; i++) {
            arrows[i].setAlpha(i == lit ? 1f : DIMMED_ARROW_ALPHA);
        }
    }
}
