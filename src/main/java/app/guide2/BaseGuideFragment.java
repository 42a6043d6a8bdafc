/*
 * Shows a guide's POIs as markers in a view group. Each marker is placed by a flat projection of
 * its coordinates, centred on the bounding box of all POIs, and a scale view is kept in step. The
 * repository, made through the host, loads the POIs. Once they load, markers are created and
 * placed and any "poi" parameter of the navigation entry is selected. Markers are re-placed
 * whenever the map view changes size. Tapping a marker selects it and may open its card; the list
 * button pushes a POI list fragment, whose result arrives in onReplaced.
 */
package app.guide2;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.jg.JGView_04.ScaleView;
import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;
import java.util.List;

import app.fragment.BaseFragment;
import app.guides.GuideItem;
import app.guides.GuideRepository;
import app.intro.MainActivity;
import app.poi.PoiInfoView;
import app.poi.PoiListFragment;
import app.zalvovex.ViewUtils;
import app.zendano.ZendaNoAdapter;
import app.zendano.ZendaNoFragment;

import geo.GeoPoint;

import guide.GuideListenerAdapter;
import guide.ItemData;

import poi.PoiListAdapter;

import result.RepositoryResult;

/**
 * Stand-in for the map renderer: the guide screen shows the guide's POIs as markers placed by
 * their coordinates only, on a plain map of the area they cover, with its scale. A marker opens
 * the POI's card; the list button opens the POI list over this screen (the number list in a
 * numeric guide), and the POI chosen there is selected on return.
 */
public class BaseGuideFragment extends BaseFragment {

    /**
     * Approximate length of one degree of latitude in metres; longitude spans are also scaled by
     * the cosine of the mean latitude.
     */
    private static final double METRES_PER_DEGREE = 111320.0;

    private GuideRepository repository;
    private ViewGroup mapView;
    private ScaleView scaleView;
    private TextView selectedView;
    private final ArrayList<PoiInfoView> markers = new ArrayList<>();
    /**
     * Bounding box of the loaded POIs in degrees, with x as longitude and y as latitude;
     * addMarkers fills it.
     */
    private double west, east, south, north;

    public static BaseGuideFragment newInstance() {
        return new BaseGuideFragment();
    }

    @Override
    protected String getScreenName() {
        return "GuideFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jgview_04_guide, container, false);
        MainActivity.NavEntry entry = getNavEntry();
        mapView = (ViewGroup) view.findViewById(R.id.mapView);
        scaleView = (ScaleView) view.findViewById(R.id.scaleView);
        selectedView = (TextView) view.findViewById(R.id.selectedPoi);
        GuideItem guide = entry.getGuide();
        if (guide != null) {
            ViewUtils.setText((TextView) view.findViewById(R.id.bannerTitle), guide.getName());
            guide.release();
        }
        ViewUtils.setOnClick(view.findViewById(R.id.btnShowPOIList), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPoiList();
            }
        });
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The projection depends on the map's size, so only a size change re-places the
                // markers, not a move.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                    placeMarkers();
            }
        });
        repository = host.createRepository(entry.getGuideId(), entry.getProject());
        repository.addListener(new GuideListenerAdapter() {
            @Override
            public void onLoaded(GuideRepository repository, RepositoryResult result) {
                // A null result leaves the map without markers.
                if (result != null) {
                    addMarkers(repository.getItems(null));
                    // A deep link to a POI of the guide selects it.
                    select(getNavEntry().getParam("poi", null));
                }
            }
        });
        repository.load();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Each marker is taken out of the map view before the list is cleared.
        for (PoiInfoView marker : markers)
            marker.removeFrom(mapView);
        markers.clear();
        if (repository != null) {
            // The host made the repository and gets it back here. The field is cleared so that
            // showPoiList does nothing afterwards.
            host.releaseRepository(repository);
            repository = null;
        }
        super.onDestroyView();
    }

    /**
     * The POI list hands back the POI chosen ("poiId", none when closed) and its near-me option.
     */
    @Override
    public void onReplaced(Bundle state, String tag) {
        if (state != null) {
            // gpsOptionId carries the near-me option chosen in the list. When poiId is missing,
            // select() clears the selection.
            host.setLocationMode(state.getInt("gpsOptionId"), false);
            select(state.getString("poiId"));
        }
    }

    private void showPoiList() {
        if (repository == null)
            return;
        List items = repository.getItems(new ItemData.Options(true));
        // Numeric guides get the number list and others the POI list; both slide in from below and
        // hand their choice back through onReplaced.
        if (repository.isNumeric()) {
            host.addEntry(ZendaNoFragment.newInstance(new ZendaNoAdapter(items, 0, getActivity()),
                    repository.getFilters(), null, true), "ZendaNoFragment",
                    R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
        } else {
            host.addEntry(PoiListFragment.newInstance(new PoiListAdapter(items, 0, getActivity()),
                    repository.getFilters(), null, false), "POIListFragment",
                    R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
        }
    }

    private void addMarkers(List<ItemData> pois) {
        // The box starts inverted so the first POI sets all four edges. With no POIs it stays
        // inverted, but placeMarkers then returns early because no markers exist.
        west = south = Double.MAX_VALUE;
        east = north = -Double.MAX_VALUE;
        for (ItemData poi : pois) {
            GeoPoint point = poi.getLocation();
            west = Math.min(west, point.x);
            east = Math.max(east, point.x);
            south = Math.min(south, point.y);
            north = Math.max(north, point.y);
        }
        for (ItemData poi : pois) {
            final PoiInfoView marker = new PoiInfoView(getContext());
            marker.setItem(poi);
            marker.setOnClickListener(markerListener);
            // The runnable places the marker with the same projection placeMarkers uses;
            // markers.size() is its index among the markers added so far.
            marker.addTo(mapView, markers.size(), new Runnable() {
                @Override
                public void run() {
                    marker.setPosition(toScreen(marker.getGeoCenter()));
                }
            });
            markers.add(marker);
        }
        placeMarkers();
    }

    /**
     * Metres per pixel that fit the area in four fifths of the map.
     */
    private double getScale() {
        // East-west extent in metres at the mean latitude. Example: 0.01° of longitude at latitude
        // 60° gives 0.01 × 111320 × 0.5 = 556.6 m.
        double width = (east - west) * METRES_PER_DEGREE * Math.cos(Math.toRadians((south + north) / 2));
        double height = (north - south) * METRES_PER_DEGREE;
        // The larger ratio wins, so both extents fit. Example: 556.6 m by 556.6 m in a 1000 × 800
        // px map gives max(556.6/800, 556.6/640) = 0.87 m per px.
        double scale = Math.max(width / (mapView.getWidth() * 0.8), height / (mapView.getHeight() * 0.8));
        // A single POI, or POIs sharing one point, give zero extent, so 1 m per px is used instead
        // of zero.
        return scale > 0 ? scale : 1;
    }

    private PointF toScreen(GeoPoint point) {
        double scale = getScale();
        // Offsets from the box centre in metres, with longitude shortened by the same cosine as in
        // getScale.
        double metresX = (point.x - (west + east) / 2) * METRES_PER_DEGREE * Math.cos(Math.toRadians((south + north) / 2));
        double metresY = (point.y - (south + north) / 2) * METRES_PER_DEGREE;
        // Screen y grows downward, so northward metres are subtracted to move the marker up.
        return new PointF((float) (mapView.getWidth() / 2 + metresX / scale),
                (float) (mapView.getHeight() / 2 - metresY / scale));
    }

    private void placeMarkers() {
        // Before layout the map has no width and getScale would divide by zero; the layout
        // listener calls this again once the map has a size.
        if (markers.isEmpty() || mapView.getWidth() == 0)
            return;
        scaleView.setScale((float) getScale());
        for (PoiInfoView marker : markers)
            if (marker.getWidth() > 0)
                marker.setPosition(toScreen(marker.getGeoCenter()));
    }

    private void select(String poiId) {
        ItemData selected = null;
        for (PoiInfoView marker : markers) {
            // A null or unknown poiId matches no marker, so all markers are deselected and the
            // label is hidden.
            boolean isSelected = marker.getItem().getId().equals(poiId);
            marker.setSelected(isSelected);
            if (isSelected) {
                selected = marker.getItem();
                // Raises the selected marker above any it overlaps.
                marker.bringToFront();
            }
        }
        ViewUtils.setText(selectedView, selected != null ? selected.getName() : "");
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift.
        ViewUtils.setVisibility(selectedView, selected != null ? View.VISIBLE : View.INVISIBLE);
    }

    private final View.OnClickListener markerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ItemData poi = ((PoiInfoView) view).getItem();
            select(poi.getId());
            // A POI that is not selectable is only highlighted and opens no card.
            if (poi.isSelectable())
                showPoi(poi.getCard(), poi.getListMode(), getNavEntry(), null, null, false);
        }
    };
}
