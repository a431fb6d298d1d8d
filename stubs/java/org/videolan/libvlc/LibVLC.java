package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the libVLC video engine's instance: holds nothing, since the stand-in player
 * decodes nothing; the options are accepted and ignored.
 */
public class LibVLC {

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
