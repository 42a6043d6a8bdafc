/*
 * Wraps a MediaPlayer in a layout whose progress label, buttons and seek bar are looked up by id
 * the first time a source is prepared. loadFile and restorePlayback both reset the player and
 * prepare the file asynchronously. The prepared callback then sizes the seek bar and either
 * restores a saved position and play state (restorePlayback) or starts when the player is enabled
 * (loadFile). While playing, a handler tick every 50 ms copies the current position to the seek
 * bar and listener. releaseKeepingState or getState capture position and play state, and setState
 * hands them back before the next restorePlayback.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.visitaTarazona.R;

import listeners.AudioListener;
import listeners.PositionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.zalvovex.ZalvoVexManager;
import app.zalvovex.ViewUtils;

public class JGAudioPlayer extends ConstraintLayout implements PositionSource {
    private boolean initialized = false;
    private boolean playerEnabled;

    /**
     * True when the layout's label text contains %s; the label then shows m:ss strings, otherwise
     * two raw second counts.
     */
    private boolean useCustomFormat;

                /**
                 * Last whole second written to the label; prepareSource sets it to -1 so the first
                 * progress change always redraws.
                 */
                private int currentSecond;
                private int durationSeconds;
                private String durationText;
                private String timeFormat;
    
                private File audioFile;
                private ImageButton onOffButton;
                private ImageButton playPauseButton;
                private ImageButton rewindButton;
                private boolean pauseEnabled = true;
                private boolean prepared;
                private SeekBar seekBar;
                private MediaPlayer mediaPlayer;
                private boolean playing;
                private TextView progressText;

                /**
                 * The no-argument Handler binds to the looper of the thread that constructs the
                 * view, so ticks run there.
                 */
                private final PlayerHandler handler = new PlayerHandler(JGAudioPlayer.this);
                private boolean tracking;
                private boolean seekable;
                /**
                 * Milliseconds to seek to on the next restorePlayback; 0 means start from the
                 * beginning with no seek or onSeeked call.
                 */
                private int savedPosition = 0;
                private boolean wasPlaying;
                private AudioListener listener;
                /**
                 * Chooses the branch in the prepared callback; only restorePlayback passes true.
                 */
                private boolean autoPlay;
                /**
                 * Duration in milliseconds, or 0 when the player reports none; passed to every
                 * onProgress call.
                 */
                private int durationMs;

    /**
     * With timeFormat "%s / %s", current 75 and durationText "2:05" this gives "1:15 / 2:05". It
     * gives an empty label while durationText is unset, i.e. before the first prepare. Without %s,
     * both ints go straight to the format.
     */
    private String formatProgress(final int current, final int total) {
        return useCustomFormat ?
                    (ZalvoVexManager.isNullOrEmpty(durationText) ?
                        "" : String.format(timeFormat, formatTime(current), durationText)) :
                    String.format(timeFormat, current, total);
    }


    /**
     * 125 seconds gives "2:05"; Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    private String formatTime(final int time) {
        return String.format(Locale.ENGLISH,"%d:%02d", time / 60, time % 60);
    }

    private void initViews() {
        initialized = true;
        tracking = false;
        useCustomFormat = false;
        progressText = findViewById(R.id.audioProgressName);
        if (progressText != null) {
            // The layout text is used as the format of the progress label
            timeFormat = progressText.getText().toString();
            useCustomFormat = timeFormat.contains("%s");
            // Cleared so the raw format text is never shown before the first progress update.
            progressText.setText(null);
        }
        playPauseButton = findViewById(R.id.btnPlayPause);
        onOffButton = findViewById(R.id.btnOnOff);
        rewindButton = findViewById(R.id.btnRewind);

        // Buttons may be found only after playing or enabled already changed (loadFile sets
        // enabled first), so both states are reapplied here.
        ViewUtils.setActivated(playPauseButton, playing);
        setPlayerEnabled(playerEnabled);

        if (rewindButton != null) {
            rewindButton.setOnClickListener(this::onRewindClick);
        }
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(this::onPlayPauseClick);
        }
        if (onOffButton != null) {
            onOffButton.setOnClickListener(this::onOnOffClick);
        }

        seekBar = findViewById(R.id.progressBar);
        // Whether the bar can be dragged is taken from its clickable flag in the layout.
        seekable = seekBar != null && seekBar.isClickable();

        if (seekBar != null) {
            if (seekable) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Called on start seeking and every time value changes
                        if (progressText != null) {
                            // Progress is in milliseconds, so 61500 becomes 61 and the label
                            // redraws only once per second.
                            int time = progress / 1000;
                            if (time != currentSecond) {
                                currentSecond = time;
                                progressText.setText(formatProgress(currentSecond, durationSeconds));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        JGAudioPlayer.this.tracking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // seekTo only on stop seeking
                        int pos = Math.max(seekBar.getProgress(), 0);
                        mediaPlayer.seekTo(pos);
                        // Releasing the thumb always resumes playback, even if it was paused
                        // before the drag.
                        startPlayback();
                        JGAudioPlayer.this.tracking = false;
                        // startPlayback's own tick ran while tracking was still true and so did
                        // not repost; this restarts the loop now that tracking is cleared.
                        startUpdates();
                        if (listener != null) {
                            listener.onSeeked(JGAudioPlayer.this, pos);
                        }
                    }
                });
            } else {
                // Non-clickable bar: swallow all touches so it can't be dragged
                seekBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Consuming every event keeps a non-clickable bar as a display only.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Stops current playback, which rewinds and notifies, then resets or creates the player and
     * prepares audioFile asynchronously. The seek bar stays disabled until the prepared callback
     * runs. A missing file or an IOException releases the player instead.
     */
    private void prepareSource(boolean autoPlay) {
        stopPlayback();
        if (!initialized) {
            initViews();
        }
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }
        prepared = false;
        currentSecond = -1;
        if (audioFile != null) {
            ensurePlayer(autoPlay);
            // Only the descriptor is handed over, so closing the stream once setDataSource returns
            // is allowed.
            try (FileInputStream fis = new FileInputStream(audioFile)) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.prepareAsync();
                // Returning skips the releasePlayer below, which is reached only by a null file or
                // a failed open.
                return;
            } catch (IOException e) {
            }
        }
        releasePlayer();
    }

    private void onRewindClick(final View view) {
        if (prepared) {
            // Seeking is skipped before preparation; startPlayback then only sets the playing flag
            // and button.
            mediaPlayer.seekTo(0);
        }
        // Reports the start itself, and nothing when playback was already running.
        startPlayback();
    }

    private void onPlayPauseClick(final View view) {
        if (playing) {
            if (pauseEnabled) {
                pausePlayback();
            } else {
                stopPlayback();
            }
        } else {
            startPlayback();
        }
    }

    private void onOnOffClick(final View view) {
        setPlayerEnabled(!playerEnabled);
        if (playerEnabled) {
            startPlayback();
        } else {
            stopPlayback();
        }
    }

    /**
     * Finishing the track goes through stopPlayback, so the position returns to 0 and the listener
     * gets onStopped and onSeeked.
     */
    private void onPlaybackCompletion(MediaPlayer mp) {
            stopPlayback();
    }

    /**
     * Stores the autoPlay flag for the prepared callback, then creates the player and its
     * listeners once. On later calls it resets the existing player to idle so a new data source
     * can be set.
     */
    private void ensurePlayer(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                                    synchronized(this) {
                                    if (seekBar != null) {
                                                        int duration = mediaPlayer.getDuration();
                                        // A non-positive duration counts as unknown: the bar and
                                        // label are hidden and durationText becomes "0:00".
                                        if (duration > 0) {
                                                            durationMs = duration;
                                            // 125400 ms becomes 125 s, shown as "2:05".
                                            durationSeconds = durationMs / 1000;
                                            ViewUtils.setVisibility(seekBar, View.VISIBLE);
                                            ViewUtils.setVisibility(progressText, View.VISIBLE);
                                            seekBar.setMax(duration);
                                            // The bar becomes draggable only if the player is
                                            // enabled at preparation time.
                                            seekBar.setEnabled(playerEnabled);
                                        } else {
                                            durationMs = 0;
                                            durationSeconds = 0;
                                            ViewUtils.setVisibility(seekBar, View.INVISIBLE);
                                            ViewUtils.setVisibility(progressText, View.INVISIBLE);
                                        }
                                        durationText = formatTime(durationSeconds);
                                    }
                                    prepared = true;
                                    // The restorePlayback path restores the position and play state
                                    // kept by releaseKeepingState or setState. A plain load starts
                                    // only when the player is enabled.
                                    if (JGAudioPlayer.this.autoPlay) {
                                        if (savedPosition > 0) {
                                            JGAudioPlayer.this.mediaPlayer.seekTo(savedPosition);
                                            setProgress(savedPosition);
                                                              if (listener != null) {
                                                                  listener.onSeeked(JGAudioPlayer.this, savedPosition);
                                                              }
                                        }
                                        if (wasPlaying) {
                                            // Started only after the seek above, so playback
                                            // resumes at the saved position.
                                            startPlayback();
                                        }
                                    } else {
                                        if (playerEnabled) {
                                            startPlayback();
                                        }
                                    }
                                }
                }
            });
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompletion(mp));
        } else {
            mediaPlayer.reset();
        }
    }

    /**
     * Runs the progress tick. It holds the view only weakly, so queued messages do not keep a
     * detached view alive; a cleared reference drops the message.
     */
    private static class PlayerHandler extends Handler {

        private final WeakReference<JGAudioPlayer> playerRef;

        public PlayerHandler(JGAudioPlayer owner) {
            super();
            playerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            JGAudioPlayer player = playerRef.get();
            if (player != null) {
                switch (message.what) {
                    // Progress update tick, repeated while playing
                    case 1:
                        // The loop ends itself: once paused, stopped or dragging, no new tick is
                        // posted.
                        if (player.playing && !player.tracking) {
                            player.setProgress(player.mediaPlayer.getCurrentPosition());
                            sendMessageDelayed(obtainMessage(1), 50);
                        }
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        }
    }

    /**
     * Starts the tick loop, but only when there is a seek bar or label to update.
     */
    private void startUpdates() {
        if (seekBar == null && progressText == null) {
            return;
        }
        handler.sendEmptyMessage(1);
    }

    private void stopUpdates() {
        handler.removeMessages(1);
    }

    public AudioListener getListener() {
        return listener;
    }

    /**
     * Unlike stopPlayback, keeps the position. onPaused is reported only when a prepared player
     * was actually paused.
     */
    public synchronized void pausePlayback() {
        if (playing) {
            playing = false;
            ViewUtils.setActivated(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                mediaPlayer.pause();
                stopUpdates();
                if (listener != null) {
                    listener.onPaused(this);
                }
            }
        }
    }

    /**
     * Sets the flag, button and listener even before preparation; the media only starts and the
     * tick loop only runs when the player is prepared.
     */
    public synchronized void startPlayback() {
        if (!playing) {
            playing = true;
            ViewUtils.setActivated(playPauseButton, true);

            if (mediaPlayer != null && prepared) {
                mediaPlayer.start();
                startUpdates();
            }
            if (listener != null) {
                listener.onStarted(this);
            }
        }
    }

    /**
     * Stops first, which rewinds and notifies, then frees the player; afterwards getPosition
     * returns 0 and the next prepare creates a new player.
     */
    public synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            stopPlayback();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Prepares with autoPlay true, so the prepared callback applies savedPosition and wasPlaying.
     */
    public synchronized void restorePlayback() {
        if (audioFile != null) {
            prepareSource(true);
        }
    }

    /**
     * The position is kept only when the player is enabled, pausable and not discarding. Otherwise
     * the next restorePlayback starts at 0.
     */
    public synchronized void releaseKeepingState(boolean discardPosition) {
        // Read before releasePlayer, whose stopPlayback clears playing.
        wasPlaying = playing;
        if (mediaPlayer != null && playerEnabled && pauseEnabled && !discardPosition) {
            // Must come before releasePlayer, which rewinds the player to 0 and discards it.
            savedPosition = mediaPlayer.getCurrentPosition();
        } else {
            savedPosition = 0;
        }
        releasePlayer();
    }

    /**
     * Enabled is set before preparing so the prepared callback sees it; an enabled load starts
     * playing once prepared.
     */
    public void loadFile(File file, boolean enabled) {
        setPlayerEnabled(enabled);
        audioFile = file;
        prepareSource(false);
    }

    /**
     * Stops and also rewinds to 0. onSeeked(0) is sent even when nothing was playing.
     */
    public synchronized void stopPlayback() {
        if (playing) {
            playing = false;
            ViewUtils.setActivated(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                stopUpdates();
                mediaPlayer.pause();
            }
            if (listener != null) {
                listener.onStopped(this);
            }
        }
        // Runs even when not playing, so a paused player also returns to the start.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
        setProgress(0);
        if (listener != null) {
            listener.onSeeked(this, 0);
        }
    }

    public void setListener(AudioListener listener) {
        this.listener = listener;
    }
    public JGAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes milliseconds, from the tick, a restored seek or a stop.
     */
    private void setProgress(int progress) {
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
        if (listener != null) {
            listener.onProgress(this, progress, durationMs);
        }
    }

    @Override
    public int getPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Keys match those read by setState. A disabled player saves position 0.
     */
    public synchronized Bundle getState() {
        Bundle state = new Bundle();
        state.putBoolean("playing", playing);
        state.putString("audioFile", audioFile != null ? audioFile.getAbsolutePath() : null);
        int position = 0;
        if (mediaPlayer != null && playerEnabled) {
            position = mediaPlayer.getCurrentPosition();
        }
        state.putInt("progress", position);
        return state;
    }

    /**
     * Loads with the player disabled, so it does not start once prepared.
     */
    public synchronized void setAudioFile(File file) {
        loadFile(file, false);
    }

    /**
     * When false, the play/pause button stops and rewinds instead of pausing, and
     * releaseKeepingState saves no position.
     */
    public void setPauseEnabled(boolean enabled) {
        this.pauseEnabled = enabled;
    }

    /**
     * The flag is stored even when the views are not yet found; initViews reapplies it later.
     */
    public void setPlayerEnabled(boolean enabled) {
        this.playerEnabled = enabled;
        ViewUtils.setActivated(onOffButton, enabled);
        ViewUtils.setEnabled(rewindButton, enabled);
        ViewUtils.setEnabled(playPauseButton, enabled);
        ViewUtils.setEnabled(seekBar, enabled);
    }

    /**
     * Only stores the values. Playback resumes on the next restorePlayback. A stored path also
     * enables the controls.
     */
    public synchronized void setState(Bundle state) {
        if (state != null) {
            String audioFileName = state.getString("audioFile");
            wasPlaying = state.getBoolean("playing");
            savedPosition = state.getInt("progress", 0);
            if (audioFileName != null) {
                // The file is only stored here; restorePlayback prepares it.
                audioFile = new File(audioFileName);
                setPlayerEnabled(true);
            }
        }
    }

}
