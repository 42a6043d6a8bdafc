/*
 * Loads an icon's bitmap from the guide database when it is needed and shares it among users by
 * counting loads against releases. The first load that finds no bitmap opens source, reads and
 * decodes the image blob whose id_icono equals name, then closes the database. The bitmap is
 * dropped when the count falls back to zero.
 */
package guide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import app.db.DbCursor;
import app.db.DbFile;

/**
 * An icon of the guide's `iconos` table, read when first loaded and dropped when the last load
 * is released. mode is the caller's use of the image; each load is matched by a release.
 */
public class ItemImage {

    private final DbFile source;
    private final String name;
    private int loads;
    private Bitmap bitmap;

    public ItemImage(DbFile source, String name) {
        this.source = source;
        this.name = name;
    }

    public void load(int mode) {
        loads++;
        // Each load counts even when the database cannot be opened, so every call still needs its
        // release. A later load tries the read again while bitmap is null.
        if (bitmap == null && source.open()) {
            DbCursor cursor = source.query("SELECT image FROM iconos WHERE id_icono = ?", new String[]{name});
            if (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            cursor.close();
            source.close();
        }
    }

    public void release(int mode) {
        if (loads > 0 && --loads == 0)
            bitmap = null;
    }

    public BitmapDrawable getBitmapDrawable() {
        return bitmap != null ? new BitmapDrawable(null, bitmap) : null;
    }
}
