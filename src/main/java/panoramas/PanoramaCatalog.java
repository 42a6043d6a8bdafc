/*
 * Builds a card's Panorama objects from the guide database in two passes. The first pass reads the
 * panoramas rows in position order; the second reads each panorama's panorama_pois rows, which
 * fill the shown ids, the excluded ids and the targets. The database is opened once for both
 * passes and closed at the end.
 */
package panoramas;

import com.meldetec.library.extensions.ar.ARTargetLocation;

import java.util.ArrayList;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;

/**
 * Reads the panoramas of a card from the guide's database.
 */
public class PanoramaCatalog {

    /**
     * The panoramas of the card, in position order; empty when the guide or the card has none.
     */
    public static ArrayList<Panorama> load(String card, int guideId, DbHandle handle) {
        ArrayList<Panorama> list = new ArrayList<>();
        DbFile db = handle != null ? handle.guideFile(guideId) : null;
        if (db == null || card == null || !db.open()) {
            return list;
        }
        // Runs parallel to list and holds each row's position, the key that links a panorama to
        // its POI rows.
        ArrayList<Integer> positions = new ArrayList<>();
        DbCursor c = db.query("SELECT title, image, offsetNorth, fov, minH, maxH, minV, maxV, minZoom, maxZoom,"
                + " initH, initV, x, y, range, filterType, position FROM panoramas WHERE id_card = ? ORDER BY position",
                new String[] {card});
        while (c.moveToNext()) {
            list.add(new Panorama(c, db));
            positions.add(c.getInt(16));
        }
        c.close();
        for (int i = 0; i < list.size(); i++) {
            Panorama panorama = list.get(i);
            c = db.query("SELECT id_poi, excluded, offsetX, offsetY, grp FROM panorama_pois"
                    + " WHERE id_card = ? AND position = ? ORDER BY sort", new String[] {card, String.valueOf(positions.get(i))});
            while (c.moveToNext()) {
                String poiId = c.getString(0);
                // A nonzero excluded flag puts the POI in excluded, and otherwise in poiIds; both
                // kinds get a target location.
                if (c.getInt(1) != 0) {
                    panorama.excluded.add(poiId);
                } else {
                    panorama.poiIds.add(poiId);
                }
                panorama.targets.put(poiId, new ARTargetLocation((float) c.getDouble(2), (float) c.getDouble(3),
                        c.getInt(4)));
            }
            c.close();
        }
        db.close();
        return list;
    }
}
