/*
 * Clips the image view's drawing to a rounded rectangle that fills the whole view, building the
 * path again on each draw from the current size and radius.
 */
package com.galvalor.tv.gp.mbl.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose drawing is clipped to a rectangle with rounded corners; the corner radius in
 * pixels is set with setRadius (0 draws square corners).
 */
public class RoundRectCornerImageView extends AppCompatImageView {

    private float radius = 0;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of 0 or below skips clipping and draws like a plain ImageView.
        if (radius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // Built on every draw, so a size change needs no separate hook; the rect and path fields
        // are reused to avoid allocating while drawing.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The save and restore limit the clip to the image; without them, later drawing on the
        // same canvas would stay clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
