/*
 * Drives the launcher flow under Robolectric. setUp starts the server, opens the intro activity,
 * reports Wi-Fi and waits for the channel to reach level 3. enter taps the intro's enter button
 * and builds the main activity from the intent that tap started. The grid helpers scroll the
 * RecyclerView position by position and match a title view, so assertions work on visible text
 * such as status labels. Other tests build the main activity straight from deep link intents, or
 * rebuild it from a parceled saved state.
 */
package app.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.TestSession;
import app.download.SessionManager;
import app.fragment.BaseFragment;
import app.guide2.GuideScreenTest;
import app.intro.MainActivity;
import com.meldetec.library.extensions.gallery.JGGalleryView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen opened from the launcher against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Activity intro;
    private MainActivity main;
    /**
     * Kept so the restore test can pause, stop, save and destroy the same activity that enter
     * built.
     */
    private ActivityController<SKMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSession.startServer();
        TestSession.knowIntroClip();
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
        // getNextStartedActivity takes the intent the shadow recorded. The main activity is then
        // built from that same intent rather than launched by the platform.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertNotNull("Enter opens the main screen", next);
        controller = Robolectric.buildActivity(SKMainActivity.class, next).setup();
        main = controller.get();
        TestSession.idle(1000);
    }

    private RecyclerView list(int id) {
        return (RecyclerView) main.findViewById(id);
    }

    /** The grid's item whose text view textId shows that title, scrolled into view, or null. */
    private View item(int textId, String title) {
        RecyclerView grid = list(R.id.guideList);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view before its view holder is requested, because
            // findViewHolderForAdapterPosition gives null for positions not laid out.
            grid.scrollToPosition(i);
            TestSession.idle(50);
            View item = grid.findViewHolderForAdapterPosition(i).itemView;
            TextView name = item.findViewById(textId);
            // Items without a textId view are skipped, so guide tiles and link tiles can share the
            // grid and be searched by different ids; the first match wins.
            if (name != null && title.contentEquals(name.getText())) {
                return item;
            }
        }
        return null;
    }

    /** The links gallery's page with that title among the pages it holds now. */
    private static View page(JGGalleryView gallery, String title) {
        // Only the pages the gallery currently holds as children are searched, so a page must be
        // slid into that window before it can be found.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            if (title.contentEquals(((TextView) gallery.getChildAt(i).findViewById(R.id.linkTitle)).getText())) {
                return gallery.getChildAt(i);
            }
        }
        return null;
    }

    private View tile(String title) {
        return item(R.id.guideTitle, title);
    }

    private String status(String title) {
        View tile = tile(title);
        // Yields null when no tile has the title, so a status check against a missing tile fails
        // instead of throwing.
        return tile == null ? null : ((TextView) tile.findViewById(R.id.guideStatus)).getText().toString();
    }

    @Test
    public void enterShowsPackagesAndGuidesAndPackageTapSwitchesGrid() {
        enter();
        assertEquals(2, list(R.id.guidePackageList).getAdapter().getItemCount());
        assertEquals("Not downloaded", status("Old town walk"));
        assertNotNull(tile("Welcome"));

        // The child at index 1 is the second package, and its tap reloads the grid with that
        // package's guides only.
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
        // Tiles are looked up again after each wait, since the grid may rebind its views while the
        // status changes.
        tile("Museum route").findViewById(R.id.btnGuideAction).performClick();
        TestSession.waitFor(() -> "Installed".equals(status("Museum route")));

        tile("Museum route").findViewById(R.id.btnGuideDelete).performClick();
        // The delete tap must show a confirm dialog; its positive button starts the removal that
        // returns the tile to Not downloaded.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.waitFor(() -> "Not downloaded".equals(status("Museum route")));
    }

    @Test
    public void linkToGuideNotDownloadedWaitsOnPendingScreenThenOpensGuide() {
        // The link's host is the guide id and its server parameter names the current channel.
        // Guide 103 first shows on the pending screen with its title.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("showGuide://103?server="
                + SessionManager.getInstance().getCurrentChannel().getServerId()));
        main = Robolectric.buildActivity(SKMainActivity.class, link).setup().get();
        BaseFragment pending = main.findFragment("GuidePendingFragment");
        assertNotNull(pending);
        assertEquals("Museum route", ((TextView) pending.getView().findViewById(R.id.guideTitle)).getText().toString());

        // The pending screen gives way to the guide fragment once the guide can be opened, and
        // findNavEntry then reports id 103.
        TestSession.waitFor(() -> main.findFragment("GuideFragment") != null);
        assertEquals(103, main.findNavEntry("GuideFragment").getGuideId());
    }

    @Test
    public void linkWithNoScreenOrANonNumericIdOpensHome() {
        // Three inputs must all fall back to home: a web link, a non-numeric guide id, and the
        // same id with a program parameter.
        for (String link : new String[]{"https://www.example.org/", "showGuide://abc", "showGuide://abc?program=x"}) {
            main = Robolectric.buildActivity(SKMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            TestSession.idle(500);
            // The link string is the assertion message, so a failure names the input that broke.
            assertTrue(link, main.findViewById(R.id.guideList).isShown());
        }
    }

    @Test
    @Config(shadows = GuideScreenTest.PlatformBack.class)
    public void backFromPendingScreenAfterRestoreLeavesIt() {
        enter();
        assertTrue(main.openLink(new DeepLink("showGuide://103?server="
                + SessionManager.getInstance().getCurrentChannel().getServerId()), null, false));
        // the state comes back parceled, as after the process was stopped
        Bundle saved = new Bundle();
        // The activity is driven to destroy while saving its state. The bundle then goes through a
        // Parcel and is rebuilt with Bundle.CREATOR, so every saved value must survive real
        // parceling, not only live in memory.
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        main = Robolectric.buildActivity(SKMainActivity.class, main.getIntent()).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        main.onBackPressed();
        TestSession.idle(1500);
        assertNull(main.findFragment("GuidePendingFragment"));
    }

    @Test
    public void backFromHomeReturnsToIntro() {
        enter();
        // Back on the home grid finishes the main activity but must leave the intro running
        // beneath it.
        main.onBackPressed();
        TestSession.idle(500);
        assertTrue(main.isFinishing());
        assertTrue(!intro.isFinishing());
    }

    @Test
    public void channelLinksShowInGridAndGalleryAndATapStartsTheirAction() {
        enter();
        RecyclerView grid = list(R.id.guideList);
        // Two guide tiles plus three channel links make five grid items.
        assertEquals(2 + 3, grid.getAdapter().getItemCount());
        item(R.id.linkTitle, "Tourist office").performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The Tourist office link must start a dial intent carrying its phone number as a tel URI.
        assertEquals("tel:976000000", dial.getData().toString());

        JGGalleryView gallery = main.findViewById(R.id.linksGallery);
        assertEquals(3, gallery.getAdapter().getCount());
        // slideNext moves one page, and the idle lets the slide settle before the page is searched
        // among the gallery's children.
        gallery.slideNext();
        TestSession.idle(1500);
        View webPage = page(gallery, "Web site");
        // A top of 0 shows the page is laid out at the gallery's upper edge, not offset out of its
        // bounds.
        assertEquals("the page lies inside the gallery", 0, webPage.getTop());
        webPage.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/", web.getData().toString());

        gallery.slideNext();
        TestSession.idle(1500);
        // A gallery link to a guide leads to the pending screen, as a deep link to it does.
        page(gallery, "Museum route").performClick();
        TestSession.waitFor(() -> main.findFragment("GuidePendingFragment") != null);
    }
}
