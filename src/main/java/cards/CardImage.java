/*
 * Describes one gallery image of a card and decodes it at a reduced size. toImageItem names the
 * image for the gallery. decode reads the image's bytes through that item from the guide's DbFile,
 * measures them, and decodes again with a power-of-two sample size.
 */
package cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.db.DbFile;
import app.gallery.ImageItem;
import card.CardInfo;

/**
 * One image of a card's gallery: the image's name in the guide, its caption and how long the
 * slide show keeps it (ms, 0 = the gallery's default).
 */
public class CardImage implements CardInfo {

    private final String name;
    private final String title;
    private final String description;
    private final long duration;
    private final DbFile source;

    public CardImage(String name, String title, String description, long duration, DbFile source) {
        // The name is stored lower-cased, so getName and the image read use that form. Empty
        // captions replace null so CardInfo's texts are never null.
        this.name = name.toLowerCase();
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.duration = duration;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The image as the full-screen gallery gets it: read from the guide's database.
     */
    public ImageItem toImageItem() {
        return new ImageItem(name, title, description, null);
    }

    /**
     * Decodes the image, halved while it stays at least twice the given size; null when it is
     * missing.
     */
    public Bitmap decode(int width, int height) {
        byte[] data = toImageItem().read(source);
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // For a 4000x3000 image and 500x400 asked, the sample size goes to 2, since a further
        // halving would give a height of 750, under 800; the result is 2000x1500.
        while (options.outWidth / (options.inSampleSize * 2) >= width * 2
                && options.outHeight / (options.inSampleSize * 2) >= height * 2) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
