/*
 * Opens guide 101's viewpoint card on the main screen, with a simulated user location, and checks
 * the panorama fragment it shows. The checks cover banner and progress, the item list, the
 * minicard of a selected item with its distance, audio playback, and the next and previous
 * buttons. setUp finds the fragment by its tag after a 1500 ms idle. The helpers look views up
 * inside the fragment's view and select an item by its title.
 */
package app.pano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.MainScreen;
import app.TestSession;
import app.guides.GuideItem;
import app.sensor.SensorHub;
import app.zalvovex.ZalvoVexManager;
import geo.GeoPoint;
import guide.ItemData;

/**
 * The panorama screen of guide 101's viewpoint card, opened as a POI's card opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoScreenTest {
    /**
     * GeoPoint takes x then y, and simulateLocation receives them in that order; the distance test
     * measures from this point.
     */
    private static final GeoPoint USER = new GeoPoint(-1.7245, 41.9050);

    private PanoFragment pano;

    @Before
    public void setUp() throws Exception {
        SKMainActivity main = MainScreen.open(101);
        GuideItem guide = MainScreen.guide(101);
        // SensorHub must be initialised with the activity before getInstance is used, and the
        // location is set before the card opens, so distances are computed from USER.
        SensorHub.init(main);
        SensorHub.getInstance().simulateLocation(USER.x, USER.y, 0);
        main.openCard("c_view", 1, 101, guide.getPackageId(), guide.getProgramId(), null, "Viewpoint", null, null);
        TestSession.idle(1500);
        // A null lookup means the card did not show a panorama fragment under the tag
        // PanoFragment.
        pano = (PanoFragment) main.getFragmentManager().findFragmentByTag("PanoFragment");
        assertNotNull(pano);
    }

    @After
    public void tearDown() {
        // Stopping and resetting the session after each test makes the next setUp open the guide
        // from scratch.
        TestSession.stopServer();
        TestSession.reset();
    }

    private <T extends View> T view(int id) {
        return pano.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ListView list() {
        return view(R.id.listView);
    }

    /**
     * Scans the adapter linearly, comparing ItemData titles; an unknown title fails the test with
     * that title as the message.
     */
    private ARItem item(String title) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            ARItem item = (ARItem) list().getAdapter().getItem(i);
            if (((ItemData) item.getData()).getTitle().equals(title)) {
                return item;
            }
        }
        throw new AssertionError(title);
    }

    private void select(String title) {
        ARItem item = item(title);
        // Finds the row through ArItemAdapter.indexOf with the item's id, then clicks the row view
        // the adapter builds for that position. This runs the row's own click handler rather than
        // the ListView's item click. The 1000 ms idle lets the minicard and audio start.
        int position = ((ArItemAdapter) list().getAdapter()).indexOf(((ItemData) item.getData()).getId());
        list().getAdapter().getView(position, null, list()).performClick();
        TestSession.idle(1000);
    }

    @Test
    public void opensWithTitleAndItems() {
        assertEquals("Valley", text(R.id.bannerSubTitle));
        // "1 / 2" marks the first of two panoramas.
        assertEquals("1 / 2", text(R.id.progressText));
        // every POI but the excluded viewpoint
        assertEquals(3, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, view(R.id.btnShowItemList).getVisibility());
    }

    @Test
    public void selectedItemShowsMinicardWithDistanceFromUser() {
        select("Cathedral");
        PoiMinicardView minicard = view(R.id.minicardView);
        assertEquals(View.VISIBLE, minicard.getVisibility());
        assertEquals("Cathedral", ((TextView) minicard.findViewById(R.id.minicardTitle)).getText().toString());
        GeoPoint cathedral = ((ItemData) item("Cathedral").getData()).getLocation();
        // The expected text comes from ZalvoVexManager's own formatting of
        // USER.distanceTo(cathedral), so the check holds whatever unit the manager picks.
        assertEquals(ZalvoVexManager.getInstance().formatDistanceWithUnit(USER.distanceTo(cathedral)),
                ((TextView) minicard.findViewById(R.id.minicardDistance)).getText().toString());
    }

    @Test
    public void itemWithoutAudioPlaysItsTargetClip() {
        List<DataSource> played = new ArrayList<>();
        // The provider records each source the shadow player is asked to open and reports a 10 s
        // clip, so selecting Cathedral must open exactly one source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        select("Cathedral");
        assertEquals(1, played.size());
    }

    @Test
    public void nextAndPreviousChangePanorama() {
        view(R.id.btnNext).performClick();
        TestSession.idle(500);
        assertEquals("Old town", text(R.id.bannerSubTitle));
        assertEquals("2 / 2", text(R.id.progressText));
        // On the last panorama Next is disabled rather than hidden.
        assertFalse(view(R.id.btnNext).isEnabled());
        view(R.id.btnPrevious).performClick();
        TestSession.idle(500);
        assertEquals("Valley", text(R.id.bannerSubTitle));
    }

    @Test
    public void audioButtonTurnsThePoiAudioOnAndOff() {
        select("Main square");
        PoiMinicardView minicard = view(R.id.minicardView);
        // Selecting Main square starts its audio, and the fragment's btnAudio stops the minicard's
        // player.
        assertTrue(minicard.getAudioPlayer().getState().getBoolean("playing"));
        view(R.id.btnAudio).performClick();
        assertFalse(minicard.getAudioPlayer().getState().getBoolean("playing"));
    }
}
