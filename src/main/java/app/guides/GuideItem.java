/*
 * Holds one guide from the project data together with its installed copy and any running download,
 * and derives a display state number from them. Every instance registers itself by guide id in a
 * static registry, which getGuideState and fromDetails read. Mutable fields are guarded by the
 * instance monitor. Changes are announced through notifyChanged, which posts to the main looper
 * and reads the listener and state only when the post runs. The account's purchases are a static
 * sorted array shared by all guides.
 */
package app.guides;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.db.DbCursor;
import app.db.DbFile;
import app.download.ServerManager;
import app.net.DetailInfo;
import app.program.ServerProgramSet;
import app.session.Extras;
import core.GuideBase;
import download.DownloadListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A guide of the project data, with its installed copy (the server database's "guias" row) and
 * its running download (a DetailInfo from a "download" row).
 * <p>
 * States: 2 not available (access 0, shows the pending text), 3 can be downloaded, 4 installed,
 * 5 installed with a newer version offered, 6 downloading, 7 updating.
 */
public class GuideItem extends GuideBase {

    /**
     * Handler on the main looper, so listeners are always called on the UI thread whichever thread
     * changes the guide.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registry of guides by id, guarded by its own monitor; constructing a guide whose id is
     * already present replaces the older entry.
     */
    private static final SparseArray<GuideItem> loaded = new SparseArray<>();
    /**
     * Kept sorted so getAccess can binary search it.
     */
    private static int[] purchases = new int[0];

    private final ServerProgramSet owner;
    private final int packageId;
    private final int programId;
    private final String name;
    private final String description;
    private final String packageTitle;
    private final String card;
    private final int type;
    private final int openType;
    private final String defaultAction;
    private final String infoLink;
    private final String pendingText;
    private final int access;
    private final int size;
    /**
     * The data version the project data offers; getState compares it with the installed
     * dataVersion to spot an update.
     */
    private final int offeredVersion;

    private boolean installed;
    private String base = "";
    private int dataVersion;
    private boolean favorite;
    private boolean removing;
    private DetailInfo detail;
    private DownloadListener listener;

    /**
     * Reads a row of the project data's "guides" table.
     */
    public GuideItem(ServerProgramSet owner, DbCursor row, int programId, String packageTitle) {
        super(row.getInt("id_guia", 0));
        this.owner = owner;
        this.packageId = row.getInt("id_package", 0);
        this.programId = programId;
        this.packageTitle = packageTitle;
        this.name = row.getString("name", "");
        this.description = row.getString("description", "");
        this.card = row.getString("card", "");
        this.type = row.getInt("type", 0);
        this.openType = row.getInt("openType", 0);
        this.defaultAction = row.getString("defaultAction", "");
        this.infoLink = row.getString("infoLink", "");
        this.pendingText = row.getString("pendingText", "");
        // A row without an access column counts as free (1).
        this.access = row.getInt("access", 1);
        this.size = row.getInt("size", 0);
        this.offeredVersion = row.getInt("dataVersion", 0);
        synchronized (loaded) {
            loaded.put(id, this);
        }
    }

    /**
     * 2 when a loaded guide is installed, 1 when it exists but is not, 0 when no loaded project
     * has it.
     */
    public static int getGuideState(int guideId) {
        GuideItem item;

        synchronized (loaded) {
            item = loaded.get(guideId);
        }
        if (item == null) {
            return 0;
        }
        // Example: a guide in a loaded project with no guias row read returns 1.
        return item.installed ? 2 : 1;
    }

    /**
     * Attaches each download to the loaded guide it belongs to; returns those guides in the order
     * of the details.
     */
    public static ArrayList<GuideItem> fromDetails(DetailInfo[] details) {
        ArrayList<GuideItem> items = new ArrayList<>(details.length);

        for (DetailInfo detail : details) {
            GuideItem item;

            synchronized (loaded) {
                // Null entries and downloads of guides no loaded project has are skipped, so the
                // list can be shorter than the array.
                item = detail != null ? loaded.get(detail.getGuideId()) : null;
            }
            if (item != null) {
                item.setDetail(detail);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The guides the account has bought.
     */
    public static void setPurchases(int[] ids) {
        // Cloned before sorting, so the caller's array is not reordered and later changes to it do
        // not reach the purchases.
        int[] sorted = ids != null ? ids.clone() : new int[0];

        Arrays.sort(sorted);
        purchases = sorted;
    }

    /**
     * The account's extra values go into the project data's info table.
     */
    public static void applyExtras(Extras extras, DbFile projectData) {
        // Nothing is written while the project data file does not exist.
        if (projectData.exists()) {
            projectData.updateInfo(extras.getValues());
        }
    }

    public void forget() {
        synchronized (loaded) {
            // Removes the entry only when it is still this object, so a newer guide with the same
            // id stays registered.
            if (loaded.get(id) == this) {
                loaded.remove(id);
            }
        }
    }

    /**
     * Takes the installed copy from a "guias" row (id_guia, base, dataVersion).
     */
    public void setInstalled(DbCursor row) {
        installed = row != null;
        // A null row means not installed and resets base and version.
        base = installed ? row.getString("base", "") : "";
        dataVersion = installed ? row.getInt("dataVersion", 0) : 0;
    }

    public int getGuideId() {
        return id;
    }

    public int getPackageId() {
        return packageId;
    }

    public int getProgramId() {
        return programId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPackage() {
        return packageTitle;
    }

    public String getCategory() {
        return card;
    }

    public int getType() {
        return type;
    }

    public int getOpenType() {
        return openType;
    }

    public boolean hasDefaultAction() {
        return !defaultAction.isEmpty();
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public boolean hasInfoLink() {
        return !infoLink.isEmpty();
    }

    public String getInfoLink() {
        return infoLink;
    }

    public String getPendingText() {
        return pendingText;
    }

    /**
     * 0 blocked, 1 free, 2 paid; a bought guide counts as free.
     */
    public int getAccess() {
        // Paid (2) becomes free (1) only when the id is in the sorted purchases; 0 and 1 pass
        // through unchanged.
        return access == 2 && Arrays.binarySearch(purchases, id) >= 0 ? 1 : access;
    }

    public int getSize() {
        return size;
    }

    public synchronized int getState() {
        // An active download takes precedence over every other state: 7 when it replaces an
        // installed copy, 6 for a first install.
        if (detail != null && detail.isActive()) {
            return installed ? 7 : 6;
        }
        // A guide being removed no longer shows as installed. Example: installed dataVersion 3
        // with offered version 4 gives 5; with offered version 3 it gives 4.
        if (installed && !removing) {
            return offeredVersion > dataVersion ? 5 : 4;
        }
        // This uses the stored access, not getAccess, so only a guide with access 0 shows 2.
        return access == 0 ? 2 : 3;
    }

    public synchronized boolean isInstalled() {
        return installed;
    }

    /**
     * A download of an installed guide is an update.
     */
    public synchronized boolean isUpdate() {
        return installed;
    }

    /**
     * The file name of the installed guide database, "" when not installed.
     */
    public synchronized String getBase() {
        return base;
    }

    /**
     * The installed data version, 0 when not installed.
     */
    public synchronized int getDataVersion() {
        return dataVersion;
    }

    public synchronized DetailInfo getDetail() {
        return detail;
    }

    public synchronized void setDetail(DetailInfo detail) {
        this.detail = detail;
    }

    public synchronized DownloadListener getListener() {
        return listener;
    }

    public synchronized void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public boolean isUsableOn(ServerManager server) {
        // Compares by identity: the guide belongs to the server only when the server's project
        // data is the very ServerProgramSet this guide was read from.
        return server != null && server.getProjectData() == owner;
    }

    public synchronized void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public synchronized void markRemoving() {
        removing = true;
        // The post only queues work, so the listener runs later on the main looper, outside this
        // lock.
        notifyChanged();
    }

    public synchronized void markRemoved() {
        // With removing cleared and installed false, getState falls back to 3 or 2. Unlike
        // markRemoving, this posts no change.
        removing = false;
        installed = false;
        base = "";
        dataVersion = 0;
    }

    /**
     * The download is installed: its "guias" row is read again.
     */
    public void markDownloaded() {
        // Database 0 of the owner's storage is the one queried below for the guias row.
        DbFile database = owner.getStorage().getDatabase(0);

        synchronized (this) {
            // The download is dropped first so getState no longer reports 6 or 7. If the database
            // cannot be opened, the installed fields stay as they were.
            detail = null;
            if (database.open()) {
                DbCursor row = database.query("SELECT base, dataVersion FROM guias WHERE id_guia = ?",
                        new String[]{String.valueOf(id)});
                // No row means the guide is not installed after all.
                setInstalled(row.moveToNext() ? row : null);
                row.close();
                database.close();
            }
        }
        // Posted after the lock is released.
        notifyChanged();
    }

    /**
     * Tells the listener the current state, on the main looper.
     */
    public void notifyChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener and state are read when the post runs, so the latest values are
                // delivered even when several changes were queued.
                DownloadListener l = getListener();

                if (l != null) {
                    l.onStateChanged(GuideItem.this, getState(), 0);
                }
            }
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
