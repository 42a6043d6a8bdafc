/*
 * Keeps one channel's catalogue in memory, rebuilt as a whole by load. Languages, programs,
 * packages, guides and link groups are read into new collections and swapped in under the object
 * lock, so readers never see a half-built catalogue. Install state and favourites come from
 * database 0. install puts a full file into database 1, applyUpdate puts a file into database 2
 * and sets updateMode 2, and a later load(true) first merges 2 into 1. init must run before load,
 * since load filters by the language init stored.
 */
package app.program;

import android.util.Log;
import android.util.SparseArray;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;
import app.group.GuideGroup;
import app.guides.GuideItem;
import app.session.Filter;
import app.zalvovex.JsonObject;
import app.zalvovex.ZalvoVexManager;
import catalog.GuidePackage;
import catalog.LinkGroup;
import language.LanguageConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The catalogue of one channel, read from its project data (database 1): programs, their
 * packages and guides, links and languages. A downloaded update waits in database 2 until the
 * next full load merges it.
 * <p>
 * State (as ServerManager reports it): -1 failed, 1 starting, 3 loaded, 4 loading. Update mode:
 * 0 up to date, 1 an update is being fetched, 2 an update is installed and waits for a load.
 */
public class ServerProgramSet {

    /**
     * Databases by number: 0 holds installs and favourites, 1 the project data, 2 a waiting
     * update.
     */
    private final DbHandle storage;

    private int state;
    private int updateMode;
    /**
     * Set by each load and cleared by the first hasUpdates call after it.
     */
    private boolean changed;
    private int dataVersion;
    private int mode;
    private String language;

    private ArrayList<GuideGroup> programs = new ArrayList<>();
    private ArrayList<GuidePackage> packages = new ArrayList<>();
    private SparseArray<GuideItem> guides = new SparseArray<>();
    private HashMap<String, List<LinkGroup>> links = new HashMap<>();
    private ArrayList<LanguageConfig> languages = new ArrayList<>();
    private GuideGroup defaultGroup;
    private GuideGroup allGroup;
    /**
     * Filled from database 0 on each load and changed by addFavorite and removeFavorite; guarded
     * by its own monitor.
     */
    private final Set<Integer> favorites = new HashSet<>();
    private Filter filter;

    public ServerProgramSet(DbHandle storage) {
        this.storage = storage;
        this.state = 0;
        // An update file left over from an earlier run is detected here, so the next load(true)
        // merges it.
        this.updateMode = storage.getDatabase(2).isAvailable() ? 2 : 0;
    }

    public DbHandle getStorage() {
        return storage;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Returns true when the state changed.
     */
    public synchronized boolean setState(int state) {
        if (this.state == state) {
            return false;
        }
        this.state = state;
        return true;
    }

    /**
     * Picks the language of the texts to load: the app's, else the first of the project.
     */
    public synchronized void init() {
        ZalvoVexManager texts = ZalvoVexManager.getInstance();

        language = texts != null ? texts.getLanguage() : null;
    }

    /**
     * Reads the project data; with merge set, a waiting update is merged into it first. Returns
     * false when there is no project data to read.
     */
    public boolean load(boolean merge) {
        DbFile data = storage.getDatabase(1);

        // The merge runs before database 1 is opened. updateMode returns to 0 when the merge
        // succeeds or the update file is gone; if an existing file fails to merge, mode 2 stays,
        // so the next load(true) tries again.
        if (merge && updateMode == 2) {
            DbFile update = storage.getDatabase(2);

            if (DbFile.merge(update, data, true, null) || !update.isAvailable()) {
                synchronized (this) {
                    updateMode = 0;
                }
            }
        }
        if (!data.open()) {
            return false;
        }

        JsonObject info = data.readInfo();
        ArrayList<LanguageConfig> newLanguages = new ArrayList<>();
        // Languages are read first because every later query is filtered by the text language
        // chosen from them.
        DbCursor cursor = data.query("SELECT code, lang, name FROM languages ORDER BY code");

        while (cursor.moveToNext()) {
            newLanguages.add(new LanguageConfig(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();

        // All later queries use this one language; for example, app language "DE" with project
        // languages en and de gives "de".
        String lang = textLanguage(newLanguages);
        String[] args = {lang};
        ArrayList<GuideGroup> newPrograms = new ArrayList<>();
        SparseArray<GuideGroup> programsById = new SparseArray<>();
        ArrayList<GuidePackage> newPackages = new ArrayList<>();
        SparseArray<GuidePackage> packagesById = new SparseArray<>();
        SparseArray<GuideItem> newGuides = new SparseArray<>();
        HashMap<String, List<LinkGroup>> newLinks = new HashMap<>();

        // Programs are indexed by id so that packages can attach to them; a package whose program
        // is unknown is still listed but belongs to no program.
        cursor = data.query("SELECT id_program, name FROM programs WHERE lang = ? ORDER BY position, id_program", args);
        while (cursor.moveToNext()) {
            GuideGroup program = new GuideGroup(cursor.getInt(0), cursor.getString(1));

            newPrograms.add(program);
            programsById.put(cursor.getInt(0), program);
        }
        cursor.close();

        cursor = data.query("SELECT id_package, id_program, name FROM packages WHERE lang = ?"
                + " ORDER BY position, id_package", args);
        while (cursor.moveToNext()) {
            GuidePackage pack = new GuidePackage(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
            GuideGroup program = programsById.get(pack.getProgramId());

            newPackages.add(pack);
            packagesById.put(pack.getId(), pack);
            if (program != null) {
                program.add(pack);
            }
        }
        cursor.close();

        cursor = data.query("SELECT * FROM guides WHERE lang = ? ORDER BY position, id_guia", args);
        while (cursor.moveToNext()) {
            // A guide without a known package gets program 0 and an empty package name and is
            // attached to no package.
            GuidePackage pack = packagesById.get(cursor.getInt("id_package", 0));
            GuideItem guide = new GuideItem(this, cursor, pack != null ? pack.getProgramId() : 0,
                    pack != null ? pack.getName() : "");

            newGuides.put(guide.getGuideId(), guide);
            if (pack != null) {
                pack.add(guide);
            }
        }
        cursor.close();

        cursor = data.query("SELECT groupName, title, target FROM links WHERE lang = ?"
                + " ORDER BY position, id_link", args);
        while (cursor.moveToNext()) {
            // Links are grouped by groupName, and each list keeps the query's position order.
            List<LinkGroup> group = newLinks.get(cursor.getString(0));

            if (group == null) {
                newLinks.put(cursor.getString(0), group = new ArrayList<>());
            }
            group.add(new LinkGroup(cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        data.close();

        // Install state and favourites are set on the new guides before the swap, while no other
        // thread can see them yet.
        readInstalled(newGuides);

        synchronized (this) {
            // The old guides, packages and programs are told to forget before the new collections
            // replace them.
            forget();
            dataVersion = info.getInt("version", 0);
            mode = info.getInt("mode", 0);
            languages = newLanguages;
            programs = newPrograms;
            packages = newPackages;
            guides = newGuides;
            links = newLinks;
            // The default group holds only the first program, or none; the all group holds every
            // program.
            defaultGroup = new GuideGroup(GuideGroup.DEFAULT_GROUP, "",
                    newPrograms.isEmpty() ? newPrograms : newPrograms.subList(0, 1));
            allGroup = new GuideGroup(GuideGroup.ALL_GROUP, "", newPrograms);
            changed = true;
        }
        return true;
    }

    /**
     * Returns the project's own spelling of the stored language when it matches ignoring case,
     * else the first project language. With no project languages it returns the stored language,
     * or an empty string when none is stored.
     */
    private String textLanguage(List<LanguageConfig> available) {
        String lang = language;

        for (LanguageConfig config : available) {
            if (config.getLanguage().equalsIgnoreCase(lang)) {
                return config.getLanguage();
            }
        }
        return available.isEmpty() ? (lang != null ? lang : "") : available.get(0).getLanguage();
    }

    /**
     * Installed copies and favourites from the server database.
     */
    private void readInstalled(SparseArray<GuideItem> items) {
        DbFile server = storage.getDatabase(0);

        if (server.open()) {
            // Only rows not marked removed count as installed, and rows for guides outside the
            // catalogue are ignored.
            DbCursor cursor = server.query("SELECT id_guia, base, dataVersion FROM guias WHERE NOT removed");

            while (cursor.moveToNext()) {
                GuideItem item = items.get(cursor.getInt(0));

                if (item != null) {
                    item.setInstalled(cursor);
                }
            }
            cursor.close();

            cursor = server.query("SELECT DISTINCT id_guia FROM favorites");
            synchronized (favorites) {
                while (cursor.moveToNext()) {
                    favorites.add(cursor.getInt(0));
                }
                // Every favourite known so far is applied, including ones added through
                // addFavorite since the last load.
                for (Integer id : favorites) {
                    GuideItem item = items.get(id);

                    if (item != null) {
                        item.setFavorite(true);
                    }
                }
            }
            cursor.close();
            server.close();
        }
    }

    private void forget() {
        for (int i = 0; i < guides.size(); i++) {
            guides.valueAt(i).forget();
        }
        for (GuidePackage pack : packages) {
            pack.forget();
        }
        for (GuideGroup program : programs) {
            program.forget();
        }
    }

    /**
     * Installs a first full project data file (the file is moved).
     */
    public synchronized boolean install(File file) {
        DbFile data = storage.getDatabase(1);

        data.reset();
        // A failed move returns false and leaves updateMode as it was.
        if (DbFile.move(file, data.getFile(), true, null) == null) {
            return false;
        }
        // A fresh full file sets the update mode back to 0.
        updateMode = 0;
        return true;
    }

    /**
     * Keeps a downloaded update (the file is moved) until the next full load merges it.
     */
    public synchronized boolean applyUpdate(File file) {
        DbFile update = storage.getDatabase(2);

        update.reset();
        if (DbFile.move(file, update.getFile(), true, null) == null) {
            return false;
        }
        updateMode = 2;
        return true;
    }

    /**
     * Drops a waiting update.
     */
    public synchronized void clear() {
        storage.getDatabase(2).deleteFile();
        updateMode = 0;
    }

    /**
     * Reads the project data again, with new guide objects.
     */
    public void reset() {
        // init runs first so that a changed app language is picked up; load(false) never merges a
        // waiting update.
        init();
        if (!load(false)) {
            Log.w("ServerProgramSet", "no project data");
        }
    }

    public synchronized int getDataVersion() {
        return dataVersion;
    }

    public synchronized int getUpdateMode() {
        return updateMode;
    }

    public synchronized void markUpdating() {
        // A fetch is marked only when up to date, so a waiting update (2) is not hidden by a new
        // fetch.
        if (updateMode == 0) {
            updateMode = 1;
        }
    }

    public synchronized boolean hasPendingUpdate() {
        return updateMode == 2;
    }

    /**
     * True when no project data has been read.
     */
    public synchronized boolean isOutdated() {
        // All three are empty before any successful load, or after a load of data that held
        // nothing.
        return languages.isEmpty() && programs.isEmpty() && guides.size() == 0;
    }

    /**
     * True once after each load.
     */
    public synchronized boolean hasUpdates() {
        boolean result = changed;

        changed = false;
        return result;
    }

    /**
     * 1 when the project opens on a program (program mode).
     */
    public synchronized int getMode() {
        return mode;
    }

    public synchronized GuideItem getGuide(int id) {
        return guides.get(id);
    }

    public synchronized GuideGroup getProgram(int index) {
        return index >= 0 && index < programs.size() ? programs.get(index) : null;
    }

    public synchronized GuideGroup findProgram(int id) {
        for (GuideGroup program : programs) {
            if (program.getId() == id) {
                return program;
            }
        }
        return null;
    }

    /**
     * The program of that id; 0 (no program chosen) gives the default group, filled.
     */
    public GuideGroup getGroup(int id) {
        // Not synchronized: only the getters lock, and init on the default group runs outside the
        // lock on every call with id 0.
        if (id == 0) {
            GuideGroup group = getDefaultGroup();

            if (group != null) {
                group.init();
            }
            return group;
        }
        return findProgram(id);
    }

    public synchronized GuideGroup getDefaultGroup() {
        return defaultGroup;
    }

    public synchronized GuideGroup getAllGroup() {
        return allGroup;
    }

    public synchronized List<LinkGroup> getLinks(String groupName) {
        return links.get(groupName);
    }

    /**
     * The codes of the project's languages.
     */
    public synchronized Collection<String> getLanguages() {
        ArrayList<String> codes = new ArrayList<>(languages.size());

        for (LanguageConfig config : languages) {
            codes.add(config.getLanguage());
        }
        return codes;
    }

    /**
     * The language with that code, else the first one.
     */
    public synchronized LanguageConfig getLanguageConfig(String code) {
        for (LanguageConfig config : languages) {
            if (config.getLanguage().equalsIgnoreCase(code)) {
                return config;
            }
        }
        // With no languages loaded, a config with number 0 is built from the code itself.
        return languages.isEmpty() ? new LanguageConfig(0, code, code) : languages.get(0);
    }

    /**
     * Guides whose access the purchases change are told their state.
     */
    public void setPurchases(int[] ids) {
        // Guides are copied under the lock and notified outside it, so change handlers never run
        // while the catalogue is locked.
        ArrayList<GuideItem> items = new ArrayList<>();

        synchronized (this) {
            for (int i = 0; i < guides.size(); i++) {
                items.add(guides.valueAt(i));
            }
        }
        for (GuideItem item : items) {
            item.notifyChanged();
        }
    }

    public synchronized void applyFilter(Filter filter) {
        this.filter = filter;
    }

    public synchronized void addFavorite(int guideId) {
        synchronized (favorites) {
            favorites.add(guideId);
        }
    }

    public synchronized void removeFavorite(int guideId) {
        synchronized (favorites) {
            favorites.remove(guideId);
        }
    }

    /**
     * Empties the package lists of the special groups nobody has marked; returns how many
     * groups were emptied.
     */
    public synchronized int freeMemory() {
        int freed = 0;

        // Only the two special groups are candidates; a group that is marked, or holds no
        // packages, is skipped.
        for (GuideGroup group : new GuideGroup[]{defaultGroup, allGroup}) {
            if (group != null && !group.isMarked() && group.hasPackages()) {
                group.release();
                freed++;
            }
        }
        return freed;
    }

    public void trim(int size) {
        freeMemory();
    }
}
