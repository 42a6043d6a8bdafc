/*
 * Describes one panorama of a card as read from a panoramas row: title, image name, view angles,
 * zoom limits, camera point, range and filter type. PanoramaCatalog builds it through the
 * package-private constructor and then fills poiIds, excluded and targets directly, which is why
 * those collections are package-visible. The AR items are set later by setItems, and
 * isItemListReady tells whether that has happened.
 */
package panoramas;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.ARTargetLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.db.DbCursor;
import app.db.DbFile;
import app.gallery.ImageItem;
import geo.GeoPoint;

/**
 * One panorama of a card: its image, the view limits and the POIs it shows. Angles in degrees.
 */
public class Panorama {

    private final DbFile source;
    private String title;
    private String image;
    private float offsetNorth, fov, minH, maxH, minV, maxV, minZoom, maxZoom, initH, initV, range;
    private GeoPoint cameraPoint;
    private int filterType;
    /**
     * Ids of the POIs listed as shown, in the sort order of panorama_pois.
     */
    final ArrayList<String> poiIds = new ArrayList<>();
    final HashSet<String> excluded = new HashSet<>();
    /**
     * Placement of each POI of the panorama, listed or excluded, keyed by POI id.
     */
    final HashMap<String, ARTargetLocation> targets = new HashMap<>();
    private List<ARItem> items;

    /**
     * Reads a row of table panoramas: title, image, offsetNorth, fov, minH, maxH, minV, maxV,
     * minZoom, maxZoom, initH, initV, x, y, range, filterType.
     */
    Panorama(DbCursor c, DbFile source) {
        // The cursor must already be on a row. Columns are read by index, so the query's column
        // order has to match the list above.
        this.source = source;
        title = c.getString(0);
        image = c.getString(1);
        offsetNorth = (float) c.getDouble(2);
        fov = (float) c.getDouble(3);
        minH = (float) c.getDouble(4);
        maxH = (float) c.getDouble(5);
        minV = (float) c.getDouble(6);
        maxV = (float) c.getDouble(7);
        minZoom = (float) c.getDouble(8);
        maxZoom = (float) c.getDouble(9);
        initH = (float) c.getDouble(10);
        initV = (float) c.getDouble(11);
        // The camera point needs both x and y; if either column is null the panorama is seen from
        // the user's location.
        cameraPoint = c.isNull(12) || c.isNull(13) ? null : new GeoPoint(c.getDouble(12), c.getDouble(13));
        range = (float) c.getDouble(14);
        filterType = c.getInt(15);
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    /**
     * The encoded image, read from the guide's images, or null.
     */
    public byte[] getImage() {
        // The image is read from source on every call and not kept; the title is passed along with
        // the image name.
        return new ImageItem(image, title, null, null).read(source);
    }

    public float getOffsetNorth() {
        return offsetNorth;
    }

    public float getFov() {
        return fov;
    }

    public float getMinHorizontal() {
        return minH;
    }

    public float getMaxHorizontal() {
        return maxH;
    }

    public float getMinVertical() {
        return minV;
    }

    public float getMaxVertical() {
        return maxV;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public float getInitialHorizontalAngle() {
        return initH;
    }

    public float getInitialVerticalAngle() {
        return initV;
    }

    /**
     * Null when the panorama is seen from the user's location.
     */
    public GeoPoint getCameraPoint() {
        return cameraPoint;
    }

    public float getRangeVision() {
        return range;
    }

    /**
     * 1: every POI but the excluded ones; otherwise the listed POIs (getPoiIds).
     */
    public int getFilterType() {
        return filterType;
    }

    public boolean isExcluded(String poiId) {
        return excluded.contains(poiId);
    }

    public List<String> getPoiIds() {
        return poiIds;
    }

    public ARTargetLocation getTargetLocation(String poiId) {
        return targets.get(poiId);
    }

    public boolean isItemListReady() {
        return items != null;
    }

    public void setItems(List<ARItem> items) {
        this.items = items;
    }

    public List<ARItem> getItems() {
        // Before setItems this returns a fresh empty list each time, so items added to it are not
        // kept.
        return items != null ? items : new ArrayList<>();
    }
}
