package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.TestSession;
import app.download.SessionManager;
import app.fragment.BaseFragment;
import app.intro.MainActivity;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKIntroActivity;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;
import deeplink.DeepLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * The main screen opened from the launcher against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Activity intro;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSession.startServer();
        intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        SessionManager.getInstance().onConnectivityChanged(ConnectivityManager.TYPE_WIFI, false);
        TestSession.waitForLevel(3, 60000);
        TestSession.idle(1000);
    }

    @After
    public void tearDown() {
        TestSession.reset();
        TestSession.stopServer();
    }

    private void enter() {
        intro.findViewById(R.id.btnEnter).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull("Enter opens the main screen", next);
        main = Robolectric.buildActivity(SKMainActivity.class, next).setup().get();
        TestSession.idle(1000);
    }

    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            TestSession.idle(100);
        }
    }

    private RecyclerView list(int id) {
        return (RecyclerView) main.findViewById(id);
    }

    /** The tile of the guide with that title in the grid, or null. */
    private View tile(String title) {
        RecyclerView grid = list(R.id.guideList);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.guideTitle);
            if (name != null && title.contentEquals(name.getText())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private String status(String title) {
        View tile = tile(title);
        return tile == null ? null : ((TextView) tile.findViewById(R.id.guideStatus)).getText().toString();
    }

    @Test
    public void enterShowsPackagesAndGuidesAndPackageTapSwitchesGrid() {
        enter();
        assertEquals(2, list(R.id.guidePackageList).getAdapter().getItemCount());
        assertEquals("Not downloaded", status("Old town walk"));
        assertNotNull(tile("Welcome"));

        list(R.id.guidePackageList).getChildAt(1).performClick();
        TestSession.idle(1500);
        assertNotNull(tile("Museum route"));
        assertEquals(null, tile("Old town walk"));
    }

    @Test
    public void downloadRunsToInstalledAndDeleteAsksAndRemoves() {
        enter();
        list(R.id.guidePackageList).getChildAt(1).performClick();
        TestSession.idle(1500);
        tile("Museum route").findViewById(R.id.btnGuideAction).performClick();
        waitFor("installed", () -> "Installed".equals(status("Museum route")));

        tile("Museum route").findViewById(R.id.btnGuideDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> "Not downloaded".equals(status("Museum route")));
    }

    @Test
    public void linkToGuideNotDownloadedWaitsOnPendingScreenThenOpensGuide() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showGuide://103?server="
                + SessionManager.getInstance().getCurrentChannel().getServerId()));
        main = Robolectric.buildActivity(SKMainActivity.class, link).setup().get();
        BaseFragment pending = main.findEntry("GuidePendingFragment");
        assertNotNull(pending);
        assertEquals("Museum route", ((TextView) pending.getView().findViewById(R.id.guideTitle)).getText().toString());

        waitFor("the guide screen", () -> main.findEntry("GuideFragment") != null);
        assertEquals(103, main.getStatus("GuideFragment").getGuideId());
    }

    @Test
    public void backFromHomeReturnsToIntro() {
        enter();
        main.onBackPressed();
        TestSession.idle(500);
        assertTrue(main.isFinishing());
        assertTrue(!intro.isFinishing());
    }

    @Test
    public void phoneLinkStartsDial() {
        enter();
        assertTrue(main.applyFilter(new DeepLink("showPhone://976123456"), null, false));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:976123456", dial.getData().toString());
    }
}
