/*
 * Holds one static ContentServer and ties the app's session to it. startServer() starts the server
 * on a free port, publishes its URL through the ChannelConfig system property and, if a session
 * already exists, reruns the app's startup. reset() cancels the session's timer and sets each
 * singleton's static field to null by reflection, so the next Application.onCreate builds them
 * anew. The wait helpers pump Robolectric's paused main looper in 50 ms steps, sleeping 20 ms of
 * real time between steps so server and download threads can progress. Each wait first
 * re-registers free storage.
 */
package app;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import app.config.ChannelConfig;
import app.config.Preferences;
import app.core.AutoRotation;
import app.core.CacheManager;
import app.download.ServerManager;
import app.download.SessionListenerAdapter;
import app.download.SessionManager;
import app.intro.AppConfig;
import app.sensor.SensorHub;
import app.zalvovex.AppState;
import app.zalvovex.ZalvoVexManager;
import com.meldetec.rutando.visitaTarazona.R;
import contentserver.ContentServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the content-server stand-in and the app's session against it. The app's
 * singletons outlive a test under Robolectric, so reset() clears them after each test and the next
 * test's Application starts them again.
 */
public final class TestSession {

    private static ContentServer server;

    private TestSession() {
    }

    /**
     * Tells Robolectric's MediaPlayer the launcher's intro clip (res/raw/intro, 1 s), which the
     * intro plays as it starts.
     */
    public static void knowIntroClip() {
        // The key is the android.resource URI built from the package name and the resource id; it
        // must match the URI the intro hands to MediaPlayer for the 1000 ms info to apply.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.intro),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Starts the stand-in on a free loopback port and points the channel at it. Called before the
     * Application exists (@BeforeClass) the app starts against it; called later, the app's startup
     * runs again against it.
     */
    public static ContentServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the chosen URL is published through the
        // property rather than fixed.
        server = ContentServer.start(0);
        System.setProperty(ChannelConfig.LOCAL_URL_SETTING, server.getUrl());
        // With no session yet, the Application has not started and will read the property on its
        // own; otherwise startup reruns against the new port.
        if (SessionManager.getInstance() != null) {
            restart();
        }
        return server;
    }

    /**
     * Stops the stand-in; the channel setting still names its port, where nothing answers now.
     */
    public static void stopServer() {
        if (server != null) {
            server.stop();
            // Clearing the field makes a second call do nothing.
            server = null;
        }
    }

    /**
     * Clears the singletons and runs the Application's startup again.
     */
    public static void restart() {
        reset();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Stops the session's timer and clears the singletons; call in @After.
     */
    public static void reset() {
        SessionManager session = SessionManager.getInstance();
        // The timer is read from the session's private "timer" field and cancelled, so no further
        // scheduled task runs after the singletons are cleared.
        if (session != null) {
            ((Timer) read(session, "timer")).cancel();
        }
        // Each field must exist under exactly this name; otherwise getDeclaredField fails and
        // reset throws IllegalStateException.
        clear(SessionManager.class, "instance");
        clear(ZalvoVexManager.class, "instance");
        clear(Preferences.class, "instance");
        clear(CacheManager.class, "instance");
        clear(AutoRotation.class, "instance");
        clear(AppState.class, "instance");
        clear(AppConfig.class, "prefs");
        clear(SensorHub.class, "instance");
    }

    /**
     * Runs the main looper until the current channel reports the level.
     */
    public static void waitForLevel(int level, long timeoutMs) {
        freeSpace();
        // A one-element array lets the anonymous listener store the level; MIN_VALUE marks that
        // nothing has been reported yet and appears in the timeout message.
        final int[] current = {Integer.MIN_VALUE};
        SessionListenerAdapter listener = new SessionListenerAdapter() {
            @Override
            public void onLevel(ServerManager source, int newLevel) {
                current[0] = newLevel;
            }
        };
        // The listener hears only the current channel and is removed in finally, so a timeout does
        // not leave it attached.
        SessionManager.getInstance().addListener(listener, SessionManager.getInstance().getCurrentChannel());
        try {
            // The deadline is measured in wall-clock time, not looper time.
            long end = System.currentTimeMillis() + timeoutMs;
            while (current[0] != level) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("channel level " + current[0] + ", waited for " + level);
                }
                step();
            }
        } finally {
            SessionManager.getInstance().removeListener(listener);
        }
    }

    /**
     * Runs the main looper until the condition holds, for a minute at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        // At most 600 rounds of idle(100), about a minute; the condition is checked once more for
        // the assert, so one that turns true in the last round still passes.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper for about ms of real and looper time, while other threads work.
     */
    public static void idle(long ms) {
        freeSpace();
        // The loop ends by the wall clock, and each step advances the looper by 50 ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /**
     * The device's storage reports free space (Robolectric reports none, and resets this per test).
     */
    private static void freeSpace() {
        // Path "/" with 1 << 20 = 1048576 as the block count, free blocks and available blocks.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    private static void step() {
        // idleFor moves the paused looper's clock forward 50 ms and runs the tasks due by then;
        // the sleep gives other threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than lost; the caller's loop carries on.
            Thread.currentThread().interrupt();
        }
    }

    private static Object read(Object target, String name) {
        try {
            // getDeclaredField searches only the object's own class, not its superclasses.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because the field is static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
