/*
 * Shows one POI in an inflated card layout and keeps every part of the card in step with the
 * latest values it was given. Each setter stores its value and reruns only the part that depends
 * on it: distance text, compass arrow or navigation line. setPoi reruns all three. The compass
 * arrow is rotated by the bearing from the user's location to the POI minus the device heading.
 * The previous and next buttons look up the POI in the navigation list, optionally limited to its
 * group, and pass the neighbouring item's id to the MinicardListener. Close and audio buttons also
 * report to that listener.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;
import java.util.List;

import app.zalvovex.ViewUtils;
import app.zalvovex.ZalvoVexManager;
import base.MinicardListener;
import geo.GeoPoint;
import guide.ItemData;

/**
 * Bottom card of a POI: title, distance, a compass arrow towards it, stepping to the previous or
 * next item of a navigation list, an audio guide button and an audio player.
 */
public class PoiMinicardView extends LinearLayout {

    private TextView titleView;
    private TextView subtitleView;
    private TextView distanceView;
    private TextView navigationView;
    private ImageView compassView;
    private View audioGuideButton;
    private JGAudioPlayer audioPlayer;

    private MinicardListener listener;
    private ItemData poi;
    /**
     * -1 means unknown, and the distance text is then left empty.
     */
    private float distance = -1;
    private GeoPoint location;
    private float compassOrientation;
    private boolean forcedShowDistance;
    private boolean mercator;
    private String navigationTitle;
    private String navigationCatFormat;
    /**
     * Always a private copy, never null.
     */
    private List<ARItem> navigationList = new ArrayList<>();
    private int navigationGroupType;

    public PoiMinicardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFAFAFA);
        setClickable(true);
        // The child views must be inflated before the lookups below can find them.
        inflate(context, R.layout.jgview_00_poi_minicard, this);
        titleView = findViewById(R.id.minicardTitle);
        subtitleView = findViewById(R.id.minicardSubtitle);
        distanceView = findViewById(R.id.minicardDistance);
        navigationView = findViewById(R.id.minicardNavigation);
        compassView = findViewById(R.id.minicardCompass);
        audioPlayer = findViewById(R.id.minicardAudioPlayer);
        // The audio request needs both a listener and a POI, so taps before setPoi do nothing.
        audioGuideButton = ViewUtils.setOnClick(findViewById(R.id.btnMinicardAudioGuide), v -> {
            if (listener != null && poi != null) {
                listener.onAudioRequested(this, poi);
            }
        });
        ViewUtils.setOnClick(findViewById(R.id.btnMinicardClose), v -> {
            if (listener != null) {
                listener.onClose(this);
            }
        });
        // One step back or forward in the current navigation items.
        ViewUtils.setOnClick(findViewById(R.id.btnMinicardPrevious), v -> navigate(-1));
        ViewUtils.setOnClick(findViewById(R.id.btnMinicardNext), v -> navigate(1));
    }

    public JGAudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setListener(MinicardListener listener) {
        this.listener = listener;
    }

    public void setPoi(ItemData poi) {
        this.poi = poi;
        ViewUtils.setText(titleView, poi != null ? poi.getTitle() : "");
        ViewUtils.setText(subtitleView, poi != null ? poi.getSubtitle() : "");
        // Hidden when there is no POI or the POI has no audio guide.
        ViewUtils.setVisibility(audioGuideButton, poi != null && poi.hasAudioGuide() ? VISIBLE : GONE);
        updateDistance();
        updateCompass();
        updateNavigation();
    }

    /**
     * Metres, or -1 when there is none.
     */
    public void setDistance(float distance) {
        this.distance = distance;
        updateDistance();
    }

    /**
     * The user's location, which the compass arrow points from.
     */
    public void setLocation(GeoPoint location, boolean animated) {
        this.location = location;
        updateCompass();
    }

    /**
     * Degrees from north the device looks at.
     */
    public void setCompassOrientation(float orientation) {
        compassOrientation = orientation;
        updateCompass();
    }

    /**
     * Shows the distance line even while there is no distance.
     */
    public void setForcedShowDistance(boolean forced) {
        forcedShowDistance = forced;
        updateDistance();
    }

    /**
     * Works out the compass bearing on the Mercator plane instead of along the great circle.
     */
    public void setUsingMercatorRepresentation(boolean mercator) {
        this.mercator = mercator;
        updateCompass();
    }

    public void setNavigationListTitle(String title) {
        navigationTitle = title;
        updateNavigation();
    }

    /**
     * A format of the 1-based position and the count, such as "%1$d of %2$d".
     */
    public void setNavigationCatFormat(String format) {
        navigationCatFormat = format;
        updateNavigation();
    }

    public void setNavigationList(List<ARItem> items) {
        // Copied so that later changes to the caller's list do not affect the card; null becomes
        // an empty list.
        navigationList = items != null ? new ArrayList<>(items) : new ArrayList<>();
        updateNavigation();
    }

    /**
     * 0 steps through the whole list; any other value only through the items of the POI's group.
     */
    public void setNavigationGroupType(int type) {
        navigationGroupType = type;
        updateNavigation();
    }

    public void release() {
        listener = null;
        poi = null;
        // Replaced with a new empty list rather than set to null, so later navigation calls still
        // work.
        navigationList = new ArrayList<>();
        if (audioPlayer != null) {
            audioPlayer.releasePlayer();
        }
    }

    private void updateDistance() {
        if (distance >= 0) {
            ViewUtils.setText(distanceView, ZalvoVexManager.getInstance().formatDistanceWithUnit(distance));
        } else {
            ViewUtils.setText(distanceView, "");
        }
        // With forcedShowDistance the line stays visible but empty while the distance is unknown.
        ViewUtils.setVisibility(distanceView, distance >= 0 || forcedShowDistance ? VISIBLE : GONE);
    }

    private void updateCompass() {
        GeoPoint target = poi != null ? poi.getLocation() : null;
        // INVISIBLE rather than GONE keeps the arrow's space in the layout when there is no
        // location or target.
        if (compassView == null || location == null || target == null) {
            ViewUtils.setVisibility(compassView, INVISIBLE);
            return;
        }
        double bearing;
        if (mercator) {
            // Mercator northing ln(tan(pi/4 + lat/2)). Together with the longitude difference in
            // radians, atan2 gives the bearing of the straight line on the Mercator map, clockwise
            // from north.
            double locationY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(location.y) / 2));
            double targetY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(target.y) / 2));
            bearing = Math.toDegrees(Math.atan2(Math.toRadians(target.x - location.x), targetY - locationY));
        } else {
            bearing = location.bearingTo(target);
        }
        // The arrow turns relative to where the device looks. A bearing of 90 while facing 30
        // rotates it 60 degrees clockwise.
        compassView.setRotation((float) (bearing - compassOrientation));
        compassView.setVisibility(VISIBLE);
    }

    /**
     * The items the previous/next buttons step through.
     */
    private List<ARItem> getNavigationItems() {
        if (navigationGroupType == 0) {
            return navigationList;
        }
        // The group is taken from the last item whose data is this very POI object; if none
        // matches, group 0 is used.
        int group = 0;
        for (ARItem item : navigationList) {
            if (item.getData() == poi) {
                group = item.getGroup();
            }
        }
        ArrayList<ARItem> items = new ArrayList<>();
        for (ARItem item : navigationList) {
            if (item.getGroup() == group) {
                items.add(item);
            }
        }
        return items;
    }

    private int indexOfPoi(List<ARItem> items) {
        for (int i = 0; i < items.size(); i++) {
            ItemData data = (ItemData) items.get(i).getData();
            // Matches by id, so a different ItemData object with the same id still counts as the
            // POI.
            if (data != null && poi != null && data.getId().equals(poi.getId())) {
                return i;
            }
        }
        return -1;
    }

    private void updateNavigation() {
        List<ARItem> items = getNavigationItems();
        int index = indexOfPoi(items);
        StringBuilder text = new StringBuilder();
        if (navigationTitle != null) {
            text.append(navigationTitle);
        }
        if (index >= 0 && navigationCatFormat != null) {
            // Position is 1-based. With title "Monuments", format "%1$d of %2$d", index 2 and 7
            // items, the line reads "Monuments 3 of 7".
            text.append(text.length() > 0 ? " " : "").append(String.format(navigationCatFormat, index + 1, items.size()));
        }
        ViewUtils.setText(navigationView, text.toString());
        // Both buttons are disabled when the POI is not in the list (index -1). Next is also
        // disabled on the last item.
        ViewUtils.setEnabled(findViewById(R.id.btnMinicardPrevious), index > 0);
        ViewUtils.setEnabled(findViewById(R.id.btnMinicardNext), index >= 0 && index < items.size() - 1);
    }

    private void navigate(int step) {
        List<ARItem> items = getNavigationItems();
        int index = indexOfPoi(items) + step;
        // Steps that leave the list or reach an item without data are ignored. The listener gets
        // the item's id, not the item.
        if (listener != null && index >= 0 && index < items.size() && items.get(index).getData() != null) {
            listener.onNavigate(this, ((ItemData) items.get(index).getData()).getId());
        }
    }
}
