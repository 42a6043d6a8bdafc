/*
 * Background decoder for one ImageItem. It reads the item's bytes, picks a power-of-two sample
 * size from the screen's larger side, decodes, and wraps the bitmap for AutoRotation. The result
 * reaches the listener from onPostExecute.
 */
package gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import app.core.AutoRotation;
import app.db.DbFile;
import app.gallery.ImageItem;

/**
 * Loads one gallery image in the background, scaled down to about the screen size, and hands it
 * to the listener on the main thread. A cancelled task reports nothing.
 */
public class ImageLoadTask extends AsyncTask<ImageItem, Void, AutoRotation.ImageDrawable> {

    private final DbFile source;
    private final ImageLoadListener listener;

    /**
     * source: the database of the images that have one; null for file images.
     */
    public ImageLoadTask(DbFile source, ImageLoadListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    protected AutoRotation.ImageDrawable doInBackground(ImageItem... items) {
        byte[] data = items.length > 0 ? items[0].read(source) : null;
        // Stops before decoding when nothing was read or the task was already cancelled.
        if (data == null || isCancelled()) {
            return null;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size is chosen without
        // allocating the full bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = 1;
        // Doubles while one more halving would still cover the screen: an 8000 px side on a 2000
        // px screen goes from 1 to 2 to 4, then stops because 8000/8 = 1000, so it decodes at 2000
        // px.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return bitmap != null ? new AutoRotation.ImageDrawable(Resources.getSystem(), bitmap) : null;
    }

    @Override
    protected void onPostExecute(AutoRotation.ImageDrawable image) {
        listener.onLoaded(this, image);
    }

    /**
     * Starts loading the item.
     */
    public void execute(ImageItem item) {
        // Uses the thread pool, so several tasks can load at once instead of one after another.
        executeOnExecutor(THREAD_POOL_EXECUTOR, item);
    }
}
