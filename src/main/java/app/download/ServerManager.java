/*
 * Runs one content server for the app. It loads the server's local database and account session.
 * It checks the remote server for newer project data and news, then downloads and installs them.
 * It also runs a queue of guide downloads one step at a time. Work is split across two serial
 * executors: serverQueue handles data and news checks, logins and installs, and downloadsQueue
 * handles guide download steps. Listener callbacks are posted to the main handler. A guide
 * download moves forward through the state held in its DetailInfo: dispatchTask picks the step,
 * the step sends a request, and the request's callback queues the next step. Pending project and
 * news updates are kept in shared preference keys, so processUpdates can resume them later.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.cards.CardResolver;
import app.core.CallbackRegistry;
import app.common.DataCache;
import app.common.DisplayInfo;
import app.config.ChannelConfig;
import app.config.Preferences;
import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;
import app.guides.GuideItem;
import app.guides.GuideRepository;
import app.intro.AppConfig;
import app.zalvovex.AppState;
import app.zalvovex.JsonObject;
import app.zalvovex.SerialExecutor;
import app.net.ConnectionStateListener;
import app.net.DetailInfo;
import app.net.GuideArchive;
import app.net.Request;
import app.net.RequestCallback;
import app.net.Response;
import app.net.ServerConnection;
import app.program.ServerProgramSet;
import app.session.Extras;
import app.session.Filter;
import app.session.Report;
import app.session.ServerHost;
import app.session.SessionState;
import app.template.ProviderConfig;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import news.NewsManager;

/**
 * Implements ServerHost so that applySession can register this manager with the account Report
 * through setHost.
 */
public class ServerManager implements ServerHost {
    /**
     * These three constants are the "tipo" values sent to the server for a login, a redeem code
     * and a news download confirmation.
     */
    private final static String LOGIN_CODE = "loginUser";
    private final static String APPLY_REDEEM_CODE = "consumeRedeemCode";
    private final static String DOWNLOAD_OK_NEWS = "downloadOkNews";
    /**
     * The delay is in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes. It is the wait
     * before a failed data or news download is retried, before a failed data check is resent, and
     * between idle data checks. The field is static, so every ServerManager reads the same value.
     */
    public static int retryDelay = 5 * 60 * 1000;

    /**
     * Base callback for guide download steps. It keeps the item the request was sent for. On
     * success it moves the step's work onto downloadsQueue, so steps never overlap with
     * processQueue or with each other.
     */
    abstract class GuideCallback extends RequestCallback {
        private final GuideItem item;

        GuideCallback(GuideItem item) {
            this.item = item;
        }

        /**
         * A retry goes back through dispatchTask, which picks the step from the detail's current
         * state. The retry therefore resumes at whatever step that state names, not by resending
         * the failed request.
         */
        private void dispatch() {
            dispatchTask(item);
        }

        private void dispatchAsync() {
            // Runs on downloadsQueue because the retry is fired from the main handler.
            downloadsQueue.execute(this::dispatch);
        }

        @Override
        public void onComplete(Request request) {
            // A completion with no payload is handled as a success with a null response.
            onSuccess(request, null);
        }

        @Override
        public void onSuccess(Request request, final Response response) {
            // Subclasses implement handle, which runs on downloadsQueue with the item captured
            // when the request was built.
            downloadsQueue.execute(() -> handle(response, item));
        }

        @Override
        public void onError(Request request, int error, int errorCode, JsonObject info) {
            // Error 3 retries the same step: 5000 ms for HTTP-like codes 408 or 409, 60000 ms for
            // anything else. For other errors, type 4 passes the server's errorCode through, and
            // every other type is reported as -1. For example, error 4 with code 15 leads
            // handleErrorCode to log in again, while error 2 finishes the task with -1.
            if (error == 3) {
                // retry the current step later
                handler.postDelayed(this::dispatchAsync, errorCode == 408 || errorCode == 409 ? 5000L : 60000L);
            } else {
                handleErrorCode(item, error != 4 ? -1 : errorCode);
            }
        }

        public abstract void handle(Response response, GuideItem item);
    }

    /**
     * Callback for downloading the package temp file. Progress goes straight into the detail. On
     * success the file is recorded as the task's temp file and the chain continues with
     * fetchPackageTask.
     */
    private class PackageFileHandler extends GuideCallback {
        private final DetailInfo detail;
        private final File file;

        PackageFileHandler(GuideItem item, DetailInfo detail, File file) {
            super(item);
            this.detail = detail;
            this.file = file;
        }

        @Override
        public void onProgress(Request request, float done) {
            detail.setProgress(done);
        }

        @Override
        public void handle(Response response, GuideItem item) {
            // Records the file before the next step, because later steps (ensureTempFile,
            // applyGuide) look for it through the detail or by the same file name.
            detail.setTempFile(file);
            fetchPackageTask(item);
        }
    }

    /**
     * Once the package request succeeds, packageReceivedTask marks the package received and starts
     * the image step.
     */
    private class PackageHandler extends GuideCallback {
        PackageHandler(GuideItem item) {
            super(item);
        }

        @Override
        public void handle(Response response, GuideItem item) {
            packageReceivedTask(item);
        }
    }

    /**
     * Once the images request succeeds, fetchFilesTask marks the images received and moves to the
     * map or guide step.
     */
    private class ImagesHandler extends GuideCallback {
        ImagesHandler(GuideItem item) {
            super(item);
        }

        @Override
        public void handle(Response response, GuideItem item) {
            fetchFilesTask(item);
        }
    }

    /**
     * Once the guide request succeeds, installGuideTask marks the guide received and calls
     * applyGuide to install it.
     */
    private class GuideHandler extends GuideCallback {
        GuideHandler(GuideItem item) {
            super(item);
        }

        @Override
        public void handle(Response response, GuideItem item) {
            installGuideTask(item);
        }
    }

    /**
     * First step of a task in state 1. The purchase response is stored in the detail by
     * sendTaskDataTask before the package download starts.
     */
    private class PurchaseHandler extends GuideCallback {
        PurchaseHandler(GuideItem item) {
            super(item);
        }

        @Override
        public void handle(Response response, GuideItem item) {
            sendTaskDataTask(item, response);
        }
    }

    /**
     * Listener for the offline map archive. Progress is posted to the main handler for the UI. A
     * finish with error 0 queues fetchGuideTask on downloadsQueue; any other value is reported as
     * a task error.
     */
    private class ArchiveDownloadListener implements GuideArchive.Listener {
        private final DetailInfo detail;
        private final GuideItem item;

        ArchiveDownloadListener(DetailInfo detail, GuideItem item) {
            this.detail = detail;
            this.item = item;
        }

        @Override
        public void onProgress(float progress) {
            handler.post(() -> detail.setMapProgress(progress));
        }

        @Override
        public void onFinished(int error) {
            if (error == 0)
                downloadsQueue.execute(() -> fetchGuideTask(item));
            else
                reportErrorAsync(item, error);
        }
    }

    /**
     * Callback for the login request. A response is handled on serverQueue by onLoginResponse.
     * Errors other than type 4 resend the same request after 10 * 60 * 1000 = 600000 ms; type 4
     * errors are dropped.
     */
    private class LoginPollCallback extends RequestCallback {
        private final Report account;

        LoginPollCallback(Report account) {
            this.account = account;
        }

        @Override
        public void onSuccess(Request request, Response response) {
            serverQueue.execute(() -> onLoginResponse(response, account));
        }

        @Override
        public void onError(Request request, int error, int code, JsonObject info) {
            if (error != 4) {
                // wait before retry
                handler.postDelayed(() -> connection.send(request), 10 * 60 * 1000);
            }
        }
    }

    /**
     * Handles the project data info answer. It stores the download code, size and full-version
     * flag in preferences so that downloadData can use them now and processUpdates can find them
     * after a restart. On error the pending project update is dropped.
     */
    private class DataInfoHandler extends RequestCallback {
        private final SharedPreferences preferences;

        DataInfoHandler(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // apply() updates the in-memory preferences at once, so downloadData reading the same
            // preferences object on serverQueue sees these values.
            preferences.edit()
                    .putString("dataDownloadCode", response.getString("codDescarga", ""))
                    .putInt("dataDownloadSize", response.getInt("size", 0))
                    .putBoolean("dataFullVersion", response.getBoolean("fullVersion", true))
                    .apply();
            serverQueue.execute(() -> downloadData(preferences));
        }

        @Override
        public void onError(Request request, int error, int errorCode, JsonObject info) {
            // Drops only the data keys; clearPendingData then calls processUpdates, which moves on
            // to any pending news.
            serverQueue.execute(() -> clearPendingData(true, false, false));
        }
    }

    /**
     * Same as DataInfoHandler, but for news: it writes the news keys, continues with downloadNews,
     * or drops only the pending news on error.
     */
    private class NewsInfoHandler extends RequestCallback {
        private final SharedPreferences preferences;

        NewsInfoHandler(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public void onSuccess(Request request, Response response) {
            preferences.edit()
                    .putString("newsDownloadCode", response.getString("codDescarga", ""))
                    .putInt("newsDownloadSize", response.getInt("size", 0))
                    .putBoolean("newsFullVersion", response.getBoolean("fullVersion", true))
                    .apply();
            serverQueue.execute(() -> downloadNews(preferences));
        }

        @Override
        public void onError(Request request, int error, int errorCode, JsonObject info) {
            serverQueue.execute(() -> clearPendingData(false, true, false));
        }
    }

    /**
     * Handles the result of a resumable data download into file. The install runs only once the
     * file holds at least size bytes.
     */
    private class DataDownloadHandler extends RequestCallback {
        private final File file;
        private final int size;

        DataDownloadHandler(File file, int size) {
            this.file = file;
            this.size = size;
        }

        @Override
        public void onSuccess(Request request, Response response) {
            serverQueue.execute(() -> {
                // A success with a short file (for example 700000 of 1000000 bytes) calls
                // downloadData again, which requests only the missing 300000 bytes.
                if (file.length() >= size)
                    installData(file);
                else
                    downloadData(AppConfig.getPrefs());
            });
        }

        @Override
        public void onError(Request request, int error, int errorCode, JsonObject info) {
            // Waits retryDelay on the main handler, then goes back to serverQueue so the retry
            // stays in order with the other server work.
            handler.postDelayed(() -> serverQueue.execute(() -> downloadData(AppConfig.getPrefs())), retryDelay);
        }
    }

    /**
     * News version of DataDownloadHandler. It also carries the download code, which installNews
     * sends back to the server as confirmation.
     */
    private class NewsDownloadHandler extends RequestCallback {
        private final File file;
        private final String downloadCode;
        private final int size;

        NewsDownloadHandler(File file, String downloadCode, int size) {
            this.file = file;
            this.downloadCode = downloadCode;
            this.size = size;
        }

        @Override
        public void onSuccess(Request request, Response response) {
            serverQueue.execute(() -> {
                if (file.length() >= size)
                    installNews(file, downloadCode);
                else
                    downloadNews(AppConfig.getPrefs());
            });
        }

        @Override
        public void onError(Request request, int error, int errorCode, JsonObject info) {
            handler.postDelayed(() -> serverQueue.execute(() -> downloadNews(AppConfig.getPrefs())), retryDelay);
        }
    }

    /**
     * All remote requests of this server go through this connection. Its state listener keeps the
     * connected field current.
     */
    private final ServerConnection connection;
    private final Handler handler;
    /**
     * Receives download events 0 (installed) and 1 (error) with guide id and server. It is only
     * used for installs when isEnabled reports true.
     */
    private final CallbackRegistry downloadEvents;
    /**
     * Every UI notification goes through this dispatcher, mostly posted to the main handler.
     */
    private final SessionManager.ListenerDispatcher listener;
    private final ServerProgramSet projectData;
    private final NewsManager newsData;
    /**
     * Local storage of this server. getDatabase(0) holds the download, guias, users and favorites
     * tables used here. Folder 7 holds guide .db and .tmp files, and folder 8 holds map files.
     */
    private final DbHandle storage;
    private final DataCache dataCache;
    private final String activateMessage, deviceName;
    private final SessionState sessionState;
    private final int screenScale;
    /**
     * serverQueue runs data and news checks, installs and login handling. downloadsQueue runs
     * guide download steps. Each runs its tasks one at a time.
     */
    private final SerialExecutor serverQueue, downloadsQueue;
    /**
     * Queued guides waiting to download. This object is also the lock for currentTask and busy.
     */
    private final ArrayDeque<GuideItem> pendingTasks;
    /**
     * installId stays "0" until the server assigns one. pendingApplyCode holds a redeem code kept
     * until activate can send it.
     */
    private String installId, serverId, pendingApplyCode;
    private float appVersion;
    private Date expireDate;
    /**
     * dataState is the last value reported through listener.onLevel. dataVersionStamp is the
     * timestamp of the data applied in place; applyDataCheckResponse uses it so the same version
     * is not requested again before a reload.
     */
    private int priority, validation, dataState, dataVersionStamp;
    /**
     * busy means currentTask is being downloaded. sessionActive means the account has an install
     * code. pendingUpdate means project data failed to load and needs a full install. removing
     * marks a guide deletion in progress.
     */
    private boolean autoDownload, busy, active, started = false,
            waitingForNetwork, sessionActive, installed,
            ready, newsBusy, pendingUpdate, activated,
            queueEnabled, removing;
    private GuideItem currentTask;
    /**
     * onlyWifi is read from the app preferences once, at construction. highPriority is set when a
     * waiting task resumes with priority 3. offline holds the result of the last prepareTask
     * check.
     */
    private boolean onlyWifi, highPriority, offline, multiProgram;

    /**
     * A single Runnable reused for every server check, scheduled on serverQueue by runCheckAsync.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkServerDataRequest();
        }
    };

    /**
     * Starts false, so isOnline is false and prepareTask stops every step until the connection
     * reports state 1.
     */
    private boolean connected = false;

    /**
     * Reads the channel settings, opens local storage, loads the stored server state and session,
     * and enables the manager. It does not contact the server; that starts with start() and
     * finishInit.
     */
    public ServerManager(ChannelConfig configManager,
                         SessionManager sessionManager,
                         Context context) {
        priority = configManager.getInt("priority", 0);
        validation = configManager.getInt("validation", 0);
        activateMessage = configManager.getString("activate_message", "activated_server");
        autoDownload = configManager.getBoolean("auto_download", false);
        multiProgram = configManager.getBoolean("multi_program", false);
        expireDate = null;

        // With validation 0 the server is active from the start. Otherwise loadServer restores
        // active from a stored expiry date.
        active = (validation == 0);
        handler = sessionManager.getMainHandler();
        deviceName = sessionManager.getDeviceName();
        screenScale = sessionManager.getScaleLevel();
        downloadEvents = sessionManager.getStateStore();
        listener = sessionManager.dispatcher;
        serverId = configManager.getString("id", "");
        storage = new DbHandle(context, configManager.getString("folder", ""));
        dataCache = new DataCache(storage);
        newsData = new NewsManager(storage);
        projectData = new ServerProgramSet(storage);
        sessionState = new SessionState();
        dataState = projectData.getState();
        serverQueue = new SerialExecutor(serverId + "_serverQueue");
        downloadsQueue = new SerialExecutor(serverId + "_downloadsQueue");
        currentTask = null;
        pendingTasks = new ArrayDeque<>();
        onlyWifi = AppConfig.getPrefs().getBoolean("onlyWifi", false);
        highPriority = false;
        waitingForNetwork = false;
        busy = false;
        sessionActive = false;
        queueEnabled = true;
        removing = false;
        activated = false;
        connection = new ServerConnection(configManager);
        connection.setStateListener(new ConnectionStateListener() {
            @Override
            public void onStateChanged(ServerConnection serverConnection, int state) {
                // for offline mode detection
                connected = state == 1;
            }
        });

        // On failure, setState(-1) is applied to the project state, and start() does nothing while
        // that state is -1.
        if (!loadServer()) {
            Log.d("CityGuide", "Unable to load Server" + serverId);
            setState(-1);
        }

        // ready is cleared so that setEnabled(true) sees a change. It then sets ready to true and
        // calls tryStartSync(false), which starts nothing because it needs ignore or !ready.
        ready = false;
        setEnabled(true);
    }

    /**
     * Reads the item's detail while holding the downloadsQueue monitor. It returns null for a null
     * item, and prepareTask treats that as "stop".
     */
    private DetailInfo detailOf(GuideItem item) {
        synchronized (downloadsQueue) {
            return item != null ? item.getDetail() : null;
        }
    }

    /**
     * After the project data is rebuilt, this swaps the queued items and currentTask for the new
     * instances that programs returns for the same ids. Queued ids that programs no longer knows
     * are dropped. The details of the old instances are collected first and handed to
     * GuideItem.fromDetails afterwards. Positions are then numbered again from 1.
     */
    private void refreshQueue(ServerProgramSet programs) {
        synchronized (pendingTasks) {
            if (pendingTasks.size() > 0 || currentTask != null) {
                ArrayList<DetailInfo> details = new ArrayList<>(pendingTasks.size() + 1);

                if (currentTask != null) {
                    details.add(currentTask.getDetail());
                    currentTask = programs.getGuide(currentTask.getId());
                }

                ArrayList<GuideItem> items = new ArrayList<>(pendingTasks.size());

                for (GuideItem task : pendingTasks) {
                    details.add(task.getDetail());
                    GuideItem item = programs.getGuide(task.getId());

                    if (item != null)
                        items.add(item);
                }

                pendingTasks.clear();
                pendingTasks.addAll(items);

                if (details.size() > 0)
                    GuideItem.fromDetails(details.toArray(new DetailInfo[0]));
            }

            updateQueuePositions();
        }
    }

    /**
     * Deletes what a canceled download left behind: any saved map selection, the guide's .tmp file
     * in folder 7, and its row in the download table.
     */
    private void removeFiles(DetailInfo detail) {
        if (detail.hasSelection())
            GuideArchive.deleteSelection(detail.getGuideId(), storage);

        if (detail.getFileName() != null) {
            DbFile temp = storage.open(7, storage.fileFor(7, detail.getFileName() + ".tmp"));

            if (temp.exists())
                temp.deleteFile();
        }

        DbFile serverDb = storage.getDatabase(0);
        if (serverDb != null && serverDb.open()) {
            serverDb.exec("DELETE FROM download WHERE id = " + detail.getDownloadId());
            serverDb.close();
        }
    }

    /**
     * Adds a guide to the download queue. It returns false when no account is logged in. A guide
     * already queued or running is not added again, and the call still returns true. A new
     * DetailInfo is created with the current priority value for each added item.
     */
    boolean enqueue(GuideItem item, ProviderConfig providerConfig) {
        if (sessionState.getAccount() == null)
            return false;

        boolean hasTask;
        DetailInfo detail = null;

        synchronized (pendingTasks) {
            hasTask = containsTask(item);

            if (!hasTask) {
                detail = DetailInfo.create(item, sessionState.getAccount(), getPriorityValue(), providerConfig, storage);
                pendingTasks.add(item);
            }

            // When idle, processQueue is scheduled to start the download. When busy, the new
            // detail gets its 1-based place: with two items already waiting, it is added as the
            // third and shows position 3.
            if (!busy)
                downloadsQueue.execute(this::processQueue);
            else if (detail != null)
                detail.setPosition(pendingTasks.size());
        }

        return hasTask || detail != null;
    }

    /**
     * Brings the server database schema up from oldVersion. The steps add up: a database at
     * version 3 runs every block from "< 4" through "< 10". Nothing is changed unless the
     * transaction can begin. The version written at the end comes from the dataVersion preference,
     * defaulting to "10".
     */
    private void migrateDatabase(DbFile database, int oldVersion) {
        if (database.beginTransaction()) {
            if (oldVersion < 2) {
                database.exec("ALTER TABLE download ADD COLUMN programId TEXT");
                database.exec("ALTER TABLE download ADD COLUMN areaId TEXT");
                database.exec("ALTER TABLE download ADD COLUMN routeData INTEGER DEFAULT 0");
                database.exec("ALTER TABLE download ADD COLUMN connection INTEGER DEFAULT 0");
                ContentValues values = new ContentValues(1);

                // Rows already in download when the connection column is added get 1 instead of
                // the column default of 0.
                values.put("connection", 1);
                database.update("download", values, null);
            }

            if (oldVersion < 3) {
                database.exec("ALTER TABLE download ADD COLUMN extraSize INTEGER DEFAULT 0");
            }

            if (oldVersion < 4) {
                // flag for safe removal
                database.exec("ALTER TABLE guias ADD COLUMN removed BOOL DEFAULT 0");
                database.exec("ALTER TABLE download ADD COLUMN purchasesSize INTEGER DEFAULT 0");
                database.exec("ALTER TABLE download ADD COLUMN purchases TEXT DEFAULT ''");
                database.exec("ALTER TABLE download ADD COLUMN pendingPurchases TEXT DEFAULT ''");
                database.exec("ALTER TABLE download ADD COLUMN downloadedPurchases BOOL DEFAULT 1");
            }

            if (oldVersion < 5) {
                database.exec("ALTER TABLE download ADD COLUMN action TEXT DEFAULT ''");
                database.exec("ALTER TABLE users ADD COLUMN purchases TEXT DEFAULT ''");
                database.exec("ALTER TABLE guias ADD COLUMN card TEXT DEFAULT ''");
                database.exec("ALTER TABLE guias ADD COLUMN openType INTEGER DEFAULT 0");
                database.exec("CREATE TABLE packages (id_guia INTEGER NOT NULL, id_package TEXT NOT NULL," +
                        " size INTEGER NOT NULL, downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package))");
            }

            if (oldVersion < 6) {
                database.exec("ALTER TABLE guias ADD COLUMN cardType INTEGER DEFAULT 0");
            }

            if (oldVersion < 7) {
                database.exec("ALTER TABLE guias ADD COLUMN deferred BOOL DEFAULT 0");
            }

            if (oldVersion < 8) {
                database.exec("ALTER TABLE guias ADD COLUMN cardScreen TEXT DEFAULT ''");
            }

            if (oldVersion < 9) {
                database.exec("ALTER TABLE guias ADD COLUMN overlayMap INTEGER DEFAULT -1");
                database.exec("ALTER TABLE guias ADD COLUMN overlayArea TEXT DEFAULT ''");
            }

            if (oldVersion < 10) {
                database.exec("ALTER TABLE download ADD COLUMN providerId TEXT DEFAULT ''");
            }

            database.setInfo("version", Preferences.getInstance().getString("dataVersion", "10"));
            database.commitTransaction();
        }
    }

    /**
     * Computes the data state shown to the listener. It is -2 while a full install is pending and
     * the device is offline, and the project's own state otherwise. The listener is only called
     * when the value changes, and the posted Runnable reads dataState when it runs, so it reports
     * the latest value.
     */
    private void updateDataState() {
        int state;

        if (pendingUpdate && !isOnline())
            state = -2;
        else
            state = projectData.getState();

        if (dataState != state) {
            dataState = state;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLevel(ServerManager.this, dataState);
                }
            });
        }
    }

    /**
     * Compares by id, because items can be replaced by refreshQueue. It checks both the waiting
     * queue and the running task. Callers hold the pendingTasks lock.
     */
    private boolean containsTask(GuideItem guideItem) {
        for (GuideItem item : pendingTasks) {
            if (item.getId().equals(guideItem.getId()))
                return true;
        }

        return runningTask(guideItem) != null;
    }

    /**
     * The running task when it has the item's id, else null: a callback may hold an item that
     * refreshQueue replaced.
     */
    private GuideItem runningTask(GuideItem guideItem) {
        return (currentTask != null
                && currentTask.getId().equals(guideItem.getId())) ? currentTask : null;
    }

    /**
     * With reloadQueue set, the whole queue is rebuilt from the database, and a running task gives
     * up its slot with 10006, which the error handler drops. With force set, filter and extras are
     * applied even when the account reports no change.
     */
    private void applySession(boolean reloadQueue, boolean force) {
        final Report report = sessionState.getAccount();

        if (report != null) {
            report.setHost(this);
            // The purchase list is pushed both to GuideItem and to projectData, so items and the
            // program set agree on what is owned.
            final int[] array = report.getPurchases();
            GuideItem.setPurchases(array);
            projectData.setPurchases(array);
            // A null argument leaves that channel untouched in applyChannels. Without force, only
            // the parts the account marks as changed are applied.
            applyChannels((!force && !report.hasFilterChanged()) ? null : report.getFilter(),
                    (!force && !report.hasExtrasChanged()) ? null : report.getExtras());

            // Clears the change flags after use, so a later call without force does not apply the
            // same filter or extras again.
            report.clearChanges();
            synchronized (pendingTasks) {
                if (reloadQueue) {
                    pendingTasks.clear();
                    // if currently downloading guide
                    if (busy) {
                        // 10006 is dropped by handleErrorCode, so the abandoned task is not
                        // finished or reported. loadDownloads below brings it back from the
                        // database with the rest of the queue.
                        reportErrorAsync(currentTask, 10006);
                        currentTask = null;
                        busy = false;
                        GuideArchive.setQueueIdle(queueEnabled, storage);
                    }

                    // Runs while holding the pendingTasks lock. loadDownloads takes the same
                    // monitor again, which Java allows, and may call processQueue directly.
                    loadDownloads(report);
                } else if (sessionActive && !busy && pendingTasks.size() > 0) {
                    downloadsQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            processQueue();
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads this user's uncanceled downloads from the download table, ordered by priority and then
     * id. Each row becomes a DetailInfo, GuideItem.fromDetails turns them into items, and the
     * items are added to the queue.
     */
    private void loadDownloads(Report account) {
        DbFile database = storage.getDatabase(0);

        if (database != null && database.open()) {
            DbCursor cursor = database.query("SELECT * FROM download WHERE canceled = 0 AND idUser = " + account.getUserId()
                    + " ORDER BY priority, id");

            if (cursor.hasRows()) {
                DetailInfo[] details = new DetailInfo[cursor.getCount()];
                int i = 0;

                while (cursor.moveToNext()) {
                    details[i] = new DetailInfo(cursor, storage);
                    i++;
                }

                // The queue only starts if the session is already active. Otherwise processQueue
                // runs later, through applySession or enqueue.
                boolean startQueue = sessionActive;
                ArrayList<GuideItem> items = GuideItem.fromDetails(details);

                synchronized (pendingTasks) {
                    pendingTasks.addAll(items);
                }

                if (startQueue)
                    processQueue();
            }

            cursor.close();
            database.close();
        }
    }

    /**
     * Saves the redeem code waiting for activation, under a sub-bundle keyed by serverId so
     * several servers can share one Bundle. restorePendingCode reads it back.
     */
    public void savePendingCode(Bundle bundle) {
        Bundle state = new Bundle();

        state.putString("pendingApplyCode", pendingApplyCode);
        bundle.putBundle(serverId, state);
    }

    public synchronized boolean hasPendingUpdate() {
        return projectData.hasPendingUpdate();
    }

    /**
     * Only installed guides in state 4 or 5 can be removed. The item is marked at once, and the
     * records and files are deleted on downloadsQueue so the removal does not run in the middle of
     * a download step.
     */
    void removeGuide(final GuideItem guideItem) {
        if (guideItem != null && guideItem.isInstalled()
                && (guideItem.getState() == 4
                || guideItem.getState() == 5)) {
            guideItem.markRemoving();
            downloadsQueue.execute(() -> deleteGuideRecord(guideItem));
        }
    }

    /**
     * Reads a guide file's info and fills in how the guide opens: openType 1 when indexOf("map")
     * is negative, 0 otherwise. For a guide opened as cards with a defaultCard, a cardType of -1
     * is resolved from the card name and saved. Both values are written back into the guide file.
     * It returns null when the file cannot be opened.
     */
    private JsonObject readGuideInfo(DbFile guide) {
        if (guide.open()) {
            JsonObject object = guide.readInfo();

            // guides without map open as cards
            int mapIndex = object.indexOf("map");
            int openType = mapIndex < 0 ? 1 : 0;

            object.put("openType", String.valueOf(openType));
            guide.setInfo("openType", object.getString("openType"));

            if (openType == 1) {
                String cardName = object.getString("defaultCard", "");

                if (!cardName.isEmpty()) {
                    int cardType = object.getInt("cardType", -1);

                    if (cardType == -1) {
                        cardType = CardResolver.resolveType(cardName, guide);
                    }

                    object.put("cardType", String.valueOf(cardType));
                    guide.setInfo("cardType", object.getString("cardType"));
                }
            }

            guide.close();
            return object;
        }

        return null;
    }

    // attaches the temporary guide file to the task
    private boolean ensureTempFile(GuideItem guideItem) {
        // A temp file already attached is accepted as it is. Otherwise folder 7 is looked up with
        // size 0 and the .tmp named after the detail's file name is attached. It reports 10001
        // when there is no folder and 10002 when the file is missing.
        if (guideItem.getDetail().getTempFile() == null) {
            File folder = storage.getFolder(7, 0);
            int errorId;

            if (folder == null)
                errorId = 10001;
            else {
                File file = new File(folder, guideItem.getDetail().getFileName() + ".tmp");

                if (file.exists()) {
                    guideItem.getDetail().setTempFile(file);
                    return true;
                }

                errorId = 10002;
            }

            reportErrorAsync(guideItem, errorId);
            return false;
        }

        return true;
    }

    /**
     * Runs on serverQueue through syncAsync. Project updates reapply the session with force and
     * refresh the queue with the new items. News updates post notifyGuides. A status message is
     * posted in every case.
     */
    private void syncAll() {
        if (projectData.hasUpdates()) {
            applySession(false, true);
            refreshQueue(projectData);
        }

        if (newsData.hasUpdates()) {
            handler.post(this::notifyGuides);
        }

        handler.post(this::notifyStatus);
    }

    /**
     * First download step after the purchase. The package is fetched into a .tmp file in folder 7;
     * the folder lookup is given the full size. If the file is shorter than the expected size, the
     * missing part is requested. Example: size 5000 with 3000 bytes on disk sends fileRequest;
     * 5000 bytes on disk goes straight to fetchPackageTask.
     */
    private void downloadPackage(GuideItem guideItem) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            int fullSize = detail.getSize();
            File folder = storage.getFolder(7, fullSize);

            if (folder == null) {
                reportErrorAsync(guideItem, 10001);
                return;
            }

            File file = new File(folder, detail.getFileName() + ".tmp");
            // A file longer than fullSize gives a negative difference, which counts as complete.
            boolean incomplete = (fullSize - file.length()) > 0;

            if (incomplete) {
                Request request = detail.fileRequest(installId, sessionState.getAccount(), file);

                request.setCallback(new PackageFileHandler(guideItem, detail, file));
                connection.send(request);
            } else {
                fetchPackageTask(guideItem);
            }
        }
    }

    /**
     * Shows images as done (1.0) on the main thread before the images request is sent.
     * ImagesHandler continues the chain.
     */
    private void fetchImagesTask(GuideItem guideItem) {
        DetailInfo detailInfo = prepareTask(guideItem);

        if (detailInfo != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    detailInfo.setImagesProgress(1.0F);
                }
            });

            Request request = detailInfo.imagesRequest(installId, sessionState.getAccount());

            request.setCallback(new ImagesHandler(guideItem));
            connection.send(request);
        }
    }

    /**
     * Both Runnables are posted to the same handler, so the UI sees images progress 0.0 and then
     * 1.0 from fetchImagesTask.
     */
    private void startImagesTask(GuideItem guideItem) {
        DetailInfo detailInfo = prepareTask(guideItem);

        if (detailInfo != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    detailInfo.setImagesProgress(0.0F);
                }
            });

            fetchImagesTask(guideItem);
        }
    }

    /**
     * Called by PackageHandler after the package request succeeds. It records the step in the
     * detail before the image step starts.
     */
    void packageReceivedTask(GuideItem guideItem) {
        DetailInfo detailInfo = prepareTask(guideItem);

        if (detailInfo != null) {
            detailInfo.markPackageReceived();
            startImagesTask(guideItem);
        }
    }

    /**
     * Marks the images received, then downloadFiles decides between downloading the map and going
     * straight to the guide request.
     */
    void fetchFilesTask(GuideItem guideItem) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            detail.markImagesReceived();
            downloadFiles(guideItem);
        }
    }

    /**
     * Marks the guide received, then applyGuide installs the downloaded guide database.
     */
    void installGuideTask(GuideItem guideItem) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            detail.markGuideReceived();
            applyGuide(guideItem);
        }
    }

    /**
     * Last network step. The guide request runs after the map archive finishes, or directly when
     * no map is needed. GuideHandler then calls installGuideTask.
     */
    void fetchGuideTask(GuideItem guideItem) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    detail.setGuideProgress(1.0F);
                }
            });

            Request request = detail.guideRequest(installId, sessionState.getAccount());

            request.setCallback(new GuideHandler(guideItem));
            connection.send(request);
        }
    }

    /**
     * Sends the package request that follows the package file download. PackageHandler then moves
     * to packageReceivedTask.
     */
    void fetchPackageTask(GuideItem guideItem) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            Request request = detail.packageRequest(installId, sessionState.getAccount());

            request.setCallback(new PackageHandler(guideItem));
            connection.send(request);
        }
    }

    /**
     * Step for state 1. It sends the purchase request, whose response PurchaseHandler passes to
     * sendTaskDataTask.
     */
    private void fetchPurchaseTask(GuideItem guideItem) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            Request request = detail.purchaseRequest(installId, sessionState.getAccount());

            request.setCallback(new PurchaseHandler(guideItem));
            connection.send(request);
        }
    }

    /**
     * Installs a downloaded guide. A new guide's .tmp file is moved to "<downloadId>.db". An
     * update is merged into the existing base file. The guide's row in guias is then written, its
     * download row removed, and the queue moves on. Every failure is reported as an error code and
     * leaves the task to handleErrorCode.
     */
    private void applyGuide(GuideItem guideItem) {
        // if not already canceled
        DetailInfo detail = prepareTask(guideItem);
        // prepareTask has already checked that a task with this id is running. From here on the
        // method works on that running instance.
        guideItem = (currentTask == guideItem) ? guideItem : currentTask;

        if (detail != null) {
            String fileName = detail.getDownloadId() + ".db";
            boolean replaced = true, copy;
            File folder = storage.getFolder(7, 0);
            DbFile guideFile;
            int errorType;

            if (folder == null) {
                reportErrorAsync(guideItem, 10001);
                return;
            }

            DbFile baseFile;

            // An empty base name means the guide has no installed file yet.
            if (guideItem.getBase().isEmpty())
                baseFile = null;
            else {
                baseFile = storage.open(7, storage.fileFor(7, guideItem.getBase()));
            }

            // An update needs the installed base file to merge into; without one the task fails
            // with 10007.
            if (baseFile == null && !detail.isNew()) {
                reportErrorAsync(guideItem, 10007);
                return;
            }

            // copy marks a new download of a guide that already has a base file. After the
            // install, the old file is deleted and its guias row is replaced.
            copy = (detail.isNew() && baseFile != null);
            File tempFile = new File(folder, guideItem.getDetail().getFileName() + ".tmp");

            if (tempFile.exists()) {
                if (detail.isNew()) {
                    // replace actual
                    guideFile = DbFile.move(tempFile, new File(folder, fileName), true, null);
                    errorType = 10002;
                } else if (baseFile != null) {
                    DbFile temp = new DbFile(tempFile);
                    Set<String> mergedTables = new HashSet<>();

                    errorType = 10002;

                    // merge
                    if (baseFile.merge(temp, true, null, mergedTables, false, false))
                        guideFile = baseFile;
                    else
                        guideFile = null;

                    temp.deleteFile();
                    replaced = mergedTables.contains("iconos");
                } else {
                    errorType = 10002;
                    guideFile = null;
                    replaced = true;
                }

                if (guideFile == null) {
                    reportErrorAsync(guideItem, 10002);
                    return;
                }
            } else {
                // With no temp file, a new guide opens the file with the final name and an update
                // keeps its base file. The guideFile.exists() check below decides whether that is
                // enough.
                errorType = 10002;

                // create if first
                if (detail.isNew()) {
                    guideFile = storage.open(7, storage.fileFor(7, fileName));
                } else
                    guideFile = baseFile;

                replaced = true;
            }

            // Reaching here needs an existing guide file with readable info. The data version is
            // then written into it, and icons are updated when replaced is set.
            if (guideFile != null && guideFile.exists()) {
                JsonObject info;
                DbFile serverDb;

                if (guideFile.open()) {
                    info = readGuideInfo(guideFile);

                    if (info == null) {
                        reportErrorAsync(guideItem, 10003);
                        return;
                    }

                    guideFile.setInfo("dataversion", String.valueOf(detail.getDataVersion()));

                    if (replaced) {
                        // update icons
                        GuideRepository.updateIcons(guideFile, guideItem.getId(), storage);
                    }

                    guideFile.close();
                } else {
                    info = null;
                }

                if (info == null) {
                    reportErrorAsync(guideItem, 10003);
                    return;
                }

                // Saves the map selection for the guide if none was kept and the map is not
                // downloaded. The archive of this download is used when there is one; otherwise
                // the area and map come from the guide's info.
                if (!detail.hasSelection() && !detail.isMapDownloaded()) {
                    // save offline map selection
                    GuideArchive archive = detail.getArchive();

                    if (archive != null)
                        GuideArchive.saveSelection(archive.getArea(), archive.getMapId(), detail);
                    else
                        GuideArchive.saveSelection(GuideArchive.parseArea(info.getString("area", "")), info.getInt("map", 0), detail);
                }

                // remove temporary selections
                if (!detail.isMapDownloaded())
                    GuideArchive.deleteSelection(guideItem.getId(), storage);

                // With copy, the older file is removed only after the new one has been prepared.
                if (copy && baseFile.exists())
                    baseFile.deleteFile();

                serverDb = storage.getDatabase(0);

                if (serverDb.open()) {
                    if (serverDb.beginTransaction()) {
                        // sync list of guides
                        ContentValues values = new ContentValues(21);
                        values.put("id_guia", info.getInt("idGuia", detail.getGuideId()));
                        values.put("zMin", info.getString("zMin", "0"));
                        values.put("zMax", info.getString("zMax", "28"));
                        values.put("zOrig", info.getString("zOrig", "0"));
                        values.put("xOrig", info.getString("xOrig", "0"));
                        values.put("yOrig", info.getString("yOrig", "0"));
                        values.put("tipo", info.getString("tipo", "0"));
                        values.put("area", info.getString("area", "<xml></xml>"));
                        values.put("map", info.getString("map", "0"));
                        values.put("timeStamp", detail.getTimeStamp());
                        values.put("dataVersion", detail.getDataVersion());
                        values.put("defaultPerfil", info.getBoolean("perfil", false));
                        values.put("showPerfil", info.getBoolean("showPerfil", true));
                        values.put("card", info.getString("defaultCard", ""));
                        values.put("cardType", info.getInt("cardType", -1));
                        values.put("openType", info.getInt("openType", -1));
                        values.put("added", true);
                        values.put("removed", false);
                        values.put("removable", true);
                        values.put("retainedTiles", true);

                        if (detail.isNew()) {
                            values.put("base", fileName);

                            if (copy)
                                serverDb.delete("guias", "id_guia = " + detail.getGuideId(), null);

                            serverDb.insert("guias", values);
                        } else {
                            serverDb.update("guias", values, "id_guia = " + detail.getGuideId());
                        }

                        serverDb.delete("download", "id = " + detail.getDownloadId(), null);
                        serverDb.commitTransaction();
                    }

                    serverDb.close();
                }

                // The item now counts as installed, even if the database transaction could not
                // begin.
                guideItem.markDownloaded();

                if (downloadEvents.isEnabled()) {
                    Bundle params = new Bundle();

                    params.putInt("guideId", guideItem.getId());
                    params.putString("server", serverId);
                    params.putString("providerId", detail.getProviderId());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadEvents.logEvent(0, params);
                        }
                    });
                }

                synchronized (pendingTasks) {
                    // free task
                    currentTask = null;
                    busy = false;
                    processQueue();
                }
            } else {
                // A missing file reports 10001. For an existing file that failed, errorType is
                // 10002 in every branch above.
                reportErrorAsync(guideItem, guideFile == null ? 10001 : errorType);
            }
        }
    }

    /**
     * Starts the next download when nothing is running. Items without a detail are polled and
     * dropped until one with a detail is found. A task in state 0 is moved to 1, so dispatchTask
     * begins with the purchase step. Without an active session, only the queue's idle flag is
     * refreshed.
     */
    private void processQueue() {
        synchronized (pendingTasks) {
            if (!sessionActive) {
                GuideArchive.setQueueIdle(queueEnabled, storage);
                return;
            }

            if (!busy && pendingTasks.size() > 0) {
                DetailInfo detailInfo = null;

                while (detailInfo == null && pendingTasks.size() > 0) {
                    currentTask = pendingTasks.poll();
                    detailInfo = currentTask.getDetail();
                }

                updateQueuePositions();

                if (detailInfo != null) {
                    busy = true;

                    if (detailInfo.getState() == 0)
                        detailInfo.setState(1);

                    // The task waits when its priority is above the network level. For example,
                    // priority 3 with level 2 waits until setNetworkType reports a higher level.
                    waitingForNetwork = currentTask.getDetail().getPriority() > connection.getNetworkLevel();
                    if (!waitingForNetwork)
                        dispatchTask(currentTask);
                }
            }

            // The queue counts as idle only when it is enabled, nothing is downloading and no
            // guide is being removed.
            GuideArchive.setQueueIdle(queueEnabled && !busy && !removing, storage);
        }
    }

    /**
     * Numbers the waiting items from 1 in queue order, skipping items without a detail. Callers
     * hold the pendingTasks lock.
     */
    private void updateQueuePositions() {
        int i = 1;
        for (GuideItem item : pendingTasks) {
            DetailInfo detail = item.getDetail();

            if (detail != null) {
                detail.setPosition(i);
                i++;
            }
        }
    }

    private void notifyStatus() {
        listener.onMessage(this, String.valueOf(AppState.getInstance().getState()));
    }

    /**
     * Sends the same pair of change types, 3 and then 1, that applyChannels sends when the news
     * filter changes.
     */
    private void notifyGuides() {
        listener.onSetChanged(this, 3, null);
        listener.onSetChanged(this, 1, null);
    }

    private void notifyAccount() {
        listener.onEvent(this, sessionState.getAccount());
    }

    /**
     * Reloads the news that changed and reports them with change type 1.
     */
    private void notifyNews() {
        Set<String> changes = newsData.getChanges();

        newsData.reload(changes);
        notifyChange(1, changes);
    }

    /**
     * Forwards a change only when newsData.setMode accepts the new mode. Because of that,
     * installNews and processUpdates can call it without repeating a notice.
     */
    private synchronized void notifyChange(int changeType, Set<String> changes) {
        if (newsData.setMode(changeType))
            notifySetChanged(changeType, changes);
    }

    /**
     * Runs the step named by the detail state. State -1 finishes the task, 1 is the purchase, 3
     * the package, 4 the images, 5 the map and guide files, and 6 the install. Other states, such
     * as 2, do nothing and leave the task running. An item without a detail lets processQueue move
     * on.
     */
    private void dispatchTask(GuideItem guideItem) {
        if (guideItem != null && guideItem.getDetail() != null) {
            switch (guideItem.getDetail().getState()) {
                case -1:
                    finishTask(guideItem);
                    break;
                case 1:
                    fetchPurchaseTask(guideItem);
                    break;
                case 3:
                    downloadPackage(guideItem);
                    break;
                case 4:
                    startImagesTask(guideItem);
                    break;
                case 5:
                    downloadFiles(guideItem);
                    break;
                case 6:
                    applyGuide(guideItem);
                    break;
                default:
                    break;
            }

            return;
        }

        processQueue();
    }

    /**
     * Every download step starts here, and a null return stops the chain without reporting an
     * error. Callbacks can carry an item replaced by refreshQueue, so the step works on
     * currentTask when it has the item's id; a callback of a task that no longer runs stops. A
     * task is stopped when it has no detail, when it is canceled (state -1), or when the device
     * is offline.
     */
    private DetailInfo prepareTask(GuideItem guideItem) {
        guideItem = runningTask(guideItem);

        final DetailInfo detail = detailOf(guideItem);

        // Updated on every step, so going offline stops the chain at the next step. The task stays
        // current and busy.
        offline = !isOnline();

        // skip if not downloading, canceled or offline
        if (detail == null || detail.getState() == -1 || offline)
            return null;
        else if (detail.getPriority() == -1 && connection.getNetworkLevel() < 3) {
            // A task with priority -1 on a network level below 3 stops here. If neither
            // highPriority nor onlyWifi is set, the user is asked through listener.onRequest and a
            // wait listener is left on the detail. Otherwise the task waits with wait state 3 for
            // setNetworkType.
            if (!highPriority && !onlyWifi) {
                final GuideItem waitingItem = guideItem;

                // resume when the connection allows it
                detail.setWaitListener(new Runnable() {
                    // Resumes on downloadsQueue unless the task was canceled meanwhile. If the
                    // detail now has priority 3, highPriority is set, so later priority -1 tasks
                    // stop without asking again.
                    private void resume(DetailInfo detailInfo, GuideItem guideItem) {
                        if (detailInfo.getState() == -1)
                            return;

                        highPriority = detailInfo.getPriority() == 3;
                        startTask(guideItem);
                    }

                    @Override
                    public void run() {
                        // The listener clears itself before resuming, so a second run cannot start
                        // the task twice.
                        detail.setWaitListener(null);
                        downloadsQueue.execute(() -> resume(detail, waitingItem));
                    }
                });
                handler.post(() -> notifyTaskWaiting(waitingItem, detail));
            } else {
                detail.setWaitState(3);
                waitingForNetwork = true;
            }

            return null;
        }

        return detail;
    }

    /**
     * Uses the same network check as processQueue. It returns true when the step was dispatched
     * and false when the task keeps waiting.
     */
    private boolean startTask(GuideItem guideItem) {
        waitingForNetwork = guideItem.getDetail().getPriority() > connection.getNetworkLevel();
        if (!waitingForNetwork)
            dispatchTask(guideItem);

        return !waitingForNetwork;
    }

    /**
     * Posts the error to the main handler, so handleErrorCode runs after the current step has
     * returned.
     */
    void reportErrorAsync(GuideItem guideItem, int errorId) {
        handler.post(() -> handleErrorCode(guideItem, errorId));
    }

    /**
     * Posts a status code to the listener. Redeem handling uses 0 for an applied response and 1 to
     * 5 for its failures.
     */
    private void notifyError(int errorId, JsonObject error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatus(ServerManager.this, errorId, error);
            }
        });
    }

    /**
     * With validation 1, the expiry date is checked again on each call. For other values, active
     * keeps whatever the constructor or loadServer set.
     */
    private boolean isDataValid() {
        if (validation == 1)
            updateExpiry();

        return active;
    }

    /**
     * active is true only for a known expiry date in the future. The listener is told on a change,
     * and the posted Runnable reads active when it runs.
     */
    private void updateExpiry() {
        final boolean valid = (expireDate != null)
                && (expireDate.compareTo(new Date()) > 0);

        if (valid != active) {
            active = valid;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onState(ServerManager.this, active);
                }
            });
        }
    }

    /**
     * Starts a full reload of project data on serverQueue. This happens when the project is not
     * already in state 4, the update mode is 2, no full install is pending, and either ignore is
     * set or the manager is not ready. It returns whether the reload was scheduled.
     */
    public synchronized boolean tryStartSync(boolean ignore) {
        if (projectData.getState() != 4 && (ignore || !ready) && !pendingUpdate
                && projectData.getUpdateMode() == 2) {
            setState(4);
            serverQueue.execute(this::reloadProjectData);

            return true;
        }

        return false;
    }

    void finishAsync(final GuideItem guideItem) {
        downloadsQueue.execute(() -> finishTask(guideItem));
    }

    /**
     * Cancels a guide's download. Only an active detail is changed. The delete request is read
     * before cancel(). A running task frees the slot and starts the next one; a waiting one is
     * removed and the rest renumbered. Files are deleted outside the lock, and the listener is
     * told on the main thread.
     */
    private void finishTask(final GuideItem guideItem) {
        final DetailInfo detailInfo = guideItem.getDetail();

        if (detailInfo != null && detailInfo.isActive()) {
            boolean deleteFiles;

            synchronized (pendingTasks) {
                deleteFiles = detailInfo.isDeleteRequested();
                detailInfo.cancel();

                if (currentTask == guideItem) {
                    currentTask = null;
                    busy = false;
                    // start next task if any
                    processQueue();
                } else if (pendingTasks.contains(guideItem)) {
                    pendingTasks.remove(guideItem);
                    updateQueuePositions();
                }
            }

            if (deleteFiles)
                removeFiles(detailInfo);

            handler.post(() -> listener.onTaskCanceled(this, guideItem, detailInfo));
        }
    }

    public ServerProgramSet getProjectData() {
        return projectData;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * The last data state sent to the listener, as set by updateDataState.
     */
    int getDataState() {
        return dataState;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public NewsManager getNewsCache() {
        return newsData;
    }

    public DataCache getDataCache() {
        return dataCache;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isMultiProgram() {
        return multiProgram;
    }

    SerialExecutor getSerialQueue() {
        return serverQueue;
    }

    SerialExecutor getDownloadsQueue() {
        return downloadsQueue;
    }

    Handler getHandler() {
        return handler;
    }

    ServerConnection getConnection() {
        return connection;
    }

    SessionManager.ListenerDispatcher getListener() {
        return listener;
    }

    boolean isStarted() {
        return started;
    }

    boolean isPendingUpdate() {
        return pendingUpdate;
    }

    /**
     * Runs clearPendingData on serverQueue so it stays in order with the other update work.
     */
    void clearPendingDataAsync(boolean clearData, boolean clearNews, boolean recheck) {
        serverQueue.execute(() -> clearPendingData(clearData, clearNews, recheck));
    }

    /**
     * Restores a redeem code saved by savePendingCode under this server's id. A missing sub-bundle
     * leaves the current value.
     */
    public void restorePendingCode(Bundle bundle) {
        Bundle state = bundle.getBundle(serverId);

        if (state != null) {
            pendingApplyCode = state.getString("pendingApplyCode");
        }
    }

    /**
     * Sends a redeem code from serverQueue, where sendRedeemCode can read the account and
     * activation state in order with login handling.
     */
    void redeemCodeAsync(final String code) {
        serverQueue.execute(new Runnable() {
            @Override
            public void run() {
                sendRedeemCode(code);
            }
        });
    }

    private void notifySetChanged(final int changeType, Set<String> changes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetChanged(ServerManager.this, changeType, changes);
            }
        });
    }

    /**
     * Calls tryStartSync only when the flag actually changes. Since that method needs !ready
     * unless forced, it is disabling (false) that can start a reload.
     */
    synchronized void setEnabled(boolean enabled) {
        if (ready != enabled) {
            ready = enabled;
            tryStartSync(false);
        }
    }

    /**
     * Sends a redeem code when an account is present and the server is activated. If it is not
     * activated but online, the code is kept and activate sends it later. Offline, the listener
     * gets status 5. On success, the response is applied on serverQueue through
     * applyLoginResponse.
     */
    private void sendRedeemCode(final String code) {
        final Report account = sessionState.getAccount();

        if (account != null && activated) {
            HashMap<String, String> parameters = Request.params(new String[]{
                    "tipo", APPLY_REDEEM_CODE,
                    "id", installId,
                    "idUser", String.valueOf(account.getUserId()),
                    "install_code", String.valueOf(account.getInstallCode()),
                    "redeem_code", code
            });
            Request request = new Request(0, 1, parameters);

            request.setCallback(new RequestCallback() {
                private int retries = 3;

                @Override
                public void onSuccess(Request request, final Response response) {
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyLoginResponse(response);
                        }
                    });
                }

                @Override
                public void onError(final Request request, int error, int errorCode, JsonObject info) {
                    // One counter covers all errors. It starts at 3 and drops with each error, so
                    // at most two resends are made, 2000 ms apart. Server errors 43 to 46 become
                    // statuses 1 to 4 and stop. Other type 4 errors are resent while the count
                    // lasts, and other types are resent only for error 3.
                    boolean retry = --retries > 0;

                    if (error == 4) {
                        if (errorCode >= 43 && errorCode <= 46) {
                            switch (errorCode) {
                                case 43:
                                    notifyError(1, info);
                                    break;
                                case 44:
                                    notifyError(2, info);
                                    break;
                                case 45:
                                    notifyError(3, info);
                                    break;
                                case 46:
                                    notifyError(4, info);
                                    break;
                                default:
                                    break;
                            }

                            return;
                        }
                    } else if (retry)
                        retry = (error == 3);

                    if (retry) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connection.send(request);
                            }
                        }, 2000L);
                    }
                }
            });

            // Only a failure to queue the request is logged. Request errors arrive through onError
            // above.
            if (!connection.send(request))
                Log.e("CityGuide", "Error on Sending Request");
        } else if (isOnline()) {
            pendingApplyCode = code;
        } else {
            notifyError(5, null);
        }
    }

    /**
     * Applies the server's answer to a redeem code. The account is updated and saved, the listener
     * gets status 0 with the response, and only the filter or extras the account marks as changed
     * are applied.
     */
    private void applyLoginResponse(Response response) {
        Report account = sessionState.getAccount();

        account.update(response);
        account.save(storage.getDatabase(0));
        notifyError(0, response.getJson());
        applyChannels(account.hasFilterChanged() ? account.getFilter() : null,
                account.hasExtrasChanged() ? account.getExtras() : null);
        account.clearChanges();
    }

    /**
     * Applies a login answer. A non-null install code turns the session on. The account is saved,
     * and the session is applied with a queue reload when sessionState.setAccount returns true. A
     * validated account activates the server checks, and the listener is told on the main thread.
     */
    void onLoginResponse(Response response, Report account) {
        account.update(response);
        sessionActive = account.getInstallCode() != null;
        account.save(storage.getDatabase(0));
        applySession(sessionState.setAccount(account), false);

        if (account.isValidated())
            activate();

        handler.post(this::notifyAccount);
    }

    public String getActivateMessage() {
        return activateMessage;
    }

    /**
     * Runs on the main thread. It asks the listener about the waiting task and marks it with wait
     * state 1.
     */
    private void notifyTaskWaiting(GuideItem guideItem, DetailInfo detailInfo) {
        listener.onRequest(this, guideItem);
        detailInfo.setWaitState(1);
    }

    /**
     * Logs in again with the stored account. It returns false when there is none, for example
     * before the first login.
     */
    private boolean tryLogin() {
        if (sessionState.getAccount() != null) {
            loginWith(sessionState.getAccount());
            return true;
        }

        return false;
    }

    private void loginWith(Report account) {
        // Logs in with the user id and code when the account has a code, and with login and
        // password otherwise.
        boolean byCode = account.getCode().length() > 0;

        loginRequest(account, byCode);
    }

    private void loginRequest(Report account, boolean byCode) {
        HashMap<String, String> parameters = byCode
                ? Request.params(new String[]{
                "tipo", LOGIN_CODE,
                "id", installId,
                "user", String.valueOf(account.getUserId()),
                "cod", account.getCode()
        })
                : Request.params(new String[]{
                "tipo", LOGIN_CODE,
                "id", installId,
                "login", account.getLogin(),
                "pass", account.getPassword()
        });
        Request request = new Request(0, 1, parameters);

        // Sent with no retries of its own; the callback decides what happens on failure.
        request.setRetries(0);
        request.setCallback(new app.download.LoginPollCallback(this, account));
        connection.send(request);
    }

    /**
     * Sets the removed flag first, then deletes the files and the row. If the deletion is
     * interrupted, cleanRemovedGuides finds the flag at the next start and finishes the job.
     */
    private void deleteGuideRecord(GuideItem guideItem) {
        DbFile database = storage.getDatabase(0);

        if (database != null && database.open()) {
            // flag for safe removal
            ContentValues values = new ContentValues(1);

            values.put("removed", true);
            database.update("guias", values, "id_guia = " + guideItem.getId());
            database.close();

            deleteGuide(guideItem.getId(), guideItem.getBase());

            guideItem.markRemoved();
            guideItem.notifyChanged();
        }
    }

    /**
     * Recomputes the idle flag even when the value does not change. deleteGuide calls this with
     * the current value just to refresh the flag around a removal.
     */
    synchronized void setQueueEnabled(boolean flag) {
        synchronized (pendingTasks) {
            if (queueEnabled != flag)
                queueEnabled = flag;

            // update state
            GuideArchive.setQueueIdle(queueEnabled && !busy && !removing, storage);
        }
    }

    /**
     * Starts the server once, unless loading failed with state -1. Initialisation then continues
     * on serverQueue in finishInit.
     */
    public void start() {
        if (!started && projectData.getState() != -1) {
            started = true;
            setState(1);
            projectData.init();
            serverQueue.execute(this::finishInit);
        }
    }

    /**
     * Reflects the last state reported by the connection's state listener.
     */
    public boolean isOnline() {
        return connected;
    }

    public boolean isRunning() {
        return active;
    }

    public DbHandle getDatabase() {
        return storage;
    }

    /**
     * A null filter or null extras leaves that part unchanged. When the news filter changes, the
     * listener gets change types 3 and 1.
     */
    public void applyChannels(Filter filter, Extras extras) {
        if (filter != null) {
            projectData.applyFilter(filter);

            if (newsData.setFilter(filter)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSetChanged(ServerManager.this, 3, null);
                        listener.onSetChanged(ServerManager.this, 1, null);
                    }
                });
            }
        }

        if (extras != null) {
            GuideItem.applyExtras(extras, storage.getDatabase(1));
        }
    }

    /**
     * Runs once per activation. It starts the periodic server checks and sends a redeem code kept
     * from before activation.
     */
    private void activate() {
        if (!activated) {
            activated = true;
            runCheckAsync();

            if (pendingApplyCode != null) {
                sendRedeemCode(pendingApplyCode);
                pendingApplyCode = null;
            }
        }
    }

    /**
     * Once activated is cleared, runCheckAsync and the pending retry in checkServerDataRequest
     * stop scheduling checks until activate runs again.
     */
    void deactivate() {
        if (activated) {
            activated = false;
        }
    }

    /**
     * Checks go through serverQueue and only run while the server is activated.
     */
    private void runCheckAsync() {
        if (activated) {
            serverQueue.execute(checkRunnable);
        }
    }

    /**
     * Tells the listener the server started and, with remote access enabled, logs in again. It
     * does nothing while inactive.
     */
    public void checkActivation() {
        if (active) {
            listener.onStarted(this);

            if (AppConfig.remoteEnabled)
                tryLogin();
        }
    }

    /**
     * Opens the server database, repairing it if needed. A database that cannot be repaired is
     * reported as 1001 and loading fails; a repaired one clears that report. It then reads the
     * install id, app version, user id and schema version from the stored info.
     */
    private boolean loadServer() {
        DbFile serverDb = storage.getDatabase(0);

        if (!serverDb.open()) {
            if (!serverDb.repair()) {
                dataCache.report(1001, "", "irreparable");
                return false;
            }

            dataCache.remove(1001);
        }

        installed = false;

        JsonObject state = serverDb.readInfo();
        String userId;
        int version;

        if (state.size() > 0) {
            installId = state.getString("idInstall", "0");
            // An install id of "0" means the server has not assigned one yet.
            installed = !installId.equals("0");
            // use a minimum version of 1.0
            appVersion = state.getFloat("appVersion", 0.0F);

            if (appVersion < 1.0F) {
                appVersion = 1.0F;
                serverDb.setInfo("appVersion", String.valueOf(1.0F));
            }

            userId = state.getString("idUser", "0");
            version = state.getInt("version", 0);
        } else {
            userId = "0";
            version = 1;
        }

        // upgrade table
        if (version < Preferences.getInstance().getInt("dataVersion", 0)) {
            migrateDatabase(serverDb, version);
        }

        // Only for servers that need validation: a stored expiry in the future restores active,
        // while 0 or a past date leaves it false.
        if (!active) {
            long expiry = state.getLong("expireDate", 0L);

            if (expiry > 0L) {
                expireDate = new Date(expiry);
                active = expireDate.compareTo(new Date()) > 0;
            }
        }

        if (!installed) {
            installId = "0";
        }

        // The stored user id is parsed as a long to load that user's session.
        sessionState.load(serverDb, Long.parseLong(userId));
        serverDb.close();
        return true;
    }

    /**
     * Checks the server for newer project data and news. If a previous check left
     * "checkServerData" set, processUpdates resumes that work without contacting the server. An
     * invalid server clears the update keys and deactivates, which ends the check loop.
     */
    private void checkServerDataRequest() {
        if (isDataValid()) {
            if (AppConfig.getPrefs().contains("checkServerData")) {
                processUpdates(AppConfig.getPrefs());
                return;
            }

            // remove download prefs
            clearProjectPrefs();

            // Times are sent in seconds. The running time and news timestamp are held in
            // milliseconds and multiplied by 0.001.
            HashMap<String, String> parameters = Request.params(new String[]{
                    "tipo", "checkServerData",
                    "id", installId,
                    "versionData", String.valueOf(projectData.getDataVersion()),
                    "runningTime", String.valueOf(SessionManager.getInstance().getRunningTime() * 0.001),
                    "timeStamp", String.valueOf(newsData.getTimestamp() * 0.001)
            });

            Request request = new Request(0, 1, parameters);
            Pair<Long, String> dataPair = dataCache.getPending();

            // Cached data waiting to be sent goes with the check, compressed. Its stamp is kept so
            // applyDataCheckResponse can confirm it.
            if (dataPair.first >= 0L) {
                request.setCompressed(true);
                request.addField("data", dataPair.second);
            }

            request.setRetries(0);
            request.setCallback(new RequestCallback() {
                private void resend(Request request) {
                    connection.send(request);
                }

                private void retryIfActive(Request request) {
                    if (activated) {
                        serverQueue.execute(() -> resend(request));
                    }
                }

                private void applyResponse(Response response, Pair<Long, String> dataStamp) {
                    applyDataCheckResponse(response, dataStamp.first);
                }

                @Override
                public void onSuccess(Request request, Response response) {
                    serverQueue.execute(() -> applyResponse(response, dataPair));
                }

                @Override
                public void onError(Request request, int error, int errorCode, JsonObject info) {
                    // After retryDelay, the same request is resent from serverQueue, but only
                    // while the server is still activated.
                    handler.postDelayed(() -> retryIfActive(request), retryDelay);
                }
            });
            connection.send(request);
        } else {
            clearProjectPrefs();
            deactivate();
        }
    }

    /**
     * Applies the result of a data check. Cached data is confirmed when the server acknowledges
     * it. Any newer project data or news is recorded in preferences, with "checkServerData" set,
     * and processUpdates then starts the downloads.
     */
    private void applyDataCheckResponse(Response response, long dataStamp) {
        if (dataStamp >= 0L && response.getBoolean("data", false)) {
            dataCache.confirm(dataStamp);
        }

        SharedPreferences.Editor editor = AppConfig.getPrefs().edit();

        // Project updates are only taken in update mode 0. An update is needed when the data is
        // outdated or the server's version is above both the local version and dataVersionStamp.
        // For example, local 12, stamp 13 and server 13 need nothing.
        if (projectData.getUpdateMode() == 0) {
            int version = response.getInt("versionData", projectData.getDataVersion());

            if (projectData.isOutdated() || Math.max(projectData.getDataVersion(), dataVersionStamp) < version) {
                boolean compatible = response.getBoolean("compatibleData", false);

                editor.putBoolean("checkServerData", true);
                editor.putInt("projectDataVersion", version);
                editor.putBoolean("projectCompatibleVersion", compatible);
                projectData.markUpdating();
            }
        }

        // News is only checked when no news work is running and the news folder exists. The server
        // sends seconds, which are turned into milliseconds before comparing with the local
        // timestamp.
        if (!newsData.isBusy() && storage.hasFolder(5)) {
            long newsTime = (long) (response.getDouble("timestampNews", 0.0) * 1000.0);

            if (newsData.getTimestamp() < newsTime) {
                editor.putBoolean("checkServerData", true);
                editor.putLong("newsDataVersion", newsTime);
                newsData.setLoading();
            }
        }

        editor.apply();
        processUpdates(AppConfig.getPrefs());
    }

    /**
     * Runs one pending update at a time, project data before news. Each uses its stored download
     * code if there is one; otherwise it asks the server for one first. With nothing pending, the
     * flag is cleared and the next check is scheduled: 10000 ms while a full install is pending,
     * retryDelay otherwise.
     */
    private void processUpdates(SharedPreferences preferences) {
        if (preferences.contains("projectDataVersion")) {
            projectData.markUpdating();

            if (preferences.contains("dataDownloadCode")) {
                downloadData(preferences);
            } else {
                requestDataInfo(preferences);
            }
        } else if (preferences.contains("newsDataVersion")) {
            notifyChange(2, null);
            newsData.setLoading();

            if (preferences.contains("newsDownloadCode")) {
                downloadNews(preferences);
            } else {
                requestNewsInfo(preferences);
            }
        } else {
            SharedPreferences.Editor editor = AppConfig.getPrefs().edit();

            editor.remove("checkServerData");
            editor.apply();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runCheckAsync();
                }
            }, pendingUpdate ? 10000L : retryDelay);
        }
    }

    /**
     * Downloads the news bundle into "<downloadCode>_n.tmp" in folder 5, resuming from the bytes
     * already there. Request mode 3 is used for Wi-Fi only, 2 when more than 1048576 bytes remain,
     * and 1 otherwise. For example, 3000000 bytes remaining without Wi-Fi only uses mode 2. A
     * complete file goes straight to installNews.
     */
    void downloadNews(SharedPreferences preferences) {
        int size = preferences.getInt("newsDownloadSize", 0);
        File folder = storage.getFolder(5, size);

        // Without a folder of the required size, both pending updates are dropped and
        // processUpdates then schedules the next check.
        if (folder == null) {
            clearPendingData(true, true, false);
            return;
        }

        String downloadCode = preferences.getString("newsDownloadCode", "");
        File file = new File(folder, downloadCode + "_n.tmp");
        long remaining = size - file.length();

        if (remaining > 0L) {
            HashMap<String, String> parameters = Request.params(new String[]{
                    "tipo", "downloadNews",
                    "id", installId,
                    "codDescarga", downloadCode
            });
            int mode = onlyWifi ? 3 : remaining > 1048576L ? 2 : 1;
            Request request = new Request(1, mode, parameters);

            request.setRetries(0);
            request.setOutputFile(file);
            request.setResume(true);
            request.setCallback(new NewsDownloadHandler(file, downloadCode, size));
            connection.send(request);
        } else {
            installNews(file, downloadCode);
        }
    }

    /**
     * Downloads the project data update into "<downloadCode>.tmp" in folder 1, resuming like
     * downloadNews. While a full install is pending, the state becomes 2 and mode 1 is used
     * whatever the size. Otherwise Wi-Fi only uses 3, at most 1048576 bytes remaining uses 1, and
     * larger downloads use 2.
     */
    void downloadData(SharedPreferences preferences) {
        if (pendingUpdate) {
            setState(2);
        }

        int size = preferences.getInt("dataDownloadSize", 0);
        File folder = storage.getFolder(1, size);

        if (folder == null) {
            clearPendingData(true, true, false);
            return;
        }

        String downloadCode = preferences.getString("dataDownloadCode", "");
        File file = new File(folder, downloadCode + ".tmp");
        long remaining = size - file.length();

        if (remaining > 0L) {
            HashMap<String, String> parameters = Request.params(new String[]{
                    "tipo", "downloadData",
                    "id", installId,
                    "codDescarga", downloadCode
            });
            int mode = 2;

            if (!pendingUpdate) {
                if (onlyWifi) {
                    mode = 3;
                } else if (remaining <= 1048576L) {
                    mode = 1;
                }
            } else {
                mode = 1;
            }

            Request request = new Request(1, mode, parameters);

            request.setRetries(0);
            request.setOutputFile(file);
            request.setResume(true);
            request.setCallback(new DataDownloadHandler(file, size));
            connection.send(request);
        } else {
            installData(file);
        }
    }

    /**
     * Asks the server for a news download covering the range from the local timestamp to the
     * target one, both in seconds. The response goes to NewsSyncCallback. Without a target, it
     * falls back to processUpdates.
     */
    private void requestNewsInfo(SharedPreferences preferences) {
        if (preferences.contains("newsDataVersion")) {
            HashMap<String, String> parameters = Request.params(new String[]{
                    "tipo", "updateInfoNews",
                    "id", installId,
                    "scale", String.valueOf(SessionManager.scaleFor(DisplayInfo.getInstance().dpToPx(1.0F))),
                    "fromTimeStamp", String.valueOf(newsData.getTimestamp() * 0.001),
                    "toTimeStamp", String.valueOf(preferences.getLong("newsDataVersion", 0L) * 0.001),
                    "fields", newsData.getFields()
            });
            Request request = new Request(0, 1, parameters);

            request.setCompressed(true);
            request.setRetries(5);
            request.setCallback(new NewsSyncCallback(this, preferences));
            connection.send(request);
        } else {
            processUpdates(preferences);
        }
    }

    /**
     * Asks the server for a project data download from the local version to the target version. It
     * marks whether the server called the versions compatible. The response goes to
     * CodeSyncCallback.
     */
    private void requestDataInfo(SharedPreferences preferences) {
        int version = preferences.getInt("projectDataVersion", 0);
        boolean compatible = preferences.getBoolean("projectCompatibleVersion", false);
        HashMap<String, String> parameters = Request.params(new String[]{
                "tipo", "updateInfoData",
                "id", installId,
                "fromDataVersion", String.valueOf(projectData.getDataVersion()),
                "toDataVersion", String.valueOf(version),
                "compatible", compatible ? "1" : "0"
        });
        Request request = new Request(0, 1, parameters);

        request.setRetries(0);
        request.setCallback(new CodeSyncCallback(this, preferences));
        connection.send(request);
    }

    void freeMemory() {
        newsData.trimCache();
        Log.d("Memory", String.format("freed %d memory", projectData.freeMemory()));
    }

    /**
     * Trims the news cache first and takes only the rest of required from the project data. For
     * example, requiring 500 with 200 freed by news trims 300.
     */
    void freeSpace(long required) {
        long remaining = required - newsData.trimCache();

        if (remaining > 0L) {
            projectData.trim((int) remaining);
        }
    }

    /**
     * Finishes removals that were flagged but not completed, by deleting each flagged guide's
     * file, selection and row.
     */
    private void cleanRemovedGuides() {
        DbFile database = storage.getDatabase(0);

        if (database != null && database.open()) {
            DbCursor removed = database.query("SELECT id_guia, base FROM guias WHERE removed");

            while (removed.moveToNext()) {
                deleteGuide(removed.getInt(0), removed.getString(1));
            }

            removed.close();
            database.close();
        }
    }

    /**
     * Removes a guide's file, map selection and guias row. The removing flag is set around the
     * work and the idle flag refreshed each time, so the queue does not count as idle meanwhile.
     * The listener is told on the main thread.
     */
    private void deleteGuide(int guideId, String baseName) {
        removing = true;
        setQueueEnabled(queueEnabled);
        DbFile guideDb = storage.open(7, storage.fileFor(7, baseName));

        // delete file
        if (guideDb.exists())
            guideDb.deleteFile();

        GuideArchive.deleteSelection(guideId, storage);
        // sync list of guides
        DbFile database = storage.getDatabase(0);

        if (database != null && database.open()) {
            database.delete("guias", "id_guia = " + guideId, null);
            database.close();
        }

        removing = false;
        setQueueEnabled(queueEnabled);

        // notify guide removed
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGuideRemoved(ServerManager.this, guideId);
            }
        });
    }

    /**
     * Clears flagged guides first, then leftovers of canceled downloads, then guides whose map
     * files are gone.
     */
    private void cleanupDatabase() {
        cleanRemovedGuides();
        cleanCanceledDownloads();
        cleanMapGroups();
    }

    /**
     * Removes canceled downloads: their temp files, rows and, for map updates, the map state.
     */
    private void cleanCanceledDownloads() {
        DbFile database = storage.getDatabase(0);

        if (database != null && database.open()) {
            DbCursor items = database.query("SELECT * FROM download WHERE canceled = 1");
            SparseIntArray restoredMaps = new SparseIntArray();

            while (items.moveToNext()) {
                DetailInfo itemInfo = new DetailInfo(items, storage);

                if (itemInfo.getFileName() != null) {
                    DbFile temp = storage.open(7, storage.fileFor(7, itemInfo.getFileName() + ".tmp"));

                    if (temp.exists()) {
                        // For a canceled update that brought a map, the map is restored from the
                        // temp file's info. restoredMaps makes sure each map id is restored only
                        // once, however many downloads share it.
                        if (itemInfo.hasMap() && itemInfo.isUpdate()) {
                            GuideArchive archive = new GuideArchive(temp.readInfo(), storage);

                            if (restoredMaps.get(archive.getMapId(), 0) == 0) {
                                archive.restore();
                                restoredMaps.put(archive.getMapId(), 1);
                            }
                        }

                        temp.deleteFile();
                    }
                }

                // remove entry
                database.exec("DELETE FROM download WHERE id = " + itemInfo.getDownloadId());
            }

            items.close();
            database.close();

            // Each restored map is refreshed once, after the database is closed.
            if (restoredMaps.size() > 0) {
                for (int i = 0; i < restoredMaps.size(); i++) {
                    GuideArchive.refreshMap(restoredMaps.keyAt(i), storage);
                }
            }

            // update state
            GuideArchive.setQueueIdle(queueEnabled && !busy && !removing, storage);
        }
    }

    /**
     * Deletes the guias rows of maps whose files are missing in folder 8, then refreshes every map
     * id found in the first query, including those whose rows were removed.
     */
    private void cleanMapGroups() {
        DbFile serverDb = storage.getDatabase(0);

        if (serverDb != null && serverDb.open()) {
            DbCursor maps = serverDb.query("SELECT DISTINCT map FROM guias WHERE map >= 0");
            SparseArray<ArrayList<Pair<Integer, String>>> groups = new SparseArray<>(maps.getCount());

            while (maps.moveToNext()) {
                groups.put(maps.getInt(0), new ArrayList<>());
            }

            maps.close();

            // delete guides of missing maps
            for (int i = 0; i < groups.size(); i++) {
                int map = groups.keyAt(i);
                DbFile mapFile = storage.open(8, storage.mapFileFor(8, map));

                if (mapFile == null || !mapFile.exists()) {
                    serverDb.delete("guias", "map = " + map, null);
                }
            }

            maps = serverDb.query("SELECT map, id_guia, base FROM guias WHERE map >= 0");

            while (maps.moveToNext()) {
                // Every map in this query was collected by the first one, so groups.get finds a
                // list for it.
                groups.get(maps.getInt(0)).add(new Pair<>(maps.getInt(1), maps.getString(2)));
            }

            maps.close();
            serverDb.close();

            for (int i = 0; i < groups.size(); i++) {
                GuideArchive.refreshMap(groups.keyAt(i), storage);
            }
        }
    }

    /**
     * Reports a new state only when projectData accepts the change. The method is synchronized so
     * state changes from both queues do not interleave.
     */
    private synchronized void setState(int state) {
        if (projectData.setState(state))
            updateDataState();
    }

    /**
     * Reloads project data in full. The stamp is reset because the reloaded data now holds any
     * update applied in place. Success reapplies the session with force and sets state 3; failure
     * sets -1.
     */
    private void reloadProjectData() {
        dataVersionStamp = 0;
        int result;

        if (projectData.load(true)) {
            applySession(false, true);
            result = 3;
        } else {
            result = -1;
        }

        setState(result);
    }

    /**
     * Installs a downloaded project data file. While a full install is pending, the file replaces
     * the data and is loaded. If either step fails, everything pending is dropped and a new check
     * is started. Otherwise the update is applied in place, and any other failure drops only the
     * data update.
     */
    void installData(File file) {
        if (pendingUpdate) {
            if (projectData.install(file)) {
                setState(4);
                pendingUpdate = !projectData.load(false);
            } else {
                pendingUpdate = true;
            }

            if (pendingUpdate) {
                // remove and check server
                clearPendingData(true, true, true);
                return;
            }

            // State 1 during the session reload, then 3. The reload rebuilds the queue, because
            // the project's guides have changed.
            setState(1);
            applySession(true, true);
            setState(3);
        } else {
            if (projectData.applyUpdate(file)) {
                // The full-version flag of the applied download is kept as updateFullVersion, and
                // the pending data keys are cleared.
                boolean fullVersion = AppConfig.getPrefs().getBoolean("dataFullVersion", true);

                AppConfig.getPrefs().edit()
                        .putBoolean("updateFullVersion", fullVersion)
                        .remove("projectDataVersion").remove("projectCompatibleVersion")
                        .remove("dataFullVersion").remove("dataDownloadCode")
                        .remove("dataDownloadSize").apply();

                boolean updating;

                synchronized (this) {
                    // When not ready, the data is reloaded at once under state 4. When ready, the
                    // new timestamp from database 2 is stored in dataVersionStamp so the next
                    // check does not ask again for the applied version.
                    if (!ready) {
                        setState(4);
                        updating = true;
                    } else {
                        updating = false;
                    }
                }

                if (updating) {
                    reloadProjectData();
                } else
                    dataVersionStamp = storage.getDatabase(2).readInfo().getInt("timestamp", 0);

                // Goes on with any pending news; clearPendingData is not needed on success.
                processUpdates(AppConfig.getPrefs());
                return;
            }

            if (!file.delete()) {
                Log.w("JGProjectManager", "unable to delete update file :" + file.getAbsolutePath());
            }
        }

        clearPendingData(true, false, false);
    }

    /**
     * clearData drops the pending project update and clearNews drops the pending news update. recheck
     * starts a fresh server check. Without recheck, processUpdates continues with whatever remains.
     */
    private void clearPendingData(boolean clearData, boolean clearNews, boolean recheck) {
        SharedPreferences sharedPreferences = AppConfig.getPrefs();

        if (clearData) {
            // projectData.clear() runs after the keys are removed, so processUpdates below no
            // longer sees this update.
            sharedPreferences.edit().remove("projectDataVersion").remove("projectCompatibleVersion")
                    .remove("dataDownloadCode").remove("dataFullVersion")
                    .remove("dataDownloadSize").apply();
            projectData.clear();
        }

        if (clearNews) {
            sharedPreferences.edit().remove("newsDataVersion").remove("newsDownloadCode")
                    .remove("newsFullVersion").remove("newsDownloadSize").apply();
            newsData.clear();
        }

        if (recheck) {
            // clear past call response
            sharedPreferences.edit().remove("checkServerData").apply();
            // recheck data
            runCheckAsync();
        } else {
            processUpdates(sharedPreferences);
        }
    }

    /**
     * Removes the project keys and the news target before a new check. The news download code and
     * size stay in place.
     */
    private void clearProjectPrefs() {
        AppConfig.getPrefs().edit().remove("projectDataVersion")
                .remove("projectCompatibleVersion")
                .remove("dataDownloadCode")
                .remove("dataDownloadSize")
                .remove("newsDataVersion").apply();
    }

    /**
     * Installs a downloaded news file. The download is confirmed to the server with a request that
     * has no callback. An empty news store takes the file as a full import; otherwise it is
     * imported as a bundle. A failed bundle import deletes the file and drops both pending
     * updates.
     */
    void installNews(File file, String downloadCode) {
        HashMap<String, String> parameters = Request.params(new String[]{
                "tipo", DOWNLOAD_OK_NEWS,
                "id", installId,
                "codDescarga", downloadCode
        });

        // confirm the download to the server
        Request request = new Request(0, 1, parameters);

        connection.send(request);
        boolean modified = false;

        // A full import replaces all news, so old changes are dropped and change types 3 and 1 are
        // reported.
        if (newsData.isEmpty()) {
            newsData.importFull(file);
            // reset previous changes
            newsData.reload(null);
            notifyChange(3, null);
            notifyChange(1, null);
        } else if (newsData.importBundle(file)) {
            boolean fullVersion = AppConfig.getPrefs().getBoolean("newsFullVersion", true);

            AppConfig.getPrefs().edit()
                    .putBoolean("updateFullVersionNews", fullVersion)
                    .remove("newsDataVersion").remove("newsFullVersion")
                    .remove("newsDownloadCode").remove("newsDownloadSize").apply();

            // When no other news work is marked busy, mode 3 is reported, the store goes idle and
            // the changed news are reloaded and announced.
            synchronized (this) {
                if (!newsBusy) {
                    notifyChange(3, null);
                    newsData.setIdle();
                    modified = true;
                }
            }

            if (modified) {
                notifyNews();
            }

            processUpdates(AppConfig.getPrefs());
        } else {
            if (!file.delete()) {
                Log.w("JGProjectManager", "unable to delete news update file :" + file.getAbsolutePath());
            }

            clearPendingData(true, true, false);
        }
    }

    /**
     * Priority given to new downloads: -1 by default, which may stop and ask in prepareTask on a
     * weak network, and 3 when Wi-Fi only or high priority is set.
     */
    private int getPriorityValue() {
        return (!onlyWifi && !highPriority) ? -1 : 3;
    }

    /**
     * A task that waited for a better connection goes on once the new level allows it.
     */
    public void setNetworkType(int type, boolean roaming) {
        connection.setNetworkType(type, roaming);
        // Recomputed because state -2 depends on isOnline.
        updateDataState();
        // Runs on downloadsQueue so the restart cannot overlap a step that is running.
        downloadsQueue.execute(() -> {
            synchronized (pendingTasks) {
                if (busy && waitingForNetwork && currentTask != null)
                    startTask(currentTask);
            }
        });
    }

    /**
     * Syncs on serverQueue, after any pending update work.
     */
    public void syncAsync() {
        serverQueue.execute(this::syncAll);
    }

    /**
     * Adds a favorite only when the account accepts it as new. insertOrReplace keeps one row per
     * guide and user.
     */
    public void addFavorite(GuideItem guideItem) {
        Report account = sessionState.getAccount();

        if (account != null && account.addFavorite(guideItem.getId())) {
            guideItem.setFavorite(true);
            projectData.addFavorite(guideItem.getId());
            // sync list of favorites
            DbFile database = storage.getDatabase(0);

            if (database.open()) {
                ContentValues values = new ContentValues(2);

                values.put("id_guia", guideItem.getId());
                values.put("id_user", account.getUserId());
                database.insertOrReplace("favorites", values);
                database.close();
            }
        }
    }

    /**
     * Removes a favorite only when the account had it, using a parameterized delete for the guide
     * and user ids.
     */
    public void removeFavorite(GuideItem guideItem) {
        Report account = sessionState.getAccount();

        if (account != null && account.removeFavorite(guideItem.getId())) {
            guideItem.setFavorite(false);
            projectData.removeFavorite(guideItem.getId());
            // sync list of favorites
            DbFile database = storage.getDatabase(0);

            if (database.open()) {
                database.delete("favorites", "id_guia = ? AND id_user = ?",
                        new String[]{String.valueOf(guideItem.getId()), String.valueOf(account.getUserId())});
                database.close();
            }
        }
    }

    /**
     * Resets on serverQueue so the reset does not overlap a data check or install.
     */
    public void resetStateAsync() {
        serverQueue.execute(this::resetState);
    }

    /**
     * State 4 covers the reset. A language change reloads the guide lists. The session is
     * reapplied and the queue refreshed before state 3 is reported.
     */
    private void resetState() {
        setState(4);
        projectData.reset();
        if (newsData.checkLanguageChanged())
            handler.post(this::notifyGuides);
        applySession(false, true);
        refreshQueue(projectData);
        setState(3);
    }

    /**
     * Runs on serverQueue after start(). Cleanup happens before loading, so guides and downloads
     * removed earlier do not come back. A failed load leaves pendingUpdate set, and
     * updateDataState reports -2 when offline.
     */
    private void finishInit() {
        // delete removed guides if any
        cleanupDatabase();
        pendingUpdate = !projectData.load(true);

        if (!pendingUpdate) {
            applySession(true, true);
            setState(3);
        } else
            updateDataState();

        if (AppConfig.remoteEnabled) {
            sendGetAppRequest();
        }
    }

    /**
     * Sends the app registration and info request. Expiry and times go in seconds. "expire" is
     * null when there is no expiry date.
     */
    private void sendGetAppRequest() {
        HashMap<String, String> parameters = Request.params(new String[]{
                "tipo", "getApp",
                "id", installId,
                "idApp", connection.getAppId(),
                "escala", String.valueOf(screenScale),
                "device", deviceName,
                "expire", (expireDate != null ? String.valueOf(expireDate.getTime() * 0.001) : null),
                "versionData", String.valueOf(projectData.getDataVersion()),
                "osVersion", String.valueOf(Build.VERSION.SDK_INT),
                "news", String.valueOf(newsData.getVersion()),
                "appVersion", String.valueOf(1.0F)
        });

        Request request = new Request(0, 1, parameters);

        request.setRetries(0);
        request.setCallback(new RequestCallback() {
            private void resend(Request request) {
                connection.send(request);
            }

            @Override
            public void onSuccess(Request request, Response response) {
                applyServerInfoResponse(response);
            }

            @Override
            public void onError(Request request, int error, int errorCode, JsonObject info) {
                // Only error types 3 and 4 are retried. Codes 408 or 409 wait 5000 ms; other codes
                // wait 120000 ms when installed and 2000 ms when not. Other types drop the
                // request.
                if (error == 4 || error == 3) {
                    long delay = errorCode != 408
                            && errorCode != 409 ? (installed ? 120000 : 2000) : 5000L;

                    handler.postDelayed(() -> resend(request), delay);
                }
            }
        });
        connection.send(request);
    }

    /**
     * Applies the server's answer to getApp. A new install id is adopted. A version differing by
     * more than 0.01 writes the local appVersion and calls onReady. With validation 1, the expiry
     * is refreshed. Changes are written to the server database info.
     */
    private void applyServerInfoResponse(Response response) {
        JsonObject newData = new JsonObject();
        String newInstallId = response.getString("id", installId);

        if (!newInstallId.equals(installId)) {
            // id has changed
            newData.put("idInstall", newInstallId);
            installId = newInstallId;
        }

        // check version
        if (Math.abs(response.getFloat("version", appVersion) - appVersion) > 0.01) {
            newData.put("appVersion", String.valueOf(appVersion));
            listener.onReady(this);
        }

        // Captured before updateExpiry. Only a server that was active before this response starts
        // and logs in here; one activated by this response is not.
        boolean wasActive = active;

        if (validation == 1) {
            // The server sends the expiry in seconds; it is stored in milliseconds. A value of 0
            // clears the expiry date.
            long expireTime = (long) (response.getDouble("expire", 0.0) * 1000.0);
            newData.put("expireDate", String.valueOf(expireTime));
            expireDate = expireTime > 0L ? new Date(expireTime) : null;
            updateExpiry();
        }

        if (newData.size() > 0) {
            DbFile file = storage.getDatabase(0);

            if (file != null) {
                file.updateInfo(newData);
            }
        }

        if (wasActive) {
            listener.onStarted(this);

            if (AppConfig.remoteEnabled)
                tryLogin();
        }
    }

    /**
     * Stores the purchase response in the detail, then starts the package download.
     */
    void sendTaskDataTask(GuideItem guideItem, Response response) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            detail.setPurchaseData(response);
            downloadPackage(guideItem);
        }
    }

    /**
     * Gets the map needed by a guide, then asks for the guide. When the guide has a map not yet
     * downloaded, an archive is opened from the temp file's info and started with the URLs the
     * server sends. Its listener then continues with fetchGuideTask. Otherwise the guide request
     * is sent at once.
     */
    private void downloadFiles(GuideItem guideItem) {
        DetailInfo detail = prepareTask(guideItem);

        if (detail != null) {
            if (detail.hasMap() && !detail.isMapDownloaded()) {
                File folder = storage.getFolder(8, 0);
                int errorId;

                // 10001 means there is no map folder and 10005 that it could not be created. A
                // missing temp file is reported inside ensureTempFile.
                if (folder == null) {
                    errorId = 10001;
                } else if (!folder.exists() && !folder.mkdirs()) {
                    errorId = 10005;
                } else {
                    if (!ensureTempFile(guideItem))
                        return;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            detail.setMapProgress(1.0F);
                        }
                    });

                    GuideArchive archive = openTempArchive(guideItem);

                    // An archive state other than 0 is reported as 10004. A null archive has
                    // already been reported by openTempArchive, so it is reported a second time
                    // here.
                    if (archive != null && archive.getState() == 0) {
                        archive.setListener(new ArchiveDownloadListener(detail, guideItem));
                        detail.setArchive(archive);

                        Request request = detail.mapRequest(installId);

                        request.setCallback(new RequestCallback() {
                            @Override
                            public void onSuccess(Request request, Response response) {
                                // Map and package URLs are resolved through the connection. The
                                // task priority is passed so the archive download follows the same
                                // network rules.
                                archive.start(
                                        connection.resolveUrl(response.getString("urlMap", "")),
                                        connection.resolveUrl(response.getString("urlPackage", null)),
                                        connection, detail.getPriority(), 2);
                            }

                            @Override
                            public void onError(Request request, int error, int errorCode, JsonObject info) {
                                // A server error (type 4) ends the task with 10004. Any other
                                // error resends the map request every 60000 ms.
                                if (error == 4) {
                                    handleErrorCode(guideItem, 10004);
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            connection.send(request);
                                        }
                                    }, 60000L);
                                }
                            }
                        });

                        connection.send(request);
                        return;
                    }

                    errorId = 10004;
                }

                reportErrorAsync(guideItem, errorId);
                return;
            }

            fetchGuideTask(guideItem);
        }
    }

    /**
     * Reads the archive description from the guide's .tmp file in folder 7. It reports 10001 when
     * the file cannot be opened and 10002 when it does not exist.
     */
    private GuideArchive openTempArchive(GuideItem guideItem) {
        DbFile temp = storage.open(7, storage.fileFor(7, guideItem.getDetail().getFileName() + ".tmp"));

        if (temp != null && temp.exists()) {
            return new GuideArchive(temp.readInfo(), storage);
        } else {
            reportErrorAsync(guideItem, temp == null ? 10001 : 10002);
            return null;
        }
    }

    /**
     * Runs on the handler thread. Errors 15 and 16 mean the session was not accepted: only a new
     * login is attempted, and the task is left as it is. The running task with the item's id
     * stands for it; an error for a task that no longer runs is dropped, and so is 10006.
     */
    private void handleErrorCode(GuideItem guideItem, int error) {
        guideItem = runningTask(guideItem);

        if (error != 15 && error != 16) {
            // no task runs any more (canceled), or 10006: the session replaced the queue, which
            // loaded that task again
            if (guideItem == null || error == 10006)
                return;

            finishAsync(guideItem);

            // Error events are logged with the guide id, error and server. Unlike install events,
            // they are logged without checking isEnabled.
            Bundle params = new Bundle();

            params.putInt("guideId", guideItem.getId());
            params.putInt("errorType", error);
            params.putString("server", serverId);
            downloadEvents.logEvent(1, params);
            listener.onTaskError(this, guideItem, error);
        } else {
            // session not accepted, log in again
            tryLogin();
        }
    }

    /**
     * Returns the server id.
     */
    @Override
    public String toString() {
        return serverId;
    }
}
