/*
 * Tests the guide screen of guide 101 and its point lists under Robolectric. setUp opens the main
 * screen with MainScreen.open, calls openGuide as the home screen does, and finds the
 * GuideFragment by tag. PlatformBack replaces Robolectric's back handling on Activity with the
 * real Activity.onBackPressed, so back pops the fragment back stack; MainScreenTest also uses it.
 * Tests reach views through the fragment's root view, click them, wait with TestSession.idle, and
 * check fragments by tag, adapter rows, dialogs and intents. Location tests grant or deny fine
 * location and feed SensorHub a simulated position before opening a list.
 */
package app.guide2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldetec.rutando.jg.JGView_00.JGComboView;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKHelpActivity;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import app.MainScreen;
import app.TestSession;
import app.fragment.BaseFragment;
import app.guides.GuideItem;
import app.poi.PoiInfoView;
import app.sensor.SensorHub;
import app.template.ProviderConfig;
import app.zalvovex.ZalvoVexManager;
import deeplink.DeepLink;
import geo.GeoPoint;
import guide.ItemData;
import model.ComboEntry;
import r1.FilterGroup;

/**
 * The guide screen of guide 101 opened as the home screen opens a guide, and its POI list.
 * Back runs the platform's Activity.onBackPressed, which pops the fragment back stack as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuideScreenTest.PlatformBack.class)
public class GuideScreenTest {
    /**
     * Shadow for Activity, installed for every test here through the class-level Config.
     */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            // The reflector with a @Direct method calls the real framework onBackPressed rather
            // than dispatching back into this shadow, which would call itself again.
            reflector(DirectBack.class, activity).onBackPressed();
        }

        @ForType(Activity.class)
        interface DirectBack {
            @Direct
            void onBackPressed();
        }
    }

    /**
     * The user position as x then y. x goes first to simulateLocation, and the east offsets used
     * later are added to x.
     */
    private static final GeoPoint USER = new GeoPoint(-1.7230, 41.9054);

    private SKMainActivity main;
    private BaseFragment guideScreen;

    @Before
    public void setUp() throws Exception {
        main = MainScreen.open(101);
        GuideItem guide = MainScreen.guide(101);
        // The filter and provider arguments are null or created from null; only the guide and its
        // package and program ids matter here.
        main.openGuide(guide, guide.getPackageId(), guide.getProgramId(), null, null, ProviderConfig.create(null));
        TestSession.idle(1500);
        guideScreen = (BaseFragment) main.getFragmentManager().findFragmentByTag("GuideFragment");
        assertNotNull(guideScreen);
    }

    @After
    public void tearDown() {
        TestSession.stopServer();
        TestSession.reset();
    }

    private ViewGroup map() {
        // Map markers are the direct children of mapView, which the marker test counts and casts.
        return guideScreen.getView().findViewById(R.id.mapView);
    }

    private BaseFragment openList() {
        // Tapping the list button must add POIListFragment; after an idle of 1000 it is looked up
        // by tag, and the test stops here if it is missing.
        guideScreen.getView().findViewById(R.id.btnShowPOIList).performClick();
        TestSession.idle(1000);
        BaseFragment list = (BaseFragment) main.getFragmentManager().findFragmentByTag("POIListFragment");
        assertNotNull(list);
        return list;
    }

    private static ListView rows(BaseFragment list) {
        return list.getView().findViewById(R.id.listView);
    }

    private static String name(ListView rows, int position) {
        // Each adapter item is cast to ItemData, so the list adapter must hold ItemData rows.
        return ((ItemData) rows.getAdapter().getItem(position)).getName();
    }

    @Test
    public void backReturnsToTheHomeScreenWhereHelpOpensTheHomeSection() {
        main.findViewById(R.id.btnMainBack).performClick();
        TestSession.idle(1500);
        assertNull(main.getFragmentManager().findFragmentByTag("GuideFragment"));
        assertTrue(main.findViewById(R.id.guideList).isShown());

        main.findViewById(R.id.btnMainHelp).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(SKHelpActivity.class.getName(), help.getComponent().getClassName());
        // The help extra is read with a default of 0, so a missing extra fails the check for 1.
        assertEquals(1, help.getIntExtra("com.example.rutando.JGHelpActivity.default", 0));
    }

    private int layoutListeners() {
        // Reads ViewTreeObserver's private mOnGlobalLayoutListeners by reflection. The field is
        // null until a listener is added, which counts as 0; otherwise its size is used.
        Object listeners = ReflectionHelpers.getField(main.getWindow().getDecorView().getViewTreeObserver(),
                "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    @Test
    public void guideOpenedAgainFromHomeLeavesNoLayoutListenerOfTheOldHome() {
        // The count with the guide shown once must match the count after going home and reopening.
        // Any global layout listener the old home left behind would raise it.
        int guideShown = layoutListeners();
        main.findViewById(R.id.btnMainBack).performClick();
        TestSession.idle(1500);
        GuideItem guide = MainScreen.guide(101);
        main.openGuide(guide, guide.getPackageId(), guide.getProgramId(), null, null, ProviderConfig.create(null));
        TestSession.idle(1500);
        assertEquals(guideShown, layoutListeners());
    }

    @Test
    public void cardTypeWithNoScreenIsNotStackedSoBackLeavesTheGuide() {
        GuideItem guide = MainScreen.guide(101);
        // openCard with an empty name and type 3 returns false. Back then leaves the guide
        // entirely, which shows nothing was pushed for the card.
        assertFalse(main.openCard("", 3, 101, guide.getPackageId(), guide.getProgramId(), null, null, null, null));
        main.findViewById(R.id.btnMainBack).performClick();
        TestSession.idle(1500);
        assertNull(main.findNavEntry("GuideFragment"));
    }

    @Test
    public void guideListBannerShowsNoRawPlaceholder() {
        // The showList link with guide=101 must open GuideListFragment with the guide's title in
        // its banner.
        assertTrue(main.openLink(new DeepLink("showList://?guide=101"), null, false));
        TestSession.idle(1500);
        View list = main.getFragmentManager().findFragmentByTag("GuideListFragment").getView();
        assertEquals("Old town walk", ((TextView) list.findViewById(R.id.bannerTitle)).getText().toString());
        // The second banner line must not contain $[, the opening of an unresolved template
        // placeholder.
        assertFalse(((TextView) list.findViewById(R.id.bannerTitle2)).getText().toString().contains("$["));
    }

    @Test
    public void showsAMarkerPerPoiAndAMarkerOpensItsCard() {
        // Four markers, all visible; every child is cast to PoiInfoView, so the map must hold no
        // other views.
        assertEquals(4, map().getChildCount());
        PoiInfoView square = null;
        for (int i = 0; i < map().getChildCount(); i++) {
            PoiInfoView marker = (PoiInfoView) map().getChildAt(i);
            assertEquals(View.VISIBLE, marker.getVisibility());
            if (marker.getItem().getName().equals("Main square"))
                square = marker;
        }
        // Tapping the icon inside the Main square marker must open CardFragment.
        square.findViewById(R.id.btnIcon).performClick();
        TestSession.idle(1500);
        assertNotNull(main.getFragmentManager().findFragmentByTag("CardFragment"));
    }

    @Test
    public void listFiltersBySearchAndComboAndReturnsTheTappedPoi() {
        BaseFragment list = openList();
        ListView rows = rows(list);
        assertEquals(4, rows.getAdapter().getCount());

        ((SearchView) list.getView().findViewById(R.id.searchView)).setQuery("cath", false);
        TestSession.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("Cathedral", name(rows, 0));
        ((SearchView) list.getView().findViewById(R.id.searchView)).setQuery("", false);
        TestSession.waitFor(() -> rows.getAdapter().getCount() == 4);

        // the first combo (filters come by key: the area's, p101_1) and its second entry: the centre
        ViewGroup filters = list.getView().findViewById(R.id.filterPanel);
        assertTrue(filters.getChildCount() > 0);
        ((Spinner) filters.getChildAt(0).findViewById(R.id.itemList)).setSelection(1);
        TestSession.idle(500);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Cathedral", name(rows, 1));

        String cathedral = name(rows, 1);
        // getView builds a fresh row for position 1. Clicking it must return to the guide screen
        // with selectedPoi visible and showing the same name.
        rows.getAdapter().getView(1, null, rows).performClick();
        TestSession.idle(1500);
        TextView selected = guideScreen.getView().findViewById(R.id.selectedPoi);
        assertEquals(cathedral, selected.getText().toString());
        assertEquals(View.VISIBLE, selected.getVisibility());
    }

    @Test
    public void comboWithoutANoSelectionEntryReportsTheChoice() {
        ViewGroup filters = openList().getView().findViewById(R.id.filterPanel);
        // The combo is inflated with attachToRoot false and then added, so it sits in the filter
        // panel beside the list's own combos.
        JGComboView combo = (JGComboView) LayoutInflater.from(main).inflate(R.layout.jgview_04_poi_list_combo, filters, false);
        filters.addView(combo);
        // Group key t with entries 1 and 2. Selecting index 1 must report the group key joined
        // with the entry id, t2, since this group has no no-selection entry.
        FilterGroup types = new FilterGroup("t");
        types.addEntry(new ComboEntry(1, "Monuments"));
        types.addEntry(new ComboEntry(2, "Churches"));
        List<String> keys = new ArrayList<>();
        // The listener is set before setItem so any callback raised while the item is set is also
        // recorded.
        combo.setListener((view, key) -> keys.add(key));
        combo.setItem(types);
        ((Spinner) combo.findViewById(R.id.itemList)).setSelection(1);
        TestSession.idle(500);
        assertTrue(keys.contains("t2"));
    }

    @Test
    public void nearMeSortsByDistanceFromTheSimulatedLocation() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // SensorHub is initialised on this activity after the permission is granted, and only then
        // is the position simulated.
        SensorHub.init(main);
        SensorHub.getInstance().simulateLocation(USER.x, USER.y, 0);
        BaseFragment list = openList();
        list.getView().findViewById(R.id.viewNearMe).performClick();
        TestSession.idle(500);

        ListView rows = rows(list);
        // Each row's distance from USER must be at least the previous one, starting from 0, so the
        // list runs nearest first.
        float last = 0;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ItemData poi = (ItemData) rows.getAdapter().getItem(i);
            float distance = USER.distanceTo(poi.getLocation());
            assertTrue(distance >= last);
            last = distance;
        }
        ItemData nearest = (ItemData) rows.getAdapter().getItem(0);
        assertEquals("Old bridge", nearest.getName());
        TextView label = rows.getAdapter().getView(0, null, rows).findViewById(R.id.distanceLabel);
        // The row's label must equal the string ZalvoVexManager formats for that distance, so
        // format and unit come from the same place.
        assertEquals(ZalvoVexManager.getInstance().formatDistanceWithUnit(USER.distanceTo(nearest.getLocation())),
                label.getText().toString());
    }

    /** Near-me on, then off: a later move of the user changes no distance in the list. */
    private static void assertNearMeOffStopsFollowing(BaseFragment list, double east) {
        View nearMe = list.getView().findViewById(R.id.viewNearMe);
        // Two clicks turn near-me on and then off. The first row's distance is read, the user
        // moves east by the given amount, and the distance must stay exactly equal, with a delta
        // of 0.
        nearMe.performClick();
        TestSession.idle(500);
        nearMe.performClick();
        ItemData poi = (ItemData) rows(list).getAdapter().getItem(0);
        float distance = poi.getDistance();
        SensorHub.getInstance().simulateLocation(USER.x + east, USER.y, 0);
        TestSession.idle(500);
        assertEquals(distance, poi.getDistance(), 0f);
    }

    @Test
    public void nearMeOffStopsFollowingTheLocationInBothLists() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorHub.init(main);
        SensorHub.getInstance().simulateLocation(USER.x, USER.y, 0);
        // The two lists use offsets 0.01 and 0.02. The second move is then a real change from the
        // position the first one left, not a repeat of it.
        assertNearMeOffStopsFollowing(openList(), 0.01);

        assertTrue(main.openLink(new DeepLink("showList://?guide=101"), null, false));
        TestSession.idle(1500);
        assertNearMeOffStopsFollowing((BaseFragment) main.getFragmentManager().findFragmentByTag("GuideListFragment"), 0.02);
    }

    @Test
    public void refusedLocationPermissionShowsTheAlert() {
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseFragment list = openList();
        list.getView().findViewById(R.id.viewNearMe).performClick();
        // a dismissed prompt answers with no results: nothing to show yet
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Request code 1 with an empty results array must leave the latest dialog unchanged.
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[0]);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // An explicit denial must then show an alert whose message is the
        // view_04_alert_gps_permission_message text.
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertEquals(ZalvoVexManager.getInstance().getText("view_04_alert_gps_permission_message"),
                shadowOf(alert).getMessage().toString());
    }
}
