/*
 * Holds one POI row read from a guide database, together with the DbFile it came from, which later
 * supplies its icons and audio on demand. Icons are created lazily for each kind and cached, and
 * audio clips are extracted once to files beside the guide. The distance is set from outside, and
 * with the position and whether the POI has a card it drives the two comparators that order lists.
 * Options filters out the map-only points.
 */
package guide;

import android.util.Log;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import geo.GeoPoint;

/**
 * A point of interest of a guide, as read from the guide's `pois` table. Its list mode is the type
 * of its card (255 when it has none).
 */
public class ItemData {

    /**
     * listedOnly leaves out the points that only the map shows (negative position).
     */
    public static class Options {
        private final boolean listedOnly;

        public Options(boolean listedOnly) {
            this.listedOnly = listedOnly;
        }

        /**
         * Without listedOnly every point passes; with it, a point at position -1 is rejected and
         * one at 0 is kept.
         */
        public boolean accepts(ItemData item) {
            return !listedOnly || item.position >= 0;
        }
    }

    private final DbFile source;
    private final String id;
    private final String name;
    private final String title;
    private final String subtitle;
    private final GeoPoint location;
    private final String tags;
    private final String icon;
    private final String card;
    private final String audio;
    private final String targetAudio;
    private final int range;
    private final int position;
    private final int listMode;
    /**
     * Cache of icons indexed by kind and filled by getImage, so kind must be 0 to 7.
     */
    private final ItemImage[] images = new ItemImage[8];
    private float distance = -1;

    /**
     * Reads the row of GuideRepository.POI_QUERY the cursor stands on.
     */
    public ItemData(DbFile source, DbCursor cursor) {
        this.source = source;
        id = cursor.getString(0);
        name = cursor.getString(1);
        title = cursor.getString(2);
        subtitle = cursor.getString(3);
        // Columns 4 and 5 are the longitude and latitude, which become GeoPoint's x and y.
        location = new GeoPoint(cursor.getDouble(4), cursor.getDouble(5));
        // Wrapped in commas so that hasTag matches whole tags only.
        tags = "," + cursor.getString(6) + ",";
        icon = cursor.getString(7);
        card = cursor.getString(8);
        audio = cursor.getString(9);
        range = cursor.getInt(10);
        position = cursor.getInt(11);
        listMode = cursor.getInt(12);
        // Columns are read by index, so this order must follow the query's column order.
        targetAudio = cursor.getString(13);
    }

    /**
     * A copy moved by offsetX degrees of longitude and offsetY degrees of latitude.
     */
    public ItemData(ItemData poi, float offsetX, float offsetY) {
        source = poi.source;
        id = poi.id;
        name = poi.name;
        title = poi.title;
        subtitle = poi.subtitle;
        tags = poi.tags;
        icon = poi.icon;
        card = poi.card;
        audio = poi.audio;
        targetAudio = poi.targetAudio;
        range = poi.range;
        position = poi.position;
        listMode = poi.listMode;
        // Neither the icon cache nor the distance is copied, so the copy starts with an empty
        // cache and a distance of -1.
        location = new GeoPoint(poi.location.x + offsetX, poi.location.y + offsetY);
    }

    /**
     * Whether the guide of guideId holds the POI poiId.
     */
    public static boolean hasPoi(String poiId, int guideId, DbHandle storage) {
        DbFile guide = storage.guideFile(guideId);
        boolean found = false;
        if (guide != null && guide.open()) {
            // Opens and closes the guide around this one query; a missing or unopenable guide
            // gives false.
            DbCursor cursor = guide.query("SELECT 1 FROM pois WHERE id_poi = ?", new String[]{poiId});
            found = cursor.moveToNext();
            cursor.close();
            guide.close();
        }
        return found;
    }

    public String getId() {
        return id;
    }

    /**
     * The code of the POI's card.
     */
    public String getCard() {
        return card;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public GeoPoint getLocation() {
        return location;
    }

    /**
     * Whether the comma-separated tags of the POI hold key.
     */
    public boolean hasTag(String key) {
        // With tags "a,bc" stored as ",a,bc,", the key "bc" matches but "b" does not.
        return tags.contains("," + key + ",");
    }

    /**
     * The icon's name in the guide's `iconos` table: kinds 3 (list) and 7 (marker) are the
     * selected icon, named after the plain one with "_sel".
     */
    public String getImageName(int kind) {
        // An icon named "bench" gives "bench_sel" for kinds 3 and 7 and "bench" for the rest.
        return (kind == 3 || kind == 7) ? icon + "_sel" : icon;
    }

    /**
     * The icon of a kind: 0 the map marker, 2 and 3 the list icon, plain and selected.
     */
    public ItemImage getImage(int kind) {
        // Created on the first request for each kind and reused afterwards.
        if (images[kind] == null)
            images[kind] = new ItemImage(source, getImageName(kind));
        return images[kind];
    }

    public boolean hasAudio() {
        return audio != null && !audio.isEmpty();
    }

    /**
     * The audio that plays once the user is within range of the POI.
     */
    public boolean hasAudioGuide() {
        return hasAudio() && range > 0;
    }

    public int getRange() {
        return range;
    }

    /**
     * The POI's audio, copied from the guide's `audio` table next to the guide file the first
     * time; null when it has none.
     */
    public File getAudioFile() {
        return hasAudio() ? copyAudio(source, audio) : null;
    }

    /**
     * The clip that plays when the POI becomes a panorama's target; null when it has none.
     */
    public File getTargetAudioFile() {
        return (targetAudio != null && !targetAudio.isEmpty()) ? copyAudio(source, targetAudio) : null;
    }

    /**
     * The audio of the guide's `audio` table, copied next to the guide file the first time; null
     * when the table has none of that name.
     */
    public static File copyAudio(DbFile source, String audio) {
        // Named after the guide file plus the audio name: guide "g1.db" and audio "intro" give
        // "g1.db_intro" in the same folder.
        File file = new File(source.getFile().getParentFile(), source.getFile().getName() + "_" + audio);
        // An existing file is returned without opening the database, so only the first call
        // copies.
        if (!file.exists() && source.open()) {
            DbCursor cursor = source.query("SELECT data FROM audio WHERE name = ?", new String[]{audio});
            try {
                if (cursor.moveToNext()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(cursor.getBlob(0));
                    out.close();
                }
            } catch (IOException e) {
                Log.e("ItemData", "can't write " + file);
            }
            cursor.close();
            source.close();
        }
        // Null when no row had that name, because then no file was written.
        return file.exists() ? file : null;
    }

    public boolean isSelectable() {
        // Both 255 and -1 count as having no card.
        return listMode != 255 && listMode != -1;
    }

    public int getListMode() {
        return listMode;
    }

    /**
     * Distance in metres from the user, or -1 while unknown.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * With a near-me radius, nearer first; without one, by the guide's order.
     */
    public int comparePrimary(ItemData other, int nearMeRadius) {
        // By distance, an item still at -1 sorts before every measured one; by position, lower
        // guide positions come first.
        return nearMeRadius > 0 ? Float.compare(distance, other.distance) : Integer.compare(position, other.position);
    }

    /**
     * Points with a card come before the others.
     */
    public int compareSecondary(ItemData other, int nearMeRadius) {
        // The arguments are swapped so that true sorts first: a selectable item against a plain
        // one gives Boolean.compare(false, true) = -1.
        return Boolean.compare(other.isSelectable(), isSelectable());
    }
}
