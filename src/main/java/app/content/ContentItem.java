/*
 * Wraps one row of the fondo table and gives lazy access to the rest of the item. The constructor
 * copies the language-independent columns. Texts and the image name are read on first use through
 * the templates given to setTemplates, from the fallback or main database chosen at construction.
 * Link images and the main image are decoded on one shared background thread and kept on the item
 * or in ITEM_CACHE. Their arrival is announced on the main thread to the ContentListener or to the
 * ItemBinders added for IMAGE. compareTo sorts items by position.
 */
package app.content;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import app.core.AutoRotation;
import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;
import app.observer.ItemBinder;
import content.ContentListener;
import deeplink.LayoutDeepLink;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A news item (a row of "fondo"): title and caption in the selected language, an icon, an image
 * loaded in the background, a link with its images, and the dates it is shown between.
 */
public class ContentItem implements Comparable {

    /**
     * The columns of "fondo" a news bundle keeps: the common ones, then per language ("%@") the
     * texts and the image.
     */
    public static final DbFile.DbStatement BASE_QUERY = new DbFile.DbStatement("fondo",
            "id, style, startDate, endDate, icon, link, linkPosition, linkFlags, linkImage, linkPressedImage");
    /**
     * loadTexts reads title and caption by position at columns 2 and 3 of the bundle template and
     * the image name at column 1 of the full template, so these column orders must be kept.
     */
    public static final DbFile.DbStatement BUNDLE_QUERY = new DbFile.DbStatement("fondo",
            "id, bannerType%@, title%@, caption%@");
    public static final DbFile.DbStatement FULL_QUERY = new DbFile.DbStatement("fondo", "id, image%@");

    /**
     * Shared by all items. While it is null nothing is ever cached, so getImageDrawable returns
     * null and loaded images are dropped.
     */
    public static AutoRotation.MemoryCache ITEM_CACHE;

    /**
     * Part code of the image for addListener.
     */
    public static final int IMAGE = 2;

    /**
     * One thread serves every item, so link images and image loads run one at a time in the order
     * they were submitted.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int id;
    private final DbFile source;
    private final int style;
    private final Double startDate;
    private final Double endDate;
    private final String icon;
    private final String link;
    private final String linkPosition;
    private final int linkFlags;
    private final String linkImageName;
    private final String linkPressedImageName;

    private boolean active = true;
    private int position;
    private DbFile.DbStatement fullTemplate;
    private DbFile.DbStatement bundleTemplate;
    private boolean textsLoaded;
    private String title = "";
    private String caption = "";
    private String imageName;

    private final ArrayList<ItemBinder> imageBinders = new ArrayList<>();
    private ImageLoader imageLoader;
    private ContentListener listener;
    private Drawable linkImage;
    private Drawable linkPressedImage;
    private Future<?> linkLoad;

    /**
     * The items of a news file of the given version (see NewsManager): those whose dates hold
     * now, the local time written under "localNow".
     */
    public static String itemsQuery(int version) {
        // The start date is inclusive and the end date exclusive, as in isAvailableAt. localNow
        // must already be stored; otherwise both casts give NULL and only items with no dates
        // pass.
        return "SELECT * FROM fondo WHERE (startDate IS NULL OR startDate <= CAST((SELECT value FROM info WHERE key = 'localNow') AS REAL))"
                + " AND (endDate IS NULL OR endDate > CAST((SELECT value FROM info WHERE key = 'localNow') AS REAL))"
                + (version > 0 ? " ORDER BY style, id" : " ORDER BY id");
    }

    /**
     * The statement that stores the current time (seconds), in UTC or local time.
     */
    public static String storeNowStatement(boolean utc) {
        // The value is bound as the statement's only parameter; only the key name is built into
        // the text.
        return "INSERT OR REPLACE INTO info (key, value) VALUES ('" + (utc ? "utcNow" : "localNow") + "', ?)";
    }

    /**
     * Reads a row of itemsQuery; kind is the gallery the item belongs to (1 the intro's).
     */
    public ContentItem(DbCursor row, int kind, DbHandle cache, boolean fallback, int version) {
        this.id = row.getInt("id", 0);
        // Database 4 when fallback is set, otherwise 5; this item's texts and images are read from
        // it.
        this.source = cache.getDatabase(fallback ? 4 : 5);
        this.style = row.getInt("style", 0);
        int start = row.getColumnIndex("startDate");
        int end = row.getColumnIndex("endDate");
        // A missing column (index below 0) or a NULL value leaves that side of the date range
        // open.
        this.startDate = start >= 0 && !row.isNull(start) ? row.getDouble(start) : null;
        this.endDate = end >= 0 && !row.isNull(end) ? row.getDouble(end) : null;
        this.icon = row.getString("icon", "");
        this.link = row.getString("link", "");
        this.linkPosition = row.getString("linkPosition", "");
        this.linkFlags = row.getInt("linkFlags", 0);
        this.linkImageName = row.getString("linkImage", "");
        this.linkPressedImageName = row.getString("linkPressedImage", "");
    }

    public Object getId() {
        return id;
    }

    public void setTemplates(DbFile.DbStatement full, DbFile.DbStatement bundle) {
        this.fullTemplate = full;
        this.bundleTemplate = bundle;
        // Makes the next title, caption or image read query again with the new templates.
        this.textsLoaded = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Shown at that moment, by the item's dates (local time).
     */
    public boolean isAvailableAt(Date date) {
        // Shifts the UTC instant by the default zone's offset at that moment, so it can be
        // compared with local-time dates. For example, 1,700,000,000,000 ms in a zone one hour
        // ahead gives 1,700,003,600 s, which fails against an end date of 1,700,003,600 because
        // the end is exclusive.
        double now = (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / 1000.0;

        return (startDate == null || startDate <= now) && (endDate == null || now < endDate);
    }

    private synchronized void loadTexts() {
        if (textsLoaded || bundleTemplate == null) {
            return;
        }
        // The flag is set before querying, so a closed database or a language without columns is
        // not tried again until setTemplates is called.
        textsLoaded = true;
        if (source.open()) {
            try {
                String[] args = {String.valueOf(id)};
                DbCursor row = source.query(bundleTemplate.toSql("id = ?"), args);

                if (row.moveToNext()) {
                    // NULL texts become empty strings, and a missing row keeps the values held
                    // before.
                    title = row.getString(2) != null ? row.getString(2) : "";
                    caption = row.getString(3) != null ? row.getString(3) : "";
                }
                row.close();
                row = source.query(fullTemplate.toSql("id = ?"), args);
                if (row.moveToNext()) {
                    imageName = row.getString(1);
                }
                row.close();
            } catch (SQLiteException e) {
                // the language has no columns in this file
            } finally {
                source.close();
            }
        }
    }

    public String getTitle() {
        loadTexts();
        return title;
    }

    public String getCaption() {
        loadTexts();
        return caption;
    }

    private byte[] readImage(String name) {
        byte[] data = null;

        // A null or empty name returns null without opening the database. Each read opens and
        // closes the database.
        if (name != null && !name.isEmpty() && source.open()) {
            try {
                DbCursor row = source.query("SELECT data FROM imagenes WHERE name = ?", new String[]{name});

                if (row.moveToNext()) {
                    data = row.getBlob(0);
                }
                row.close();
            } catch (SQLiteException e) {
                data = null;
            } finally {
                source.close();
            }
        }
        return data;
    }

    private AutoRotation.ImageDrawable decode(String name) {
        byte[] data = readImage(name);
        Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;

        // Null when there is no such image or its bytes do not decode. The drawable uses the
        // density of the system resources.
        return bitmap != null ? new AutoRotation.ImageDrawable(Resources.getSystem(), bitmap) : null;
    }

    /**
     * The item's icon, null when it has none.
     */
    public Drawable getIcon(Context context) {
        AutoRotation.ImageDrawable image = decode(icon);

        // The bitmap is wrapped again with the context's resources, so the icon draws at that
        // density. The icon is decoded again on every call.
        return image != null ? new AutoRotation.ImageDrawable(context.getResources(), image.getBitmap()) : null;
    }

    public LayoutDeepLink getLink() {
        // Calls getTitle, so it may run the text query.
        return link.isEmpty() ? null : new LayoutDeepLink(link, getTitle(), linkPosition, linkFlags);
    }

    public synchronized Drawable getLinkImage() {
        return linkImage;
    }

    public synchronized Drawable getLinkPressedImage() {
        return linkPressedImage;
    }

    /**
     * The listener hears when the link images are loaded.
     */
    public void setListener(ContentListener listener) {
        synchronized (this) {
            this.listener = listener;
            // Link images load at most once per item: after the first start, linkLoad stays set
            // and later calls only swap the listener.
            if (listener == null || linkLoad != null || link.isEmpty()) {
                return;
            }
            linkLoad = loader.submit(new Runnable() {
                @Override
                public void run() {
                    Drawable normal = decode(linkImageName);
                    Drawable pressed = decode(linkPressedImageName);

                    // Both images are published under the item lock, which matches the
                    // synchronized getters.
                    synchronized (ContentItem.this) {
                        linkImage = normal;
                        linkPressedImage = pressed;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ContentListener current;

                            synchronized (ContentItem.this) {
                                // The listener is read when the post runs, so a listener cleared
                                // or replaced in the meantime is the one that counts.
                                current = ContentItem.this.listener;
                            }
                            if (current != null) {
                                current.onContentChanged(ContentItem.this);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The image, once loaded (else null).
     */
    public Drawable getImageDrawable() {
        loadTexts();
        // Null until an ImageLoader has cached the image, and null again after the cache evicts
        // it.
        return ITEM_CACHE != null && imageName != null ? ITEM_CACHE.get(imageName) : null;
    }

    /**
     * The binder hears (item, part) when that part changes; adding one for the image starts
     * loading it.
     */
    public void addListener(int part, ItemBinder binder) {
        if (part != IMAGE) {
            return;
        }
        // Adding the binder before the check means a load that finishes in the meantime still
        // reaches it. The same binder added twice is called twice.
        synchronized (imageBinders) {
            imageBinders.add(binder);
        }
        if (getImageDrawable() != null) {
            // An image already cached is announced at once, on the caller's thread.
            binder.onChanged(this, IMAGE);
        } else {
            synchronized (this) {
                // A new loader is made only when none has started or the last one has finished, so
                // adds that overlap share one load.
                if (imageLoader == null || imageLoader.isDone()) {
                    imageLoader = new ImageLoader();
                }
            }
        }
    }

    public void removeListener(int part, ItemBinder binder) {
        synchronized (imageBinders) {
            imageBinders.remove(binder);
        }
    }

    public synchronized boolean hasImageLoader() {
        // Stays true after the load has finished.
        return imageLoader != null;
    }

    public synchronized ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Orders by position (positions from 1 first, then 0), then by id.
     */
    @Override
    public int compareTo(Object other) {
        ContentItem item = (ContentItem) other;
        // Positions of 0 or less sort as Integer.MAX_VALUE, after every positive one. Positions 3,
        // 1 and 0 give the order 1, 3, 0, and equal positions fall back to id.
        long a = position > 0 ? position : Integer.MAX_VALUE;
        long b = item.position > 0 ? item.position : Integer.MAX_VALUE;

        return a != b ? Long.compare(a, b) : Integer.compare(id, item.id);
    }

    /**
     * Loads the item's image into ITEM_CACHE and tells the image binders.
     */
    public class ImageLoader implements Runnable {

        private final Future<?> task;

        ImageLoader() {
            // Submitting in the constructor means that creating a loader starts it, and it never
            // runs on the caller's thread.
            task = loader.submit(this);
        }

        boolean isDone() {
            return task.isDone();
        }

        @Override
        public void run() {
            // The image name comes from the text query, so it needs templates; without them decode
            // gets null and nothing is loaded.
            loadTexts();
            AutoRotation.ImageDrawable image = decode(imageName);

            // Nothing is posted when the image is missing or there is no cache, so binders then
            // hear nothing.
            if (image != null && ITEM_CACHE != null) {
                ITEM_CACHE.put(imageName, image);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<ItemBinder> binders;

                        synchronized (imageBinders) {
                            // Binders are called from a copy of the list, so they can remove
                            // themselves during the callback.
                            binders = new ArrayList<>(imageBinders);
                        }
                        for (ItemBinder binder : binders) {
                            binder.onChanged(ContentItem.this, IMAGE);
                        }
                    }
                });
            }
        }

        /**
         * Stops a load that has not run yet.
         */
        public void release() {
            // Passing false lets a load that is already running finish.
            task.cancel(false);
        }
    }
}
