/*
 * Wraps one MediaPlayer as a small status machine of stopped, playing and error, and reports each
 * status change with the current URL to one listener. start stops and resets the player, then
 * prepares the URI asynchronously; onPrepared takes audio focus, starts playback and reports
 * playing. Completion and stop reset the player, give focus back and report stopped, while
 * preparation or playback failures report error. destroy releases the MediaPlayer for good, so no
 * other method may be called after it.
 */
package com.prilano.talkingkote.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.StrictModeWrapper;

public class SoundFilePlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = SoundFilePlayer.class.getSimpleName();
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private AudioManager audioManager;
    private Context context;
    private MediaPlayer player;
    private PlayerStatus status = PlayerStatus.STATUS_STOPPED;
    private OnStatusChangeListener listener;
    private String url;

    public SoundFilePlayer(Context context) {
        // The application context is kept so the player does not hold on to the caller's context.
        this.context = context.getApplicationContext();
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnErrorListener(this);
        this.player.setAudioStreamType(STREAM_TYPE);
        this.player.setOnCompletionListener(this);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.v(TAG, "onCompletion");
        // Completion goes through stop so the player is reset and the listener gets one stopped
        // report.
        this.stop();
    }

    private AudioManager getAudioManager() {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) this.context.getSystemService(
                    Context.AUDIO_SERVICE);
        }
        return this.audioManager;
    }

    public void destroy() {
        this.stop();
        player.release();
        Log.d(TAG, "MediaPlayerService destroy()");
    }

    public void start(Uri fileUri) {
        try {
            // Resetting first puts the MediaPlayer back in its idle state, which setDataSource
            // requires.
            this.stop();
        } catch (Exception ex) {
            Log.w(TAG, "start: ", ex);
        }
        try {

            if (!player.isPlaying()) {
                StrictModeWrapper.enableDefaults();
                url = fileUri.toString();
                player.setDataSource(context, fileUri);

                Log.d(TAG, "preparing to play %s", url);

                // Returns at once; onPrepared or onError follows later as a callback.
                player.prepareAsync();

            }
        } catch (Exception ex) {
            Log.w(TAG, "start: ", ex);
            onError();
        }
    }

    private void onError() {
        Log.w(TAG, "error occured while preparing");
        // Reset so that the next start can set a data source again.
        player.reset();
        status = PlayerStatus.STATUS_ERROR;
        onStatusChanged();
    }

    public void stop() {
        if (player.isPlaying()) {
            player.stop();
            Log.d(TAG, "player stopped");
        } else {
            Log.w(TAG, "player is not playing");
        }

        player.reset();
        // The focus that onPrepared requested is given back.
        getAudioManager().abandonAudioFocus(this);
        // Reports only real transitions, so repeated stop calls give a single stopped report. An
        // error status also ends here as stopped.
        if (status != PlayerStatus.STATUS_STOPPED) {
            status = PlayerStatus.STATUS_STOPPED;
            onStatusChanged();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        Log.d(TAG, "successfully prepared, starting to play");
        int focus = this.getAudioManager().requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        Log.i(TAG, "audio focus request result: %d", focus);
        mp.start();

        status = PlayerStatus.STATUS_PLAYING;
        onStatusChanged();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "error: %d, %d", what, extra);
        this.status = PlayerStatus.STATUS_ERROR;
        this.onStatusChanged();
        // Returning false makes MediaPlayer also call onCompletion, which runs stop and turns this
        // error into a stopped report.
        return false;
    }

    public PlayerStatus getPlaybackStatus() {
        return this.status;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    private void onStatusChanged() {
        if (this.listener != null) {
            this.listener.onPlaybackStatus(this.status, url);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "onAudioFocusChange: %d", focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // stop/pause
                try {
                    // Focus loss pauses the MediaPlayer but keeps the status playing, so isPlaying
                    // still returns true while paused.
                    if (status == PlayerStatus.STATUS_PLAYING) {
                        if (player.isPlaying()) {
                            player.pause();
                            Log.d(TAG, "audio focus lost, stopping playback");
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.w(TAG, "trying to pause playback but it wasn't playing");
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // start/resume
                try {
                    // The catch covers a start call made while the player is neither prepared nor
                    // paused.
                    player.start();

                    Log.d(TAG, "audio focus gained, resuming playback");
                } catch (IllegalStateException e) {
                    Log.w(TAG, "trying to resume playback but it wasn't paused");
                }
                break;
        }

    }

    public boolean isPlaying() {
        // Reflects the reported status, not the MediaPlayer's own state.
        return this.status == PlayerStatus.STATUS_PLAYING;
    }

    public enum PlayerStatus {
        STATUS_STOPPED("stopped"),
        STATUS_PLAYING("playing"),
        STATUS_ERROR("error");

        private String value;

        PlayerStatus(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public interface OnStatusChangeListener {
        void onPlaybackStatus(PlayerStatus status, String filename);
    }
}
