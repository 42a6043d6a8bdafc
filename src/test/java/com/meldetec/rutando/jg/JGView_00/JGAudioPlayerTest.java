/*
 * Builds JGAudioPlayer views directly, with or without the inflated controls layout, and records
 * the listener callbacks in one list as "started", "paused" and "stopped". setUp has the shadow
 * media player report a 10 s length for any source. It also writes a 64-byte file of zeros to the
 * cache for the player to load. The shadow takes its length from the provider, so the file's
 * content does not matter.
 */
package com.meldetec.rutando.jg.JGView_00;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;

import com.meldetec.rutando.visitaTarazona.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import listeners.AudioListener;
import listeners.PositionSource;

/**
 * The audio player's controls and the events they report.
 */
@RunWith(RobolectricTestRunner.class)
public class JGAudioPlayerTest {
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty event list.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private File audio;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        context = RuntimeEnvironment.getApplication();
        audio = new File(context.getCacheDir(), "clip.wav");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[64]);
        }
    }

    private JGAudioPlayer player(boolean withControls) {
        JGAudioPlayer player = new JGAudioPlayer(context, null);
        if (withControls) {
            // Attaching to the player makes the controls its children, so findViewById on the
            // player finds btnPlayPause.
            LayoutInflater.from(context).inflate(R.layout.jgview_00_audio_player_controls, player, true);
        }
        player.setListener(new AudioListener() {
            @Override
            public void onStarted(PositionSource track) {
                events.add("started");
            }

            @Override
            public void onPaused(PositionSource track) {
                events.add("paused");
            }

            @Override
            public void onStopped(PositionSource track) {
                events.add("stopped");
            }
        });
        return player;
    }

    @Test
    public void playPauseReportsEachChangeOnce() {
        JGAudioPlayer player = player(true);
        // With true, loading starts playback once the main looper has run, which is why the idle
        // comes before reading the state.
        player.loadFile(audio, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getState().getBoolean("playing"));

        // The first click pauses and the second resumes; after setPauseEnabled(false) the third
        // click stops instead, and each change is reported once, after the "started" from loading.
        player.findViewById(R.id.btnPlayPause).performClick();
        player.findViewById(R.id.btnPlayPause).performClick();
        player.setPauseEnabled(false);
        player.findViewById(R.id.btnPlayPause).performClick();
        assertEquals(List.of("started", "paused", "started", "stopped"), events);
        assertFalse(player.getState().getBoolean("playing"));
    }

    @Test
    public void disabledPlayerStartsWithItsControlsDisabled() {
        JGAudioPlayer player = player(true);
        player.loadFile(audio, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Loading with false leaves the play button disabled and nothing playing.
        assertFalse(player.findViewById(R.id.btnPlayPause).isEnabled());
        assertFalse(player.getState().getBoolean("playing"));
    }

    @Test
    public void playerWithoutControlsPlays() {
        // Without the controls layout there is no btnPlayPause, yet loading with true still plays.
        JGAudioPlayer player = player(false);
        player.loadFile(audio, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getState().getBoolean("playing"));
    }
}
