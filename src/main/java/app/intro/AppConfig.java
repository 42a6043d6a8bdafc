/*
 * Holds process-wide static settings that init() fills in from a version number, and deletes or
 * copies stored data files on startup. init() sizes images from the screen density and the cache's
 * maximum memory, opens the "VisitaTarazona" preferences once, and compares the stored version
 * with the requested one; a difference sets the delete flags and drops "checkServerData". A switch
 * on the version then picks the server list key and related flags, and cleanupOldData() acts on
 * the flags last. getPrefs() returns null and the per-version fields keep their defaults until
 * init() has run.
 */
package app.intro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import app.core.CacheManager;

import app.download.ServerManager;

/**
 * Application settings, chosen in init() from the data version, and cleanup
 * of stored data on startup.
 */

public abstract class AppConfig {

    public static boolean debugMode = false;

    public static boolean resetRequired = false;

    public static int dataVersion;

    // When true, the version stored in the preferences replaces the one passed to init().
    public static boolean useDefaultServer = true;

    public static boolean useCachedData = true;

    // When false, the channels neither activate with their server nor log in.
    public static boolean remoteEnabled = true;

    // Settings chosen by init() depending on the version.
    public static boolean serverListEnabled = false;
    /**
     * Set to true by every init() call and turned off only for version 4.
     */
    public static boolean serverDebugEnabled;
    /**
     * Reset to false by every init() call; no version turns it on.
     */
    public static boolean loggingEnabled;

    // Flags set by init() to delete old data on startup.
    private static boolean deleteLogFlag = false;
    private static boolean deleteNewsFlag = false;
    private static boolean deleteUpdateFlag = false;
    private static boolean deleteDatabaseFlag = false;
    private static boolean deleteProjectsFlag = false;
    private static boolean deleteDataFlag = false;

    // Copies the application database to the external files directory on startup.
    private static boolean copyDatabaseFlag = false;

    // Enables the layout refresh in refreshLayout().
    public static final boolean debugEnabled = false;

    public static int serverIndex;

    /**
     * Set to false for versions 0, 1, 3 and 4; any other version leaves the previous value.
     */
    public static boolean serverListCleared = false;
    /**
     * Stays null, or keeps the value from an earlier call, when init() gets a version other than
     * 0, 1, 3 or 4.
     */
    public static String serverListKey;

    /**
     * Created lazily by init() and shared by every later call and by getPrefs().
     */
    private static SharedPreferences prefs;

    /**
     * Each of these ends up as 512, 1024 or 2048, as picked by chooseImageSize().
     */
    public static int imageSize;
    public static int imageSizeLarge;

    // Picks the image sizes from the screen density and the available memory in MB.
    private static void chooseImageSize(float density, int memoryClass) {
        // && binds tighter than ||. Density 1.5 gives 1024/1024 whatever the memory; density 3.0
        // with 96 MB gives 2048/2048; density 2.0 with 96 MB falls through to 2048/1024; with 32
        // MB, 2048/512.
        if (density < 1.7) {
            imageSize = 1024;
            imageSizeLarge = 1024;
        } else if (memoryClass > 110 || density > 2.1 && memoryClass > 80) {
            imageSize = 2048;
            imageSizeLarge = 2048;
        } else {
            imageSize = 2048;
            imageSizeLarge = memoryClass > 40 ? 1024 : 512;
        }
    }

    /**
     * Assigned only for version 0, where running it clears the whole CacheManager cache; other
     * versions leave it as it was.
     */
    public static Runnable refreshTask = null;

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Copies the file byte for byte from the app's data directory to the external files directory
     * through a channel transfer; an IOException is printed and not rethrown.
     */
    private static void copyDatabase(String dbname, Context context) {
        File ddir = new File(context.getApplicationInfo().dataDir);
        File src = new File(ddir, dbname);
        File dst = new File(context.getExternalFilesDir(null), dbname);
        try {
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst);
            in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void init(int newVersion, Context context) {
        // Turns the cache's byte limit into whole megabytes, e.g. 268435456 bytes gives 256.
        int memoryClass = (int) (CacheManager.getInstance().getMaxMemory() / (1024 * 1024));
        chooseImageSize(context.getResources().getDisplayMetrics().density, memoryClass);
        if (prefs == null) {
            prefs = context.getSharedPreferences("VisitaTarazona", Context.MODE_PRIVATE);
        }

        // Old data is deleted when the version changes; with useDefaultServer
        // the stored version is kept.
        int oldVersion = prefs.getInt("version", newVersion);
        // With useDefaultServer true, newVersion always equals the stored value, so updateData is
        // false and nothing is deleted. On the first run the default passed to getInt() also makes
        // both versions equal.
        if (useDefaultServer) {
            newVersion = oldVersion;
        }
        boolean updateData = oldVersion != newVersion;
        if (updateData) {
            prefs.edit().remove("checkServerData").apply();
        }

        // Written even when unchanged, so the preference exists after the first run.
        prefs.edit().putInt("version", newVersion).apply();
        deleteDatabaseFlag = updateData;
        deleteProjectsFlag = updateData;
        deleteUpdateFlag = updateData;
        deleteLogFlag = updateData;
        deleteDataFlag = updateData;
        // The news database is never marked for deletion by init().
        deleteNewsFlag = false;

        // Default values for common settings.
        serverDebugEnabled = true;
        loggingEnabled = false;
        copyDatabaseFlag = false;

        // Now set the rest of the settings depending on
        // the application version.
        switch (newVersion) {
            case 0:
                // Only version 0 changes the retry delay (10 * 1000 = 10000); other versions leave
                // ServerManager's value alone.
                ServerManager.retryDelay = 10 * 1000;
                serverListKey = "server_debug_list";
                serverListEnabled = false;
                serverListCleared = false;
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        CacheManager.getInstance().clear();
                    }
                };
                break;
            case 1:
                serverListKey = "server_calidad_list";
                serverListEnabled = true;
                serverListCleared = false;
                break;
            case 3:
                serverListKey = "server_list";
                serverListEnabled = true;
                serverListCleared = false;
                break;
            case 4:
                serverDebugEnabled = false;
                serverListKey = "server_debug_list";
                serverListEnabled = true;
                serverListCleared = false;
                break;
        }
        // Must come after the flags are set, since cleanupOldData() only reads them.
        cleanupOldData(context);
    }

    /**
     * Does nothing while debugEnabled is false.
     */
    public static void refreshLayout(View v) {
        if (debugEnabled) {
            // Re-applies the layout params to force a new layout pass.
            ViewGroup.LayoutParams params = v.getLayoutParams();
            v.setLayoutParams(params);
        }
    }

    /**
     * Deletes, one level deep, files in the data subdirectory whose name ends in ".tmp" in any
     * letter case (so "a.TMP" counts); failures are only logged.
     */
    private static void deleteTempFiles(String dirname, Context context) {
        File ddir = new File(context.getApplicationInfo().dataDir);
        File dest = new File(ddir, dirname);
        if (dest.isDirectory()) {
            for (String child : dest.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".tmp");
                }
            })) {
                if (!new File(dest, child).delete()) {
                    Log.w("VisitaTarazona", "Can't delete file " + child);
                }
            }
        }
    }

    /**
     * Deletes the direct children only; a non-empty subdirectory fails to delete and is just
     * logged.
     */
    private static void deleteDirContents(File dest) {
        if (dest.isDirectory()) {
            for (String child : dest.list()) {
                if (!new File(dest, child).delete()) {
                    Log.w("VisitaTarazona", "Can't delete file " + child);
                }
            }
        }
    }

    /**
     * Deletes a database file and then empties the matching "_res" directory beside it.
     */
    private static void deleteDatabase(String name, Context context) {
        File ddir = new File(context.getApplicationInfo().dataDir);
        File dest = new File(ddir, name);
        if (dest.exists() && !dest.delete()) {
            Log.e("VisitaTarazona", "Can´t delete file " + name);
        }
        int extpos = name.lastIndexOf(".");
        // The extension after the last dot is cut: "/data/datosLog.db" becomes
        // "/data/datosLog_res". With no dot, or a dot only at position 0, "_res" is appended to
        // the whole name.
        dest = new File(ddir, (extpos > 0 ? name.substring(0, extpos) : name) + "_res");
        if (dest.exists()) {
            deleteDirContents(dest);
        }
    }

    /**
     * The copy is made before any deletion, so when both flags are set the copy holds the old
     * database.
     */
    private static void cleanupOldData(Context context) {
        if (copyDatabaseFlag) {
            copyDatabase("/data/datosAplicacion.db", context);
        }
        if (deleteDatabaseFlag) {
            deleteDatabase("/data/datosAplicacion.db", context);
        }
        if (deleteProjectsFlag) {
            deleteDatabase("/data/datosProyectos.db", context);
        }
        if (deleteUpdateFlag) {
            deleteDatabase("/data/updateDatosProyectos.db", context);
        }
        if (deleteNewsFlag) {
            deleteDatabase("/data/datosActualidad.db", context);
        }
        if (deleteLogFlag) {
            deleteDatabase("/data/datosLog.db", context);
        }
        if (deleteDataFlag) {
            deleteTempFiles("/data", context);
        }
    }
}
