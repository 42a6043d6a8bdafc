/*
 * Checks that the intro shows its unavailable frame and hides Enter when the test server does not
 * answer.
 */
package app.intro;

import android.app.Activity;

import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKIntroActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestSession;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class IntroOfflineTest {

    @BeforeClass
    public static void pointAtStoppedServer() throws Exception {
        TestSession.startServer();
        TestSession.stopServer();
    }

    @After
    public void tearDown() {
        TestSession.reset();
    }

    @Test
    public void unreachableServerShowsTheUnavailableFrame() {
        TestSession.knowIntroClip();
        Activity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        // The intro waits for level -2 here instead of the 3 the online tests reach; the idle then
        // lets the frame be laid out before visibility is read.
        TestSession.waitForLevel(-2, 30000);
        TestSession.idle(1000);

        assertTrue(intro.findViewById(R.id.serverUnavailableFrame).isShown());
        assertFalse(intro.findViewById(R.id.btnEnter).isShown());
    }
}
