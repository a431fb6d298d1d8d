/*
 * Only whether the URL can be reached is checked, so any server that answers with bytes counts as
 * a playable stream, whatever the content; libVLC reports an error for data it cannot play.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the libVLC video engine's media player: a renderer without decoding. play() opens
 * the media's URL with a GET on a background thread and reports to the listener, on the main
 * thread: Opening, then Buffering 0/25/50/75/100, Playing and a TimeChanged every second while
 * playing (the position runs on SystemClock); or Opening, EncounteredError when the URL cannot be
 * opened (no connection, HTTP error, empty body). pause() reports Paused, play() after it Playing,
 * stop() Stopped. EndReached comes when a known length is reached; the length stays 0 (unknown).
 */
public class MediaPlayer {

    /** A player event: its type, and the value that goes with it. */
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;
        private final float buffering;
        private final long timeChanged;

        Event(int type, float buffering, long timeChanged) {
            this.type = type;
            this.buffering = buffering;
            this.timeChanged = timeChanged;
        }

        /** Percent buffered, for Buffering. */
        public float getBuffering() {
            return buffering;
        }

        /** Position in ms, for TimeChanged. */
        public long getTimeChanged() {
            return timeChanged;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** An audio track the player offers. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The video output: nothing is drawn, so its calls do nothing. */
    public static class VLCVout {
        public void setVideoView(SurfaceView videoView) {
        }

        public void attachViews() {
        }

        public void setWindowSize(int width, int height) {
        }
    }

    private static final int IDLE = 0, OPENING = 1, PLAYING = 2, PAUSED = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VLCVout vout = new VLCVout();
    private EventListener listener;
    private Media media;
    private int state = IDLE;
    // Raised whenever the current session ends (stop, pause, new media, end); callbacks of an older
    // session then do nothing.
    private int session;
    private long time;
    private long clockStart;
    private long length;
    private int audioTrack = 1;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public VLCVout getVLCVout() {
        return vout;
    }

    public void detachViews() {
    }

    /** Replaces the media; a session of the previous one ends without an event. */
    public void setMedia(Media media) {
        session++;
        state = IDLE;
        this.media = media;
        audioTrack = 1;
    }

    public void play() {
        if (media == null || state == OPENING || state == PLAYING) return;
        if (state == PAUSED) {
            startClock();
            post(Event.Playing);
            return;
        }
        final int thisSession = ++session;
        state = OPENING;
        time = media.getStartTime();
        length = 0;
        post(Event.Opening);
        final String url = media.uri.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean opened = open(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thisSession != session) return;
                        if (opened) {
                            buffer(thisSession, 0);
                        } else {
                            state = IDLE;
                            fire(Event.EncounteredError, 0);
                        }
                    }
                });
            }
        }, "libvlc-stand-in-open").start();
    }

    /** Opening or playing counts as playing, as it does after play() on a player. */
    public boolean isPlaying() {
        return state == OPENING || state == PLAYING;
    }

    public void pause() {
        if (!isPlaying()) return;
        time = position();
        session++;
        state = PAUSED;
        post(Event.Paused);
    }

    public void stop() {
        if (state == IDLE) return;
        session++;
        state = IDLE;
        time = 0;
        post(Event.Stopped);
    }

    public void release() {
        session++;
        state = IDLE;
        listener = null;
        media = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void setTime(long time) {
        this.time = time;
        clockStart = SystemClock.uptimeMillis();
    }

    /** Length in ms; 0 while unknown (the stand-in never learns it). */
    public long getLength() {
        return length;
    }

    public TrackDescription[] getAudioTracks() {
        // A fixed pair of tracks for any media, even before play() or with no media set; libVLC
        // lists only the tracks the opened media actually has.
        return new TrackDescription[] {new TrackDescription(1, "Track 1"), new TrackDescription(2, "Track 2")};
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        // Any id is stored and reported as success, even one that getAudioTracks does not list;
        // libVLC can return false for a track it cannot select.
        audioTrack = id;
        return true;
    }

    private long position() {
        return state == PLAYING ? time + SystemClock.uptimeMillis() - clockStart : time;
    }

    /** Buffering steps of 25 %, one message each, then Playing. */
    private void buffer(final int thisSession, final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (thisSession != session) return;
                fire(Event.Buffering, percent);
                if (thisSession != session) return;
                if (percent < 100) {
                    buffer(thisSession, percent + 25);
                } else {
                    startClock();
                    fire(Event.Playing, 0);
                }
            }
        });
    }

    /** Enters PLAYING in a new session and reports the position every second from then on. */
    private void startClock() {
        final int thisSession = ++session;
        state = PLAYING;
        clockStart = SystemClock.uptimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (thisSession != session) return;
                if (length > 0 && position() >= length) {
                    time = length;
                    session++;
                    state = IDLE;
                    fire(Event.EndReached, 0);
                    return;
                }
                fire(Event.TimeChanged, 0);
                // One TimeChanged a second here; libVLC sends position updates several times a
                // second while playing.
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /** Reports an event now (on the main thread). */
    private void fire(int type, float buffering) {
        if (listener != null) listener.onEvent(new Event(type, buffering, position()));
    }

    /** Reports an event of a call on the main thread after the call returns; always delivered. */
    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                fire(type, 0);
            }
        });
    }

    /** GET on the URL: true when it answers 2xx (for HTTP) with a non-empty body. */
    private static boolean open(String url) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) return false;
            try (InputStream in = connection.getInputStream()) {
                return in.read() != -1;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }
}
