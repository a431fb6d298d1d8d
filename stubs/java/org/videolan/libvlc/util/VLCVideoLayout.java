package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the libVLC video engine's video layout: a plain FrameLayout (the app only imports
 * it).
 */
public class VLCVideoLayout extends FrameLayout {

    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
