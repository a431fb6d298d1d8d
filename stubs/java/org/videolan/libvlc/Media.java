package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for the libVLC video engine's media: the URL to open and its options. Of the options,
 * the stand-in player reads only ":start-time=&lt;seconds&gt;".
 */
public class Media {

    final Uri uri;
    private long startTime;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        if (option.startsWith(":start-time=")) {
            // Whole seconds only: "1.5" throws NumberFormatException, unlike libVLC's fractional
            // start-time.
            startTime = Long.parseLong(option.substring(12).trim()) * 1000;
        }
    }

    /** Start position in ms. */
    long getStartTime() {
        return startTime;
    }

    public void release() {
    }
}
