/*
 * Shares one lazily read guide among screens. create and releaseGuide count references in a static
 * table keyed by guide id, and the entry goes when the count reaches zero. A caller adds listeners
 * and then calls load, which reads the guide database only the first time and hands options,
 * result, icons or error to each waiting listener. read fills the info table, the filter groups
 * and the POIs in query order, and builds the icon atlas file through updateIcons when it is
 * missing. Before load the getters give empty options and no POIs.
 */
package app.guides;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;
import app.download.ServerManager;
import app.texture.ImageListCacheCreator;
import app.texture.TextureEntry;
import app.zalvovex.JsonObject;

import error.LoadError;

import guide.GuideListener;
import guide.ItemData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import model.ComboEntry;
import model.Poi;

import r1.FilterGroup;

import result.RepositoryResult;

import texture.ImageList;

/**
 * The data of one installed guide: its options (the guide's info table), its POIs, its filter
 * groups and the atlas of its marker icons. One repository is kept per guide id while any screen
 * holds it (create / releaseGuide).
 */
public class GuideRepository {

    /**
     * The LEFT JOIN keeps POIs that have no card, and for them COALESCE yields 255 as the card
     * type. Rows come by position, then name, and pois keeps that order.
     */
    private static final String POI_QUERY = "SELECT p.id_poi, p.name, p.title, p.subtitle, p.x, p.y, p.category, "
            + "p.icon, p.card, p.audio, p.range, p.position, COALESCE(c.type, 255), p.target_audio FROM pois p "
            + "LEFT JOIN cards c ON c.id_card = p.card ORDER BY p.position, p.name";

    /**
     * Read and written only inside the synchronized static methods, which lock the class.
     */
    private static final SparseArray<GuideRepository> repositories = new SparseArray<>();

    private final int guideId;
    private final ServerManager project;
    /**
     * Number of create calls not yet matched by releaseGuide.
     */
    private int references;
    /**
     * Set before read runs, so a failed read is not tried again on this instance. A fresh instance
     * comes only after the count drops to zero and create is called again.
     */
    private boolean loaded;
    private DbFile database;
    /**
     * Starts empty so that isNumeric and getOptions work before load and when the guide is
     * missing.
     */
    private JsonObject options = new JsonObject();
    private final LinkedHashMap<String, Poi> pois = new LinkedHashMap<>();
    private final LinkedHashMap<String, FilterGroup> filters = new LinkedHashMap<>();
    private ImageList imageList;
    /**
     * Set by read when the guide cannot be opened or the atlas cannot be read; listeners get it
     * whenever imageList is null.
     */
    private LoadError error;
    private final ArrayList<GuideListener> pendingListeners = new ArrayList<>();

    private GuideRepository(int guideId, ServerManager project) {
        this.guideId = guideId;
        this.project = project;
    }

    /**
     * The repository of the guide, made on the first call; each call takes a reference that
     * releaseGuide gives back.
     */
    public static synchronized GuideRepository create(int guideId, ServerManager project) {
        GuideRepository repository = repositories.get(guideId);
        // A guide id seen for the first time gets a new repository. Later calls reuse it even when
        // they pass another project.
        if (repository == null) {
            repository = new GuideRepository(guideId, project);
            repositories.put(guideId, repository);
        }
        repository.references++;
        return repository;
    }

    public static synchronized void releaseGuide(int guideId) {
        GuideRepository repository = repositories.get(guideId);
        // Removing the entry leaves current holders with their object, but the next create makes a
        // new one that reads the guide again.
        if (repository != null && --repository.references <= 0)
            repositories.remove(guideId);
    }

    /**
     * How many guides screens hold open.
     */
    public static synchronized int getPendingCount() {
        // Counts the guide ids that still have an entry, that is, at least one create not yet
        // released.
        return repositories.size();
    }

    private static File iconsFile(DbHandle storage, int guideId) {
        // Each guide gets its own atlas file; guide 12 uses the name "icons_12".
        return storage.fileFor(7, "icons_" + guideId);
    }

    /**
     * Writes the atlas of the guide's `iconos` table that getImageList reads.
     */
    public static void updateIcons(DbFile guide, int guideId, DbHandle storage) {
        ImageListCacheCreator creator = new ImageListCacheCreator(iconsFile(storage, guideId), 1024, 1024);
        if (guide.open()) {
            // Each icon enters the atlas under its id_icono text.
            DbCursor cursor = guide.query("SELECT id_icono, image FROM iconos");
            while (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(1);
                // A null blob, or bytes that BitmapFactory cannot decode, give a null bitmap, and
                // that icon is skipped.
                Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bitmap != null)
                    creator.addBitmap(new TextureEntry(cursor.getString(0)), bitmap);
            }
            cursor.close();
            guide.close();
        }
        // finishCache is called whether or not the guide opened.
        creator.finishCache();
    }

    public int getKey() {
        return guideId;
    }

    /**
     * The listener hears the next load().
     */
    public void addListener(GuideListener listener) {
        pendingListeners.add(listener);
    }

    /**
     * Drops the listeners that have not heard a load yet.
     */
    public void cancelLoad() {
        pendingListeners.clear();
    }

    /**
     * Reads the guide the first time, then tells every listener added since the last load.
     */
    public void load() {
        if (!loaded) {
            loaded = true;
            read();
        }
        // A copy is notified, so a listener added during a callback waits for the next load
        // instead of changing the list being walked.
        ArrayList<GuideListener> listeners = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        for (GuideListener listener : listeners) {
            listener.onConfigLoaded(this, options);
            // A null result tells the listener that the guide file could not be opened.
            listener.onLoaded(this, database != null ? new RepositoryResult() : null);
            // Every listener gets either the atlas or the error, never both.
            if (imageList != null)
                listener.onImagesLoaded(this, imageList);
            else
                listener.onLoadError(this, error);
        }
    }

    private void read() {
        // With no project or no storage, the guide counts as not installed.
        DbHandle storage = project != null ? project.getDatabase() : null;
        DbFile file = storage != null ? storage.guideFile(guideId) : null;
        if (file == null || !file.open()) {
            error = new LoadError("Guide " + guideId + " is not installed");
            return;
        }
        // The file stays in database after it is closed below; load uses it only as a sign that
        // the guide opened.
        database = file;
        options = file.readInfo();
        // Ordering by grupo puts each group's rows together, and the first row of a group creates
        // it. Rows (a,1), (a,2), (b,3) give group a with entries 1 and 2 and group b with entry 3.
        DbCursor cursor = file.query("SELECT grupo, id, name FROM filtros ORDER BY grupo, position, id");
        while (cursor.moveToNext()) {
            FilterGroup group = filters.get(cursor.getString(0));
            if (group == null) {
                group = new FilterGroup(cursor.getString(0));
                filters.put(group.getPrefix(), group);
            }
            group.addEntry(new ComboEntry(cursor.getInt(1), cursor.getString(2)));
        }
        cursor.close();
        cursor = file.query(POI_QUERY);
        while (cursor.moveToNext()) {
            // A later row with the same id replaces the earlier POI but keeps the first one's
            // place in the map.
            Poi poi = new Poi(file, cursor);
            poi.setGroup(filters.get(poi.getId()));
            pois.put(poi.getId(), poi);
        }
        cursor.close();
        file.close();

        // The atlas file is built once and reused by every later read. updateIcons opens the file
        // again after the close above.
        File icons = iconsFile(storage, guideId);
        if (!icons.exists())
            updateIcons(file, guideId, storage);
        try {
            imageList = new ImageList(icons);
        } catch (IOException e) {
            error = new LoadError(e.getMessage());
        }
    }

    public JsonObject getOptions() {
        return options;
    }

    /**
     * Whether POIs are searched by their number rather than by name.
     */
    public boolean isNumeric() {
        return options.getBoolean("numeric", false);
    }

    /**
     * A new list of the POIs the options accept (all with null), in the guide's order.
     */
    public List<ItemData> getItems(ItemData.Options itemOptions) {
        // A new list on each call, so callers may change it without touching the repository.
        ArrayList<ItemData> result = new ArrayList<>(pois.size());
        for (ItemData item : pois.values())
            if (itemOptions == null || itemOptions.accepts(item))
                result.add(item);
        return result;
    }

    public Poi findPoi(String id) {
        return pois.get(id);
    }

    public List<FilterGroup> getFilters() {
        // A copy, in the order in which the groups were first met.
        return new ArrayList<>(filters.values());
    }

    public ImageList getImageList() {
        return imageList;
    }
}
