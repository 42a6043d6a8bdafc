package app.net;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import app.db.DbFile;
import app.db.DbHandle;
import app.zalvovex.JsonObject;

/**
 * The offline map archive of a guide: one file per map id in the maps folder (8). A download
 * keeps the previous archive as "<map file>.bak" until it has finished, so that a canceled map
 * update can be restored. A guide's selection (its area of the map) is kept with its download.
 */
public class GuideArchive {

    /**
     * Events of one archive download. They may arrive on any thread.
     */
    public interface Listener {
        /**
         * This class calls only onProgress(float) and onFinished; the other methods do nothing
         * unless overridden.
         */
        default void onProgress(float progress) {
        }

        /**
         * 0 when the archive is in place, otherwise the error.
         */
        default void onFinished(int error) {
        }

        default void onStart(GuideArchive transfer) {
        }

        default void onProgress(GuideArchive transfer, float done) {
        }

        default void onFinish(GuideArchive transfer, int mode) {
        }
    }

    /**
     * Weak keys let a storage handle be collected without clearing its entry here; all access is
     * synchronized on the map.
     */
    private static final Map<DbHandle, Boolean> idleQueues = new WeakHashMap<>();

    private final DbHandle storage;
    private final int mapId;
    private final String area;
    private Listener listener;
    /**
     * Fixed at -1 for a guide without a map, so start then always fails.
     */
    private int state;

    /**
     * info is the guide's own info ("map", "area").
     */
    public GuideArchive(JsonObject info, DbHandle storage) {
        this.storage = storage;
        mapId = info.getInt("map", -1);
        area = parseArea(info.getString("area", ""));
        state = mapId >= 0 ? 0 : -1;
    }

    public String getArea() {
        return area;
    }

    public int getMapId() {
        return mapId;
    }

    /**
     * 0 ready to start, 1 downloading, 2 done, -1 no map.
     */
    public int getState() {
        return state;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private static File backupFile(File file) {
        return new File(file.getPath() + ".bak");
    }

    private void finish(int error) {
        // An error returns to 0 so start can be tried again, and the backup stays for restore.
        state = error == 0 ? 2 : 0;
        if (listener != null)
            listener.onFinished(error);
    }

    /**
     * Downloads the archive from mapUrl (and the optional package from pkgUrl next to it) into the
     * maps folder, resuming a partial file.
     */
    public void start(String mapUrl, final String pkgUrl, final ServerConnection connection, final int priority, final int retries) {
        final File file = storage.mapFileFor(8, mapId);

        // This check rejects a running download (1), a finished one (2), no map (-1) and a missing
        // address, all with 10004.
        if (state != 0 || mapUrl == null || mapUrl.isEmpty()) {
            finish(10004);
            return;
        }

        state = 1;
        final File part = new File(file.getPath() + ".part");
        File backup = backupFile(file);

        // The current file is moved aside only when no backup exists yet, so a backup left by an
        // interrupted update keeps the older file. A failed rename reports 10002 before anything
        // is fetched.
        if (file.exists() && !backup.exists() && !file.renameTo(backup)) {
            finish(10002);
            return;
        }

        Request request = download(mapUrl, part, priority, retries, new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                // The finished part becomes the map file. A failed rename reports 10002 and leaves
                // the part and the backup in place.
                if (!part.renameTo(file)) {
                    finish(10002);
                    return;
                }

                if (pkgUrl != null && !pkgUrl.isEmpty()) {
                    // The package is fetched only after the map is in place, and it goes to "<map
                    // file>.pkg".
                    File pkg = new File(file.getPath() + ".pkg");
                    Request next = download(pkgUrl, pkg, priority, retries, new RequestCallback() {
                        @Override
                        public void onSuccess(Request request, Response response) {
                            done(file);
                        }

                        @Override
                        public void onError(Request request, int error, int code, JsonObject info) {
                            finish(10004);
                        }
                    });

                    // If the connection refuses the request, the download ends at once with 10004.
                    if (!connection.send(next))
                        finish(10004);
                } else {
                    done(file);
                }
            }

            @Override
            public void onError(Request request, int error, int code, JsonObject info) {
                finish(10004);
            }
        });

        if (!connection.send(request))
            finish(10004);
    }

    private void done(File file) {
        File backup = backupFile(file);

        // The backup is dropped only after every file has arrived, so restore does nothing after a
        // success.
        if (backup.exists())
            backup.delete();
        finish(0);
    }

    private Request download(String url, File file, int priority, int retries, RequestCallback callback) {
        // Every transfer is a kind 1 file download with no parameters, sent to the given absolute
        // address; a priority of 0 or less becomes mode 1.
        Request request = new Request(1, priority > 0 ? priority : 1, Request.params(new String[0]));

        request.setUrl(url);
        request.setOutputFile(file);
        request.setResume(true);
        request.setRetries(retries);
        request.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                callback.onSuccess(request, response);
            }

            @Override
            public void onError(Request request, int error, int code, JsonObject info) {
                callback.onError(request, error, code, info);
            }

            @Override
            public void onProgress(Request request, float done) {
                // Map and package both report here, so with a package the fraction runs from 0 to
                // 1 twice.
                if (listener != null)
                    listener.onProgress(done);
            }
        });
        return request;
    }

    /**
     * Puts back the archive that a canceled update had replaced.
     */
    public void restore() {
        File file = storage.mapFileFor(8, mapId);
        File backup = backupFile(file);

        // Without a backup nothing is touched. With one, the partial download and the current file
        // are deleted first so the rename can take their place.
        if (backup.exists()) {
            new File(file.getPath() + ".part").delete();
            file.delete();
            backup.renameTo(file);
        }
    }

    /**
     * An empty area ("<xml></xml>" or blank) means the whole map.
     */
    public static String parseArea(String area) {
        if (area == null)
            return "";

        String text = area.trim();
        // Only the exact text "<xml></xml>" left after trimming counts as empty, so "  <xml></xml>
        // " gives "".
        return text.equals("<xml></xml>") ? "" : text;
    }

    public static void saveSelection(String area, int mapId, DetailInfo detail) {
        detail.setSelection(area, mapId);
    }

    public static void deleteSelection(int guideId, DbHandle storage) {
        DbFile database = storage.getDatabase(0);

        if (database != null && database.open()) {
            // Clears the area of every download row of the guide, not only the latest one.
            database.exec("UPDATE download SET areaId = '' WHERE idGuia = ?", new Object[]{guideId});
            database.close();
        }
    }

    public static void setQueueIdle(boolean idle, DbHandle storage) {
        synchronized (idleQueues) {
            idleQueues.put(storage, idle);
        }
    }

    /**
     * Unless a download runs, a leftover of an interrupted map download is dropped.
     */
    public static void refreshMap(int mapId, DbHandle storage) {
        synchronized (idleQueues) {
            // Only a queue marked busy skips the cleanup; a storage that was never marked counts
            // as idle.
            if (Boolean.FALSE.equals(idleQueues.get(storage)))
                return;
        }

        File file = storage.mapFileFor(8, mapId);
        File backup = backupFile(file);

        // When both files exist, the current one is kept and the backup goes. A lone backup or a
        // part file is left alone.
        if (file.exists() && backup.exists())
            backup.delete();
    }
}
