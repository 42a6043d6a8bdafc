/*
 * Brings the app to its main screen for a test, with the requested guides already usable. It makes
 * every media source report a 10 s duration and the root storage report free space, then starts
 * the local ContentServer. It builds the intro and reports a Wi-Fi change, waits for the current
 * channel to reach level 3, then makes each guide usable and waits until it reports state 4.
 * Finally it clicks Enter and builds SKMainActivity from the intent the intro started. guide()
 * reads the same SessionManager singleton, so it only answers after open() has run in the current
 * test.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKIntroActivity;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import app.download.ServerManager;
import app.download.SessionManager;
import app.guides.GuideItem;

/**
 * Test helper: the stand-in up, the given guides downloaded, the launcher started and entered;
 * returns the main screen. MediaPlayer takes any source as a 10 s clip.
 */
public final class MainScreen {

    private MainScreen() {
    }

    public static SKMainActivity open(int... guideIds) throws Exception {
        // Every data source reports 10000 ms, so audio that any screen starts can be prepared
        // without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each of the three block counts is 1 << 20 = 1048576; this is registered before the intro
        // exists, so its startup already sees free space.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        TestSession.startServer();
        Activity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        SessionManager session = SessionManager.getInstance();
        // The level wait below counts on the session reacting to this reported Wi-Fi change.
        session.onConnectivityChanged(ConnectivityManager.TYPE_WIFI, false);
        TestSession.waitForLevel(3, 60000);
        ServerManager channel = session.getCurrentChannel();
        for (int id : guideIds) {
            GuideItem item = channel.getProjectData().getGuide(id);
            // tryUse is retried by waitFor, for up to a minute, until it returns true; the next
            // wait polls the same item until its state reads 4.
            TestSession.waitFor(() -> session.tryUse(item, channel, null));
            TestSession.waitFor(() -> item.getState() == 4);
        }
        intro.findViewById(R.id.btnEnter).performClick();
        // Robolectric records the intent the click started instead of launching it, so the main
        // activity is built from that intent and receives its extras.
        Intent next = shadowOf(intro).getNextStartedActivity();
        SKMainActivity main = Robolectric.buildActivity(SKMainActivity.class, next).setup().get();
        TestSession.idle(500);
        return main;
    }

    public static GuideItem guide(int id) {
        return SessionManager.getInstance().getCurrentChannel().getProjectData().getGuide(id);
    }

}
