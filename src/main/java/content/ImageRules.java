/*
 * Checks whether a guide's database holds an image row with a given name, opening and closing the
 * guide around a single query.
 */
package content;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;

/**
 * Image look-ups in an installed guide.
 */
public class ImageRules {

    public static boolean hasImage(String name, int guideId, DbHandle storage) {
        DbFile guide = storage.guideFile(guideId);
        boolean found = false;

        if (guide != null && guide.open()) {
            // A guide without an images table answers false without being queried.
            if (guide.tableExists("images")) {
                DbCursor row = guide.query("SELECT 1 FROM images WHERE name = ?", new String[]{name});

                found = row.hasRows();
                row.close();
            }
            guide.close();
        }
        return found;
    }
}
