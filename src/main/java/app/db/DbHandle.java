/*
 * Maps the slots and folder kinds of one channel to files under a root folder and builds one
 * DbFile per slot at construction. Every caller of getDatabase therefore shares that slot's DbFile
 * and its open count. Only the server and log slots get a schema, so only they are created on
 * demand. guideFile reads the server database to find which file in the guides folder belongs to
 * an installed guide.
 */
package app.db;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * The files of one channel, under dataDir/data/folder. Databases by slot: 0 the server database,
 * 1 the project data, 2 a downloaded project data update, 3 the log of pending reports; news
 * files: 4 the fallback, 5 the bundle the app reads, 6 a downloaded full news file. Folders by
 * kind: 1 data downloads, 5 news downloads, 7 guides, 8 maps.
 */
public class DbHandle {

    /**
     * Server database at version 1; ServerManager.migrateDatabase brings it to the current one.
     */
    private static final String[] SERVER_SCHEMA = {
            "CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT, idUser INTEGER NOT NULL,"
                    + " idGuia INTEGER NOT NULL, canceled BOOL DEFAULT 0, priority INTEGER DEFAULT 0,"
                    + " state INTEGER DEFAULT 0, isNew BOOL DEFAULT 1, fileName TEXT, size INTEGER DEFAULT 0,"
                    + " dataVersion INTEGER DEFAULT 0, timeStamp INTEGER DEFAULT 0, map INTEGER DEFAULT -1,"
                    + " mapDownloaded BOOL DEFAULT 0)",
            "CREATE TABLE guias (id_guia INTEGER PRIMARY KEY, zMin TEXT, zMax TEXT, zOrig TEXT, xOrig TEXT,"
                    + " yOrig TEXT, tipo TEXT, area TEXT, map INTEGER DEFAULT -1, timeStamp INTEGER DEFAULT 0,"
                    + " dataVersion INTEGER DEFAULT 0, defaultPerfil BOOL DEFAULT 0, showPerfil BOOL DEFAULT 1,"
                    + " added BOOL DEFAULT 1, removable BOOL DEFAULT 1, retainedTiles BOOL DEFAULT 1, base TEXT)",
            "CREATE TABLE users (id_user INTEGER PRIMARY KEY, login TEXT, pass TEXT, code TEXT,"
                    + " installCode TEXT, validated BOOL DEFAULT 0)",
            "CREATE TABLE favorites (id_guia INTEGER NOT NULL, id_user INTEGER NOT NULL,"
                    + " PRIMARY KEY (id_guia, id_user))"
    };

    private static final String[] LOG_SCHEMA = {
            "CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER NOT NULL, key TEXT,"
                    + " message TEXT, time INTEGER)"
    };

    /**
     * The array index is the slot number, so this order must match the slots named in the class
     * comment and the schema choice in the constructor.
     */
    private static final String[] NAMES = {"datosAplicacion.db", "datosProyectos.db", "updateDatosProyectos.db",
            "datosLog.db", "datosActualidadBase.db", "datosActualidad.db", "updateDatosActualidad.db"};

    private final File root;
    /**
     * Created once per handle, so all users of a slot share one connection count.
     */
    private final DbFile[] files = new DbFile[NAMES.length];

    public DbHandle(Context context, String folder) {
        this(new File(new File(context.getApplicationInfo().dataDir, "data"), folder));
    }

    DbHandle(File root) {
        this.root = root;
        for (int i = 0; i < NAMES.length; i++) {
            // Only slot 0 gets SERVER_SCHEMA and slot 3 LOG_SCHEMA. The other slots are opened
            // only when their file already exists.
            files[i] = new DbFile(new File(root, NAMES[i]), i == 0 ? SERVER_SCHEMA : i == 3 ? LOG_SCHEMA : null);
        }
    }

    public DbFile getDatabase(int slot) {
        return files[slot];
    }

    private File folderOf(int kind) {
        // The kind number is appended to the name, so kind 7 is "files7".
        return new File(root, "files" + kind);
    }

    public boolean hasFolder(int kind) {
        File folder = folderOf(kind);
        // True when the folder already exists or is created now.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * The folder, created if needed; null when it can't be created or has less than size bytes
     * free.
     */
    public File getFolder(int kind, long size) {
        if (!hasFolder(kind)) {
            return null;
        }
        File folder = folderOf(kind);
        // StatFs reports the free bytes of the folder's file system. A size of 0 accepts any
        // folder that exists.
        return new StatFs(folder.getPath()).getAvailableBytes() >= size ? folder : null;
    }

    public File fileFor(int kind, String name) {
        return new File(folderOf(kind), name);
    }

    public File mapFileFor(int kind, int map) {
        // For example, map 3 gives "map3.db".
        return fileFor(kind, "map" + map + ".db");
    }

    /**
     * The database of an installed guide (its "guias" row names the file), null when the guide is
     * not installed.
     */
    public DbFile guideFile(int guideId) {
        DbFile server = files[0];
        String base = null;

        if (server.open()) {
            DbCursor row = server.query("SELECT base FROM guias WHERE id_guia = ? AND NOT removed",
                    new String[]{String.valueOf(guideId)});
            if (row.moveToNext()) {
                base = row.getString(0);
            }
            // The cursor is closed before server.close(), because it reads through the server
            // file's connection.
            row.close();
            server.close();
        }
        // An empty or missing base means the guide is not installed. Otherwise the file lies in
        // the guides folder (kind 7).
        return base != null && !base.isEmpty() ? open(7, fileFor(7, base)) : null;
    }

    public DbFile open(int kind, File file) {
        // kind is used only when file is null, in which case the DbFile points at that kind's
        // folder itself.
        return new DbFile(file != null ? file : folderOf(kind));
    }
}
