/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.libvlc, 3.x). libVLC is a renderer; this stand-in
 * decodes nothing. It keeps what the calls set and reports libVLC's events to the listener, on the
 * looper it was made on, after the call that caused them:
 * setMedia -> MediaChanged; play -> Opening, then Playing (from Paused: Playing only);
 * pause -> Paused; stop -> Stopped (when something was opened); while playing, TimeChanged and
 * PositionChanged every 250 ms; at the end of a known length, EndReached.
 * The time runs with the clock while playing. The length is the media's duration when it is a local
 * file that MediaMetadataRetriever can read, otherwise 0 (unknown, as for a live stream); with no
 * length, setPosition/getPosition only keep the value set. The video track is 0 once opened, or what
 * setVideoTrack chose; -1 while nothing is open. getPlayerState gives libVLC's state numbers.
 */
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {

    /**
     * Carries only the type; libVLC's events also carry a payload, such as the time read through
     * getTimeChanged, which this one lacks.
     */
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        /**
         * Declared but never posted here, while libVLC reports Buffering as a stream fills.
         */
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;

        public final int type;

        protected Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    // libvlc_state_t
    private static final int NOTHING_SPECIAL = 0;
    private static final int OPENING = 1;
    private static final int PLAYING = 3;
    private static final int PAUSED = 4;
    private static final int STOPPED = 5;
    private static final int ENDED = 6;

    private static final long TICK_MS = 250;

    private final LibVLC libVLC;
    private final Handler handler;
    private final Runnable tick = this::onTick;
    private EventListener listener;
    private Media media;
    private VLCVideoLayout videoLayout;
    private int state = NOTHING_SPECIAL;
    private long lengthMs;
    private long timeMs;
    private long clockStart;
    private float position;
    private int videoTrack = -1;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Only keeps the layout; the DisplayManager and both flags are ignored, and no video surface
     * is made in it as libVLC makes one.
     */
    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles, boolean textureView) {
        videoLayout = surfaceFrame;
    }

    public void detachViews() {
        videoLayout = null;
    }

    public void setMedia(Media media) {
        if (released)
            return;
        handler.removeCallbacks(tick);
        this.media = media;
        state = NOTHING_SPECIAL;
        timeMs = 0;
        position = 0;
        videoTrack = -1;
        lengthMs = media != null ? readLength(media.getUri()) : 0;
        post(Event.MediaChanged);
    }

    public void play() {
        if (released || media == null || state == PLAYING || state == OPENING)
            return;
        if (state == PAUSED) {
            startClock();
            post(Event.Playing);
            return;
        }
        timeMs = 0;
        position = 0;
        videoTrack = 0;
        state = OPENING;
        post(Event.Opening);
        handler.post(() -> {
            if (state == OPENING) {
                startClock();
                dispatch(Event.Playing);
            }
        });
    }

    public void pause() {
        if (released || state != PLAYING)
            return;
        timeMs = getTime();
        handler.removeCallbacks(tick);
        state = PAUSED;
        post(Event.Paused);
    }

    public void stop() {
        if (released || state == NOTHING_SPECIAL || state == STOPPED)
            return;
        handler.removeCallbacks(tick);
        state = STOPPED;
        timeMs = 0;
        position = 0;
        videoTrack = -1;
        post(Event.Stopped);
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listener = null;
        state = NOTHING_SPECIAL;
        videoTrack = -1;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public int getPlayerState() {
        return state;
    }

    public long getLength() {
        return lengthMs;
    }

    public float getPosition() {
        if (lengthMs > 0)
            return Math.min(1f, (float) getTime() / lengthMs);
        return position;
    }

    public void setPosition(float pos) {
        if (lengthMs > 0) {
            timeMs = (long) (Math.max(0f, Math.min(1f, pos)) * lengthMs);
            clockStart = SystemClock.uptimeMillis();
        } else {
            position = pos;
        }
    }

    public int getVideoTrack() {
        return opened() ? videoTrack : -1;
    }

    /**
     * Accepts any index while something is opened, with no check that such a track exists, unlike
     * libVLC, which fails for an unknown track.
     */
    public boolean setVideoTrack(int index) {
        if (!opened())
            return false;
        videoTrack = index;
        return true;
    }

    private boolean opened() {
        return state == OPENING || state == PLAYING || state == PAUSED;
    }

    private long getTime() {
        if (state != PLAYING)
            return timeMs;
        long time = timeMs + SystemClock.uptimeMillis() - clockStart;
        return lengthMs > 0 ? Math.min(time, lengthMs) : time;
    }

    private void startClock() {
        state = PLAYING;
        clockStart = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void onTick() {
        if (released || state != PLAYING)
            return;
        dispatch(Event.TimeChanged);
        dispatch(Event.PositionChanged);
        if (state != PLAYING)
            return;
        if (lengthMs > 0 && getTime() >= lengthMs) {
            timeMs = lengthMs;
            state = ENDED;
            dispatch(Event.EndReached);
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void post(int type) {
        handler.post(() -> dispatch(type));
    }

    private void dispatch(int type) {
        if (!released && listener != null)
            listener.onEvent(new Event(type));
    }

    /** The duration of a local file, in ms; 0 when it cannot be known. */
    private long readLength(Uri uri) {
        if (uri == null || !(uri.getScheme() == null || "file".equals(uri.getScheme())) || uri.getPath() == null)
            return 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to free
            }
        }
    }
}
