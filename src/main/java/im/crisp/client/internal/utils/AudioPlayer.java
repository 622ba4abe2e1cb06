/*
 * Plays one voice or audio clip at a time for the chat rows, using a single MediaPlayer held by a
 * process-wide instance. Rows register under their clip's Uri, and every state change is reported
 * to whichever listener that Uri maps to when the change happens, so a row that rebinds keeps
 * getting updates. The play call creates and asynchronously prepares a player; the prepared
 * callback starts it, and a progress task then posts itself on the main looper every interval
 * while the clip plays. release ends everything and resets the state. The map and fields are not
 * synchronized.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One MediaPlayer shared by the audio rows. Each clip URI has at most one listener (the row that
 * shows it); playing another clip releases the current one.
 */
public final class AudioPlayer {

    public interface Listener {

        void onLoading();

        void onLoaded();

        void onIsPlayingChanged(boolean isPlaying);

        void onProgress(long progressMillis);

        void onStop();

        void onReleased();
    }

    /**
     * The progress task reports four times a second while a clip plays.
     */
    private static final long PROGRESS_INTERVAL_MS = 250L;

    /**
     * The singleton keeps the application context, not the caller's, so it never holds on to an
     * activity.
     */
    private static AudioPlayer instance;

    @NonNull
    private final Context context;

    @NonNull
    private final Map<Uri, Listener> listeners = new HashMap<>();

    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel the pending report. A
     * fresh lambda on each post would not match the queued one.
     */
    private final Runnable progressTask = this::tellProgress;

    @Nullable
    private MediaPlayer player;

    @Nullable
    private Uri currentUri;

    /**
     * Set in the prepared callback and cleared in release. Whenever it is true, player is
     * non-null, which is why the methods that check it can use player directly.
     */
    private boolean prepared;

    /**
     * The rate for the next start, kept between plays; 1 is normal speed.
     */
    private float speed = 1f;

    private AudioPlayer(@NonNull final Context context) {
        this.context = context;
    }

    @NonNull
    public static synchronized AudioPlayer getInstance(@NonNull final Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The row showing the clip; if the clip is the current one, it is told whether it plays.
     */
    public void register(@NonNull final Uri uri, @NonNull final Listener listener) {
        listeners.put(uri, listener);
        // A row that rebinds while its clip is loaded learns the playing state at once, instead of
        // waiting for the next change.
        if (uri.equals(currentUri) && prepared) {
            listener.onIsPlayingChanged(player.isPlaying());
        }
    }

    public void unregister(@NonNull final Uri uri, @NonNull final Listener listener) {
        // Only the listener currently stored for the Uri is dropped, so a stale row unbinding
        // cannot remove the row that took the clip over.
        if (listeners.get(uri) == listener) {
            listeners.remove(uri);
        }
    }

    /**
     * Resumes the current clip, or releases it and loads this one, then plays at the speed.
     */
    public void play(@NonNull final Uri uri, @NonNull final Listener listener, final float speed) {
        listeners.put(uri, listener);
        this.speed = speed;
        if (uri.equals(currentUri) && player != null) {
            // While the same clip is still preparing, this returns without starting it; the
            // prepared callback will start it at the speed just stored.
            if (prepared) {
                start();
            }
            return;
        }
        // Tells the old clip's row onReleased before the new clip takes over, so that row can
        // reset its controls.
        release();
        currentUri = uri;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        listener.onLoading();
        // The callbacks capture this clip's Uri, so each one reports to the listener registered
        // for it at the time the callback runs.
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            tell(uri, Listener::onLoaded);
            start();
        });
        // After completion the clip stays current and prepared, so a later play on it goes through
        // start() again.
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTask);
            tell(uri, Listener::onStop);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so the completion callback is not also
            // called. The row learns of the failure only through onReleased.
            release();
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
        }
    }

    public void pause(@NonNull final Uri uri) {
        // A pause for any clip other than the current one, or for one that is not yet prepared or
        // not playing, does nothing.
        if (uri.equals(currentUri) && prepared && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTask);
            tell(uri, l -> l.onIsPlayingChanged(false));
        }
    }

    /**
     * The new rate applies at once to the playing clip, else at its next play.
     */
    public void setSpeed(@NonNull final Uri uri, final float speed) {
        // A rate for any clip other than the current one is dropped; play passes its own rate in
        // any case.
        if (uri.equals(currentUri)) {
            this.speed = speed;
            if (prepared && player.isPlaying()) {
                applySpeed();
            }
        }
    }

    private void start() {
        // The rate is set before start so playback begins at it. Below API 23 (M) the rate is
        // never applied and clips play at normal speed.
        applySpeed();
        player.start();
        tell(currentUri, l -> l.onIsPlayingChanged(true));
        // Reports the first position immediately, then begins the repeating schedule.
        tellProgress();
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    private void tellProgress() {
        // The chain stops by itself once the clip pauses, completes or is released, because
        // nothing is posted again.
        if (player != null && prepared && player.isPlaying()) {
            final long position = player.getCurrentPosition();
            tell(currentUri, l -> l.onProgress(position));
            handler.postDelayed(progressTask, PROGRESS_INTERVAL_MS);
        }
    }

    private void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        // The state is reset before onReleased is sent, so a listener that calls back in finds no
        // current clip.
        final Uri uri = currentUri;
        currentUri = null;
        prepared = false;
        if (uri != null) {
            tell(uri, Listener::onReleased);
        }
    }

    private interface Call {
        void on(@NonNull Listener listener);
    }

    private void tell(@Nullable final Uri uri, @NonNull final Call call) {
        // The listener is looked up at call time. A null Uri or a clip with no row makes the call
        // do nothing.
        final Listener listener = uri != null ? listeners.get(uri) : null;
        if (listener != null) {
            call.on(listener);
        }
    }
}
