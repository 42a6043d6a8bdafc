/*
 * Loads news items and their packages from the cached news databases and works out which items are
 * shown and in what order. load first folds a waiting database 6 into the picture through
 * updateNews, then opens database 5, or database 4 as a fallback, and reads the language list, the
 * items and the package tables. loadPackages fills packageIndex and the package groups in
 * itemsByType, and refreshItems turns the current filter into each item's position and active
 * flag, which getActiveItems reads. The state field tracks the loading, import and update phases
 * for isBusy and importFull. pendingChanges and updated pass change sets between importBundle,
 * getChanges, reload and hasUpdates.
 */
package news;

import app.core.AutoRotation;
import app.core.CacheManager;

import android.util.SparseArray;
import android.util.SparseIntArray;

import app.intro.AppConfig;
import app.zalvovex.IdMap;
import app.zalvovex.ZalvoVexManager;
import app.zalvovex.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.config.Preferences;

import app.content.ContentItem;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;

import app.session.Filter;

/**
 * The state field is 0 when idle, 1 after setLoading, 2 after a successful importFull and 3 while
 * updateNews runs or after setBusy; isBusy is true for any nonzero value.
 */
public class NewsManager {

    // State
    private int state;
    /**
     * Only stored and compared by setMode and getMode; it starts at 1.
     */
    private int mode;

    // Items
    private final SparseArray itemsById;
    /**
     * Holds exactly two containers, keys 0 and 1, each a SparseArray of PackageGroup keyed by
     * package id. They are created in the constructor and afterwards only cleared, so loadPackages
     * and refreshItems read them without null checks.
     */
    private final SparseArray itemsByType;

    /**
     * Maps a package code from paquetes_idx to its package id. It is null until packages load and
     * stays null when the package tables are missing, which makes refreshItems select no group.
     */
    private IdMap packageIndex;

    /**
     * Expected data version from the "newsVersion" preference, default 0; readVersion keeps the
     * stored timestamp only when the file's version is at least this.
     */
    private final int version;

    /**
     * Version read from the news file's info, or -1 when absent. A -1 left after reading is
     * replaced by computeBannerType's 0, 1 or 2 and written back; the value picks the items query
     * and is passed to every ContentItem.
     */
    private int storedVersion;

    /**
     * HTML-escaped copy of the "newsFields" preference, fixed at construction.
     */
    private final String fields;

    // Time stamp
    private long timestamp;

    /**
     * True when load fell back to database 4; then writeTimeOffsets does nothing and readVersion
     * is skipped, so languages stored in the file's info are not used.
     */
    private boolean usingFallback;

    /**
     * Statement list shared by setLanguages, buildQueries and the sync in updateNews: BASE_QUERY
     * first, then a bundle and a full statement per language. setLanguages refills this same
     * instance, so a caller holding the returned list sees later refills.
     */
    private final ArrayList queryList = new ArrayList(1);

    /**
     * Source of the numbered databases: 4 is the fallback, 5 the news file that load reads, 6 a
     * file that updateNews combines with 5.
     */
    private final DbHandle cache;

    /**
     * Normalized language codes from the last load, reused by checkLanguageChanged.
     */
    private List languages;

    /**
     * Language selected at the end of the last load; passed back to selectSelectedLanguage on the
     * next selection and compared by checkLanguageChanged.
     */
    private String lastLanguage;

    // Filter
    private Filter filter;

    // Changes of an imported update not yet reloaded, and whether a reload changed something
    private final HashSet pendingChanges = new HashSet(2);
    /**
     * Set by reload and cleared when hasUpdates reads it.
     */
    private boolean updated;

    /*
        Recomputes the position and active flag of every item from its packages and the current filter.
     */
    private void refreshItems() {
        // Sorted snapshot of the type-0 package groups; type-1 groups take no part in ordering.
        ArrayList groups;

        // Clear item display order
        for (int i = 0; i < itemsById.size(); i++) {
            // Every item starts active at position 0; only the packaged entries below change this,
            // so an item in no type-0 package stays active and unpositioned.
            ContentItem item = (ContentItem) itemsById.valueAt(i);

            item.setActive(Boolean.TRUE);
            item.setPosition(0);
        }

        SparseArray packageGroups = (SparseArray) itemsByType.get(0);

        // Selection and time from an earlier filter must be cleared, or a group dropped from the
        // filter would keep its place.
        for (int i = 0; i < packageGroups.size(); i++) {
            ((PackageGroup) packageGroups.valueAt(i)).selected = false;
            ((PackageGroup) packageGroups.valueAt(i)).latestTime = 0L;
        }
        // With no filter, or no package index, no group is selected, so every packaged item ends
        // at position 0.
        if ((filter != null) && !filter.isEmpty() && (packageIndex != null)) {
            List activeEntries = filter.getEntries();

            for (int i = 0; i < activeEntries.size(); i++) {
                Filter.FilterEntry entry = (Filter.FilterEntry) activeEntries.get(i);
                // Filter keys are package codes. Entries whose code is unknown, or whose package
                // has no type-0 group, are ignored, and a repeated code leaves the time of the
                // later entry.
                Integer packageId = packageIndex.get(entry.getKey());
                PackageGroup packageGroup = packageId != null ? (PackageGroup) packageGroups.get(packageId) : null;

                if (packageGroup != null) {
                    packageGroup.selected = true;
                    packageGroup.latestTime = entry.getTime();
                }
            }
        }
        groups = new ArrayList(packageGroups.size());
        for (int i = 0; i < packageGroups.size(); i++) {
            groups.add((PackageGroup) packageGroups.valueAt(i));
        }
        // Sorts by PackageGroup.compareRank: ascending rank, then ascending latestTime within a
        // rank. Unselected groups have time 0, so within a rank they come before selected ones.
        Collections.sort(groups);

        int position = 1;       // Positions start at 1; items of unselected packages get 0

        // Positions follow the sorted index of the group, counting unselected groups too. With
        // sorted groups A (unselected) and B (selected), B's items get position 2, not 1.
        for (PackageGroup packageGroup : (ArrayList<PackageGroup>) groups) {
            // Entries come back ordered by item id. An item listed in several groups ends with the
            // values set by the last group, in sorted order, that touches it.
            for (PackageEntry groupEntry : (List<PackageEntry>) packageGroup.getEntries()) {
                ContentItem item = (ContentItem) itemsById.get(groupEntry.itemId);

                if (item != null) {
                    Boolean active;

                    if (packageGroup.selected) {
                        item.setPosition(position);
                        // In a selected package the entry's flag decides: 0 hides the item, and
                        // any other value shows it at the group's position.
                        active = groupEntry.flag != 0;
                    } else {
                        item.setPosition(0);
                        // In an unselected package a flag of 1 hides the item; other flags skip it
                        // and keep what the reset or an earlier group set.
                        if (groupEntry.flag == 1) {
                            active = Boolean.FALSE;
                        } else {
                            continue;
                        }
                    }
                    item.setActive(active);
                }
            }
            position++;
        }
    }

    /**
     * Infers the version for files that have none: 2 if table "fondo" has a bannerType column for
     * the selected language, else 1 if it has "style", else 0.
     */
    private int computeBannerType(DbFile file) {
        String langColumn = "bannerType" + ZalvoVexManager.getInstance().getSelectedLanguage();

        if (file.hasColumn("fondo", langColumn)) {
            return 2;
        }
        if (file.hasColumn("fondo", "style")) {
            return 1;
        }
        return 0;
    }

    /**
     * With no info both fields keep their values. The timestamp is stored in seconds and kept in
     * milliseconds, so 1.5 becomes 1500, and a stored version below version zeroes it.
     */
    private JsonObject readVersion(DbFile file) {
        JsonObject jso = file.readInfo();

        if (jso != null) {
            this.storedVersion = jso.getInt("version", -1);
            if (this.storedVersion >= this.version) {
                this.timestamp = (long) (jso.getDouble("timestamp", 0.0D) * 1000.0D);
            } else {
                this.timestamp = 0L;
            }
        }
        return jso;
    }

    /**
     * Stores the current time in seconds twice: as is, and shifted by the device zone offset. For
     * example, 1000000 ms with a 3600000 ms offset gives 1000 and 4600. This runs only when not on
     * the fallback and only when items are reloaded (mask null or containing 0).
     */
    private void writeTimeOffsets(DbFile file, Set mask) {
        if (!this.usingFallback) {
            Date now = new Date();
            Calendar gc = new GregorianCalendar();
            TimeZone tz = gc.getTimeZone();
            gc.setTime(now);

            if ((mask == null) || mask.contains(0)) {
                file.exec(ContentItem.storeNowStatement(true), new Object[]{now.getTime() * 0.001D});
                file.exec(ContentItem.storeNowStatement(false), new Object[]{(now.getTime() + tz.getOffset(gc.getTimeInMillis())) * 0.001D});
            }
        }
    }

    /**
     * "es-ES;en-GB" becomes two entries before normalization; null or empty passes an empty list
     * to normalizeLanguageCodes.
     */
    private List splitLanguages(String languageString) {
        ArrayList languages = new ArrayList();
        ZalvoVexManager texts = ZalvoVexManager.getInstance();

        if ((languageString != null) && (languageString.length() > 0)) {
            Collections.addAll(languages, languageString.split(";"));
        }
        return texts.normalizeLanguageCodes(languages);
    }

    /**
     * Passing null for changes means a full reload. Otherwise items are reread only when the set
     * holds 0, and the changes found by updateNews are added to it first so they apply in the same
     * pass. Packages are reread every time a file opens.
     */
    private void load(Set changes) {
        DbFile file = null;

        this.usingFallback = false;

        // A waiting database 6 is handled before database 5 is opened, so this reload sees the
        // combined data.
        DbFile source = this.cache.getDatabase(6);
        if (source.isAvailable()) {
            if (changes != null) {
                changes.addAll(updateNews());
            } else {
                updateNews();
            }
        }
        file = this.cache.getDatabase(5);

        // If neither database 5 nor 4 is available, items, packages and languages keep their
        // previous values.
        if ((file == null) || (!file.isAvailable())) {
            this.usingFallback = true;
            file = this.cache.getDatabase(4);
            if (!file.isAvailable()) {
                return;
            }
        }
        // The preference value is the default; the languages stored in the primary file's info
        // replace it when present.
        String languageString = Preferences.getInstance().getString("newsLanguages", "es-ES");

        if (file.open()) {
            writeTimeOffsets(file, changes);

            if (!this.usingFallback) {
                JsonObject jso = readVersion(file);
                String storedLanguages = jso.getString("languages");

                if ((storedLanguages != null) && (storedLanguages.length() > 0)) {
                    languageString = storedLanguages;
                }
            }
            this.languages = splitLanguages(languageString);

            ZalvoVexManager.getInstance().selectSelectedLanguage(this.languages, this.lastLanguage);
            this.lastLanguage = ZalvoVexManager.getInstance().getSelectedLanguage();

            setLanguages(this.languages);

            // Writing the computed version back lets later loads read it instead of probing
            // columns.
            if (this.storedVersion == -1) {
                this.storedVersion = computeBannerType(file);
                file.setInfo("version", Integer.toString(this.storedVersion));
            }
            // The old items are dropped before the query, so items missing from the file
            // disappear. Each new item gets statements bound to the selected language.
            if ((changes == null) || (changes.contains(0))) {
                DbFile.DbStatement bundleQuery = ContentItem.BUNDLE_QUERY.bind("%@", ZalvoVexManager.getInstance().getSelectedLanguage());
                DbFile.DbStatement fullQuery = ContentItem.FULL_QUERY.bind("%@", ZalvoVexManager.getInstance().getSelectedLanguage());
                DbCursor cursor = null;

                this.itemsById.clear();
                cursor = file.query(ContentItem.itemsQuery(this.storedVersion));
                if (cursor.hasRows()) {
                    while (cursor.moveToNext()) {
                        ContentItem item = new ContentItem(cursor, 1, this.cache, this.usingFallback, this.storedVersion);

                        item.setTemplates(fullQuery, bundleQuery);
                        this.itemsById.put((Integer) item.getId(), item);
                    }
                }
                cursor.close();
            }
            // Runs after the items are in place because refreshItems looks items up by id.
            loadPackages(file);
            file.close();
        }
    }

    /**
     * Rebuilds packageIndex and both group containers. When either package table is missing they
     * stay empty and refreshItems is not run.
     */
    private void loadPackages(DbFile file) {
        SparseIntArray itemPriority = null;

        this.packageIndex = null;

        SparseArray packageGroups = (SparseArray) this.itemsByType.get(0);
        packageGroups.clear();

        SparseArray packageItems = (SparseArray) this.itemsByType.get(1);
        packageItems.clear();
        if (file.tableExists("paquetes_idx") && file.tableExists("paquetes")) {
            // The priority column is optional; without it every group has rank 0, and groups sort
            // by filter time alone.
            if (file.hasColumn("paquetes_idx", "prioridad")) {
                itemPriority = new SparseIntArray();
            }
            String query = String.format("SELECT id_paquete, cod_paquete%s FROM paquetes_idx", new Object[]{itemPriority != null ? ", prioridad" : ""});
            DbCursor cursor = file.query(query);

            this.packageIndex = new IdMap(cursor.getColumnCount());
            while (cursor.moveToNext()) {
                // The key is the package code (column 1) and the value is the package id (column
                // 0).
                this.packageIndex.put(cursor.getLong(1), cursor.getInt(0));
                if (itemPriority != null) {
                    itemPriority.put(cursor.getInt(0), cursor.getInt(2));
                }
            }
            cursor.close();

            cursor = file.query("SELECT type, id_paquete, id_item, activo FROM paquetes");
            while (cursor.moveToNext()) {
                PackageGroup pg = null;
                // Column 0 picks container 0 or 1; rows of any other type are skipped.
                SparseArray packageContainer = (SparseArray) this.itemsByType.get(cursor.getInt(0));
                if (packageContainer != null) {
                    pg = (PackageGroup) packageContainer.get(cursor.getInt(1));
                    if (pg == null) {
                        pg = new PackageGroup();
                        // A group is created on its first row; SparseIntArray.get yields 0 for a
                        // package without a priority row.
                        pg.rank = itemPriority != null ? itemPriority.get(cursor.getInt(1)) : 0;
                        packageContainer.put(cursor.getInt(1), pg);
                    }
                    // Entries are keyed by item id, so an item repeated in the same package keeps
                    // only the last row's flag.
                    pg.addEntry(new PackageEntry(cursor.getInt(2), cursor.getInt(3)));
                }
            }
            cursor.close();

            refreshItems();

        }
    }

    private ArrayList buildQueries(String languageString) {
        return setLanguages(splitLanguages(languageString));
    }

    /**
     * BASE_QUERY comes first, then a bundle and a full statement per language in the given order;
     * two languages give five statements.
     */
    private ArrayList setLanguages(List languages) {
        this.queryList.clear();
        this.queryList.add(ContentItem.BASE_QUERY);
        for (String lang : (List<String>) languages) {
            this.queryList.add(ContentItem.BUNDLE_QUERY.bind("%@", lang));
            this.queryList.add(ContentItem.FULL_QUERY.bind("%@", lang));
        }
        return this.queryList;
    }

    /**
     * Field order matters: queryList, storedVersion and both package containers must be set before
     * load(null) reads them, and the item cache is created only after that first load.
     */
    public NewsManager(DbHandle cache) {
        this.cache = cache;
        this.state = 0;
        this.mode = 1;
        this.itemsById = new SparseArray();
        this.version = Preferences.getInstance().getInt("newsVersion", 0);
        this.storedVersion = -1;
        this.fields = ZalvoVexManager.escapeHtml(Preferences.getInstance().getString("newsFields", ""));
        this.timestamp = 0L;
        this.queryList.add(ContentItem.BASE_QUERY);

        this.filter = null;

        this.itemsByType = new SparseArray(2);
        this.itemsByType.put(0, new SparseArray());
        this.itemsByType.put(1, new SparseArray());

        this.load(null);
        ContentItem.ITEM_CACHE = new AutoRotation.MemoryCache(CacheManager.getInstance().createPool(0.35F, 62914560));
    }

    /**
     * Combines database 6 with database 5 and returns the change kinds (0 items, 1 packages). On
     * the default path (preference absent or true), both kinds are marked changed even when
     * database 5 is missing; otherwise the sync collects the changes. The preference is removed
     * afterwards, so the next update takes the default path again.
     */
    public Set updateNews() {
        this.state = 3;

        DbFile full = this.cache.getDatabase(6);
        DbFile bundle = this.cache.getDatabase(5);
        HashSet changes = new HashSet(2);

        if (AppConfig.getPrefs().getBoolean("updateFullVersionNews", true)) {
            if (bundle != null) {
                full.reset();

                JsonObject summary = full.readInfo();
                String languageString = summary.getString("languages", "");

                // The statements come from the languages stored in database 6's info, and building
                // them also replaces the shared queryList.
                DbFile.merge(full, bundle, true, buildQueries(languageString));
            }
            changes.add(0);
            changes.add(1);
        } else {
            // Reuses queryList as left by the last load or import; the sync fills changes.
            bundle.syncFrom(full, true, this.queryList, changes, true, true);
            full.commit();
        }
        AppConfig.getPrefs().edit().remove("updateFullVersionNews").apply();

        this.state = 0;
        return changes;
    }

    /**
     * Refreshes only when there was no filter or the new entries do not match the current ones,
     * and returns whether it did.
     */
    public boolean setFilter(Filter newFilter) {
        if ((this.filter == null) || (!this.filter.matches(newFilter.getEntries()))) {
            this.filter = newFilter;
            this.refreshItems();

            return true;
        }

        return false;
    }

    public synchronized boolean setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;

            return true;
        }

        return false;
    }

    /**
     * Returns a new list of the active items in ContentItem's natural order; the active flags come
     * from refreshItems.
     */
    public ArrayList getActiveItems() {
        ArrayList list = new ArrayList(itemsById.size());

        for (int i = 0; i < this.itemsById.size(); i++) {
            ContentItem item = (ContentItem) this.itemsById.valueAt(i);

            if (item.isActive()) {
                list.add(item);
            }
        }
        Collections.sort(list);

        return list;
    }

    public String getFields() {
        return this.fields;
    }

    public int getVersion() {
        return this.version;
    }

    public synchronized int getMode() {
        return this.mode;
    }

    public synchronized long getTimestamp() {
        return this.timestamp;
    }

    public boolean isFallback() {
        return this.usingFallback;
    }

    public boolean isBusy() {
        return this.state != 0;
    }

    public void setBusy() {
        this.state = 3;
    }

    /**
     * Returns how much the cache shrank, in the cache's own size units.
     */
    public int trimCache() {
        int oldSize = ContentItem.ITEM_CACHE.getSize();

        ContentItem.ITEM_CACHE.trim();

        return oldSize - ContentItem.ITEM_CACHE.getSize();
    }

    /**
     * After loading, state returns to 0. updated is set unless changes is a non-null empty set, so
     * null counts as everything changed.
     */
    public void reload(Set changes) {
        this.load(changes);
        this.state = 0;
        if ((changes == null) || !changes.isEmpty()) {
            this.updated = true;
        }
    }

    /**
     * The changes an update brought that the next reload must apply (0 items, 1 packages).
     */
    public synchronized Set getChanges() {
        // Copies, then clears, so each set of changes is handed out once.
        HashSet changes = new HashSet(this.pendingChanges);

        this.pendingChanges.clear();
        return changes;
    }

    /**
     * True once after a reload that changed something.
     */
    public synchronized boolean hasUpdates() {
        boolean result = this.updated;

        this.updated = false;
        return result;
    }

    /**
     * No news has been installed yet.
     */
    public boolean isEmpty() {
        return !this.cache.getDatabase(5).isAvailable() && !this.cache.getDatabase(6).isAvailable();
    }

    /**
     * Drops a downloaded news file that was not loaded, and ends the update.
     */
    public synchronized void clear() {
        this.cache.getDatabase(6).deleteFile();
        this.pendingChanges.clear();
        this.state = 0;
    }

    /**
     * Stops the item images that are waiting to load.
     */
    public void pause() {
        for (int i = 0; i < this.itemsById.size(); i++) {
            ContentItem item = (ContentItem) this.itemsById.valueAt(i);

            if (item.hasImageLoader()) {
                item.getImageLoader().release();
            }
        }
    }

    /**
     * Reruns language selection with the last language as the preference. Only when the outcome
     * differs, ignoring case, does it reload everything, reset state to 0 and return true.
     */
    public boolean checkLanguageChanged() {
        ZalvoVexManager.getInstance().selectSelectedLanguage(this.languages, this.lastLanguage);
        if (ZalvoVexManager.getInstance().getSelectedLanguage().equalsIgnoreCase(this.lastLanguage)) {
            return false;
        }
        this.load(null);

        this.state = 0;

        return true;
    }

    /**
     * Merges an external file into database 5 using statements built from that file's own
     * languages, which replaces the shared queryList until the next load. On success, both items
     * and packages are queued for getChanges.
     */
    public synchronized boolean importBundle(File source) {
        boolean result = false;
        DbFile file = new DbFile(source);
        DbFile bundle = this.cache.getDatabase(5);
        if (bundle != null) {
            JsonObject jso = file.readInfo();
            String languageString = jso.getString("languages", "");

            ArrayList queries = buildQueries(languageString);

            result = DbFile.mergeFromFile(source, bundle, true, queries);
            if (result) {
                this.pendingChanges.add(0);
                this.pendingChanges.add(1);
            }
        }

        return result;
    }

    /**
     * importFull replaces the full news database with the source file and, on success,
     * marks the manager as importing.
     *
     * @param source File to import
     * @return false while another import or update is running or if the replacement fails
     */
    public synchronized boolean importFull(File source) {
        // States 2 and 3 block a full import already waiting or an update running; 0 and 1 pass.
        if (this.state > 1) {
            return false;
        }
        boolean result = false;
        DbFile full = this.cache.getDatabase(6);
        if (full != null) {
            if (full.replaceFrom(source)) {
                // State 2 keeps isBusy true until reload, clear or setIdle resets the state.
                this.state = 2;
                result = true;
            }
        }
        return result;
    }

    public void setLoading() {
        this.state = 1;
    }

    public void setIdle() {
        this.state = 0;
    }

    /**
     * Groups the item entries of one package for ordering in refreshItems; rank comes from the
     * priority column, and selected and latestTime come from the filter.
     */
    private class PackageGroup implements Comparable {

        SparseArray entries;
        private boolean selected = false;
        private int rank = 0;
        private long latestTime = 0;

        @Override
        public int compareTo(Object other) {
            return compareRank((PackageGroup) other);
        }

        PackageGroup() {
            this.entries = new SparseArray();
        }

        void addEntry(PackageEntry entry) {
            this.entries.put(entry.itemId, entry);
        }

        /**
         * For example, ranks 2 and 5 give -3, and equal ranks with times 10 and 20 give -1.
         */
        public int compareRank(PackageGroup other) {
            int a = this.rank;
            int b = other.rank;

            if (a == b) {
                a = 0;
                long otherTime = other.latestTime;
                long ownTime = this.latestTime;
                if (otherTime != ownTime) {
                    if (ownTime > otherTime) {
                        a = 1;
                    } else {
                        a = -1;
                    }
                }
            } else {
                a -= b;
            }
            return a;
        }

        /**
         * SparseArray keeps its keys sorted, so entries come out in ascending item id.
         */
        List getEntries() {
            ArrayList list = new ArrayList(this.entries.size());

            for (int i = 0; i < this.entries.size(); i++) {
                list.add(this.entries.valueAt(i));
            }
            return list;
        }
    }

    private class PackageEntry {
        private final int itemId;
        /**
         * Value of the activo column; refreshItems reads 0 as hide in a selected package and 1 as
         * hide in an unselected one.
         */
        private final int flag;

        PackageEntry(int itemId, int flag) {
            this.itemId = itemId;
            this.flag = flag;
        }
    }

}
