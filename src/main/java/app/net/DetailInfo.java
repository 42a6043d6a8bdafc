/*
 * Tracks one guide download through its row in the server database. Each setter changes the field,
 * writes it with store to the row named by downloadId, and posts a stage or progress event, so
 * memory, row and listener stay in step. The request builders read the fields in turn.
 * setPurchaseData must run on the purchase answer before fileRequest and the later steps, because
 * it sets the fileName they send as codDescarga and the map that mapRequest names. Events reach a
 * listener only after setItem has linked a GuideItem.
 */
package app.net;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;
import app.guides.GuideItem;
import app.session.Report;
import app.template.ProviderConfig;
import download.DownloadListener;

/**
 * Download state of one guide, kept in its row of the server database's "download" table, and
 * the requests of each step of its chain. States: 0 new, 1 purchase, 3 guide file, 4 images,
 * 5 map and guide data, 6 install, -1 canceled. Listener events go to the guide's
 * DownloadListener on the main looper.
 */
public class DetailInfo {
    /**
     * Shared by all details; events posted from worker threads run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final DbHandle storage;
    private GuideItem item;
    private long downloadId, userId, timeStamp;
    private int guideId, priority, state, size, dataVersion, map, position, waitState;
    private boolean isNew, mapDownloaded;
    private String fileName, providerId, action, areaId;
    private File tempFile;
    private GuideArchive archive;
    private Runnable waitListener;
    /**
     * Fractions of each stage, from 0 to 1; getProgress scales the one for the current state by
     * size.
     */
    private float fileProgress, imagesProgress, mapProgress, guideProgress;

    private DetailInfo(DbHandle storage) {
        this.storage = storage;
    }

    /**
     * Reads one row of "download".
     */
    public DetailInfo(DbCursor cursor, DbHandle storage) {
        this.storage = storage;
        downloadId = cursor.getLong("id", 0L);
        guideId = cursor.getInt("idGuia", 0);
        userId = cursor.getLong("idUser", 0L);
        priority = cursor.getInt("priority", -1);
        // A nonzero canceled column wins over the stored state, so a canceled row reads back as -1
        // whatever step it stopped at.
        state = cursor.getInt("canceled", 0) != 0 ? -1 : cursor.getInt("state", 0);
        fileName = cursor.getString("fileName", null);
        size = cursor.getInt("size", 0);
        dataVersion = cursor.getInt("dataVersion", 0);
        timeStamp = cursor.getLong("timeStamp", 0L);
        // A row without this column counts as new.
        isNew = cursor.getInt("isNew", 1) != 0;
        // -1 means the guide has no map.
        map = cursor.getInt("map", -1);
        mapDownloaded = cursor.getInt("mapDownloaded", 0) != 0;
        providerId = cursor.getString("providerId", "");
        action = cursor.getString("action", "");
        areaId = cursor.getString("areaId", "");
    }

    /**
     * Writes a new "download" row for the item and attaches the detail to it. An installed item
     * is downloaded as an update of its current data version.
     */
    public static DetailInfo create(GuideItem item, Report account, int priority, ProviderConfig config, DbHandle storage) {
        DetailInfo detail = new DetailInfo(storage);

        detail.guideId = item.getId();
        detail.userId = account.getUserId();
        detail.priority = priority;
        detail.isNew = !item.isInstalled();
        detail.action = item.isInstalled() ? "update" : "download";
        detail.dataVersion = item.isInstalled() ? item.getDataVersion() : 0;
        detail.map = -1;
        detail.providerId = config != null ? config.toString() : "";
        detail.areaId = "";

        ContentValues values = new ContentValues();
        values.put("idGuia", detail.guideId);
        values.put("idUser", detail.userId);
        values.put("priority", priority);
        // Every new row starts at state 0; setPurchaseData writes fileName, size and map later.
        values.put("state", 0);
        values.put("isNew", detail.isNew);
        values.put("dataVersion", detail.dataVersion);
        values.put("action", detail.action);
        values.put("providerId", detail.providerId);

        DbFile database = storage.getDatabase(0);
        if (database != null && database.open()) {
            // Every later store updates the row id returned here. If the database cannot be
            // opened, the id stays 0.
            detail.downloadId = database.insert("download", values);
            database.close();
        }

        // Both links are set before notifyChanged, so anything that reacts to it already sees the
        // detail and its item.
        item.setDetail(detail);
        detail.setItem(item);
        item.notifyChanged();
        return detail;
    }

    public void setItem(GuideItem item) {
        this.item = item;
    }

    private void store(String assignments, Object... values) {
        DbFile database = storage.getDatabase(0);

        if (database != null && database.open()) {
            // The values fill the placeholders of assignments in order, and downloadId fills the
            // trailing one. store("state = ?", 3) binds [3, downloadId].
            Object[] args = new Object[values.length + 1];
            System.arraycopy(values, 0, args, 0, values.length);
            args[values.length] = downloadId;
            database.exec("UPDATE download SET " + assignments + " WHERE id = ?", args);
            database.close();
        }
    }

    private void post(Runnable event) {
        // On the main thread the event runs at once, in order with the caller; on any other thread
        // it is queued.
        if (Looper.myLooper() == Looper.getMainLooper())
            event.run();
        else
            mainHandler.post(event);
    }

    private DownloadListener listener() {
        // Looked up when the event runs, so a listener changed after posting still gets it. A
        // missing item or listener drops the event.
        return item != null ? item.getListener() : null;
    }

    private void notifyStage(final int stage) {
        post(() -> {
            DownloadListener listener = listener();
            if (listener != null)
                listener.onStageChanged(item, this, stage);
        });
    }

    private void notifyProgress() {
        post(() -> {
            DownloadListener listener = listener();
            if (listener != null)
                listener.onProgress(item, this, getProgress(), getSize());
        });
    }

    // requests

    private int mode() {
        // A priority of 0 or less, including the -1 default of a row without one, sends at mode 1.
        return priority > 0 ? priority : 1;
    }

    private HashMap<String, String> params(String type, String installId, Report account) {
        // codDescarga carries the fileName that setPurchaseData stored, and is null before that.
        return Request.params(new String[]{
                "tipo", type,
                "id", installId,
                "idUser", String.valueOf(account.getUserId()),
                "install_code", account.getInstallCode(),
                "idGuia", String.valueOf(guideId),
                "codDescarga", fileName
        });
    }

    public Request purchaseRequest(String installId, Report account) {
        HashMap<String, String> params = params("purchaseGuide", installId, account);

        // A new download asks with version 0. An update sends the version it replaces, taken from
        // create or from the row.
        params.put("dataVersion", String.valueOf(isUpdate() ? dataVersion : 0));
        return new Request(0, mode(), params);
    }

    public Request fileRequest(String installId, Report account, File file) {
        // Kind 1 writes the answer to the file, and resume lets a partial file continue instead of
        // starting over.
        Request request = new Request(1, mode(), params("downloadGuide", installId, account));

        request.setOutputFile(file);
        request.setResume(true);
        return request;
    }

    public Request packageRequest(String installId, Report account) {
        return new Request(0, mode(), params("downloadGuidePackage", installId, account));
    }

    public Request imagesRequest(String installId, Report account) {
        return new Request(0, mode(), params("downloadGuideImages", installId, account));
    }

    public Request guideRequest(String installId, Report account) {
        return new Request(0, mode(), params("downloadOkGuide", installId, account));
    }

    public Request mapRequest(String installId) {
        // Unlike the other steps, this call sends no user or download code, only the guide and its
        // map id.
        return new Request(0, mode(), Request.params(new String[]{
                "tipo", "getGuideMap",
                "id", installId,
                "idGuia", String.valueOf(guideId),
                "map", String.valueOf(map)
        }));
    }

    // state

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // The field is set first, then the row, then the event, so a listener reading getState
        // sees the new value.
        this.state = state;
        store("state = ?", state);
        notifyStage(state);
    }

    /**
     * The purchase answer names the guide file and its version; the guide file comes next.
     */
    public void setPurchaseData(Response response) {
        // Without codDescarga, the download id as text becomes the file name.
        fileName = response.getString("codDescarga", String.valueOf(downloadId));
        size = response.getInt("size", 0);
        dataVersion = response.getInt("dataVersion", dataVersion);
        timeStamp = (long) response.getDouble("timeStamp", 0.0);
        map = response.getInt("map", -1);
        // A fresh download is always new. An update is new only when the answer marks it a full
        // version, which is the default.
        isNew = response.getBoolean("fullVersion", true) || !isUpdate();
        // No map means nothing to download. A fresh download skips a map file that already exists,
        // while an update always fetches its map: for an update with map 4 this is false even when
        // the file is present.
        mapDownloaded = map < 0 || (!isUpdate() && storage.mapFileFor(8, map).exists());
        store("fileName = ?, size = ?, dataVersion = ?, timeStamp = ?, map = ?, isNew = ?, mapDownloaded = ?",
                fileName, size, dataVersion, timeStamp, map, isNew ? 1 : 0, mapDownloaded ? 1 : 0);
        // State 3 follows only after the row holds the purchase data, so a restart reads that data
        // back.
        setState(3);
    }

    public void markPackageReceived() {
        setState(4);
    }

    public void markImagesReceived() {
        setState(5);
    }

    public void markGuideReceived() {
        setState(6);
    }

    public int getPriority() {
        return priority;
    }

    public boolean isActive() {
        return state != -1;
    }

    public void cancel() {
        state = -1;
        // The canceled column is set instead of state; the cursor constructor turns it back into
        // -1.
        store("canceled = 1");
        notifyStage(-1);
        if (item != null)
            item.notifyChanged();
    }

    /**
     * A canceled download's files go at once, except for a map update, whose previous archive is
     * restored at the next start.
     */
    public boolean isDeleteRequested() {
        // False only for an update that has a map.
        return !(hasMap() && isUpdate());
    }

    public void setWaitListener(Runnable listener) {
        waitListener = listener;
    }

    public void setWaitState(int waitState) {
        this.waitState = waitState;
        // waitState 1 is reported as stage 2, and any other value reports the current state.
        // Neither state nor the row changes.
        notifyStage(waitState == 1 ? 2 : state);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isUpdate() {
        return "update".equals(action);
    }

    public boolean hasMap() {
        return map >= 0;
    }

    public boolean isMapDownloaded() {
        return mapDownloaded;
    }

    public boolean hasSelection() {
        return areaId != null && !areaId.isEmpty();
    }

    /**
     * Package-private; GuideArchive.saveSelection calls it.
     */
    void setSelection(String area, int mapId) {
        // Null becomes empty, so hasSelection reads it as no selection.
        areaId = area != null ? area : "";
        map = mapId;
        store("areaId = ?, map = ?", areaId, map);
    }

    // data and files

    public int getGuideId() {
        return guideId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSize() {
        return size;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getProviderId() {
        return providerId;
    }

    public File getTempFile() {
        return tempFile;
    }

    public void setTempFile(File file) {
        tempFile = file;
    }

    public GuideArchive getArchive() {
        return archive;
    }

    public void setArchive(GuideArchive archive) {
        this.archive = archive;
    }

    // progress

    /**
     * Progress of the current stage in units of getSize().
     */
    public int getProgress() {
        float done;

        switch (state) {
            case 3:
                done = fileProgress;
                break;
            case 4:
                done = imagesProgress;
                break;
            case 5:
                // In state 5 the map's progress counts while the map is still missing, and the
                // guide data's progress after that.
                done = hasMap() && !mapDownloaded ? mapProgress : guideProgress;
                break;
            case 6:
                done = 1.0F;
                break;
            default:
                done = 0.0F;
                break;
        }

        // For state 3, fileProgress 0.5 and size 2000, this gives 1000. State 6 gives the whole
        // size, and unknown states give 0.
        return Math.round(done * size);
    }

    public void setProgress(float done) {
        // Holds the guide file's fraction; the other setters cover the later stages.
        fileProgress = done;
        notifyProgress();
    }

    public void setImagesProgress(float done) {
        imagesProgress = done;
        notifyProgress();
    }

    public void setGuideProgress(float done) {
        guideProgress = done;
        notifyProgress();
    }

    public void setMapProgress(float done) {
        mapProgress = done;
        notifyProgress();
    }
}
