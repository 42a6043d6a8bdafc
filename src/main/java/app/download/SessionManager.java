/*
 * Coordinates the process-wide download session. It owns the ServerManager channels in descending
 * priority order and tracks which running channel is current. It relays channel events to
 * registered listeners through ListenerDispatcher, and keeps DatedToken subscriptions in
 * preferences with Timer tasks that expire or activate them. One instance is built by init and
 * reached through getInstance, which the timer tasks also call, so they rely on init having run.
 * Connectivity changes are pushed to every channel on a background pool, and running time is
 * accumulated across pauses and persisted.
 */
package app.download;

import app.core.CallbackRegistry;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.license.DatedToken;
import app.template.ProviderConfig;
import app.config.ChannelConfig;
import app.config.Preferences;
import l1.SessionConfig;
import app.intro.AppConfig;
import app.guides.GuideItem;
import app.zalvovex.ZalvoVexManager;
import app.zalvovex.JsonObject;
import v1.ConnectivityListener;
import app.net.DetailInfo;
import v1.ConnectivityReceiver;
import app.session.Report;

public class SessionManager implements ConnectivityListener {

    private static SessionManager instance = null;

    /**
     * Total counted milliseconds, restored from the runningTime preference and grown by
     * accumulateRunningTime.
     */
    private long runningTime;
    /**
     * Start of the interval not yet added to runningTime; null while paused, which makes
     * accumulateRunningTime add nothing.
     */
    private Date sessionStart;
    /**
     * Running channel chosen by updateCurrent, or whatever setCurrent was given; may be null.
     */
    private ServerManager current;
    private int connectionType;
    private boolean roaming;
    /**
     * Built with the bResuming flag and shared through getStateStore.
     */
    private final CallbackRegistry stateStore;
    private String deviceName;
    private int scaleLevel;
    private Handler mainHandler;
    /**
     * Each entry pairs a listener with an optional channel filter; a null channel receives events
     * from every channel.
     */
    private final ArrayList<ListenerEntry> listeners;
    /**
     * Kept in descending priority order by addChannel, so the first running channel found by
     * updateCurrent is the highest-priority one running.
     */
    private final ArrayList channels;
    private ArrayList subscriptions;
    /**
     * Payloads of tokens whose ActivateTask found them valid; this list starts empty on every
     * load.
     */
    private ArrayList subscriptionNames;

    ListenerDispatcher dispatcher = new ListenerDispatcher();
    /**
     * One Timer thread runs every ExpireTask and ActivateTask, which call back into the singleton.
     */
    private Timer timer = new Timer();
    /**
     * Read once at construction and used as the key for every DatedToken this instance builds.
     */
    private final String passkey = Preferences.getInstance().getString("passkey", "");

    public SessionManager(Context context, SessionConfig sessionData, float density, boolean bResuming) {
        // Field initializers run before the constructor body, so passkey and timer are ready when
        // loadSubscriptions builds and schedules tokens here.
        loadSubscriptions(AppConfig.getPrefs().getString("subscriptions", ""));
        this.runningTime = AppConfig.getPrefs().getLong("runningTime", 0L);
        this.sessionStart = new Date();
        this.current = null;
        this.connectionType = 0;
        this.roaming = false;
        this.stateStore = new CallbackRegistry(bResuming);
        this.deviceName = ZalvoVexManager.truncate(String.format("%s %s", Build.BRAND, Build.MODEL), 80);
        this.scaleLevel = scaleFor(density);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList();
        // A missing config or a zero channel count leaves an empty channel list, so current stays
        // null and nothing is started.
        if (sessionData == null || sessionData.getChannelCount() <= 0) {
            this.channels = new ArrayList(0);
        } else {
            this.channels = new ArrayList(sessionData.getChannelCount());
            Iterator cIt = sessionData.getChannels().iterator();
            while (cIt.hasNext()) {
                // All channels are inserted before updateCurrent runs, so the choice sees the
                // complete priority order.
                addChannel(new ServerManager((ChannelConfig) cIt.next(), this, context));
            }
            // Inicializar current
            updateCurrent();
            // Empezamos los sync de canales
            if (current != null) {
                // Only the current channel is started here; other running channels can be started
                // later from onConnectivityChanged when they outrank it.
                current.start();
            }
        }
        // This instance is the receiver's listener, so connectivity changes arrive in
        // onConnectivityChanged.
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        receiver.setListener(this);
        receiver.start(context);
    }

    /**
     * Only the first call builds the instance; later calls are ignored even when their arguments
     * differ.
     */
    public static void init(Context context, SessionConfig sessionData, float density, boolean bResuming) {
        if (SessionManager.instance == null) {
            SessionManager.instance = new SessionManager(context, sessionData, density, bResuming);
        }
    }

    /**
     * Splits the stored comma-joined string and rebuilds each token with the passkey; schedule
     * drops expired tokens and arms a timer for the rest. If any token was dropped, the list is
     * written back so it is not loaded again. A null or empty string leaves both lists empty.
     */
    private void loadSubscriptions(String joinedToken) {
        this.subscriptionNames = new ArrayList();
        this.subscriptions = new ArrayList();
        if (!ZalvoVexManager.isNullOrEmpty(joinedToken)) {
            boolean bRemoved = false;
            Date now = new Date();
            for (String str : joinedToken.split(",")) {
                DatedToken subscription = new DatedToken(str, this.passkey);
                if (schedule(subscription, now)) {
                    this.subscriptions.add(subscription);
                } else {
                    bRemoved = true;
                }
            }
            if (bRemoved) {
                saveSubscriptions();
            }
        }
    }

    /**
     * Runs on the timer thread at the token's validUntil time and removes it through the
     * singleton, which persists the list only if the token was still in it.
     */
    private static class ExpireTask extends TimerTask {
        private DatedToken subscription;

        ExpireTask(DatedToken subscription) {
            this.subscription = subscription;
        }

        public void run() {
            getInstance().removeSubscription(this.subscription);
        }
    }

    /**
     * Runs at the token's validFrom time. isValidNow re-runs schedule, so besides checking it arms
     * another timer task; the payload is recorded only when that returns true.
     */
    private static class ActivateTask extends TimerTask {
        private DatedToken subscription;

        ActivateTask(DatedToken subscription) {
            this.subscription = subscription;
        }

        public void run() {
            if (getInstance().isValidNow(this.subscription)) {
                getInstance().addSubscriptionName(this.subscription.getPayload());
            }
        }
    }

    /**
     * Maps a screen density to a scale level. Below 1.4 gives 1, and 1.4 up to 1.9 gives 150.
     * From 1.9 up to 4 it gives the rounded value: 2.6 gives 3 and 3.5 gives 4. Anything of 4 or
     * more gives 4.
     */
    public static int scaleFor(float density) {
        // The float density is widened to double here, so 1.9f, slightly below 1.9d, returns 150,
        // and 1.4f, slightly below 1.4d, returns 1.
        if (density < 1.9d) {
            return density < 1.4d ? 1 : 150;
        } else {
            // Math.round on a float rounds halves up, so 2.5 gives 3; the 4.0f bound caps the
            // result at 4.
            return density < 4.0f ? Math.round(density) : 4;
        }
    }

    /**
     * Every callback except onMessage and onStarted reaches only entries whose channel filter
     * matches the transmitter; those two go to every listener.
     */
    class ListenerDispatcher implements app.download.SessionListener {
        ListenerDispatcher() {
        }

        /**
         * A true state reports onStarted. A false state matters only for the current channel:
         * current is recomputed first, then onPaused is sent. The whole step holds the
         * SessionManager lock, which setCurrent and getCurrentChannel also use.
         */
        public void onState(app.download.ServerManager transmitter, boolean state) {
            synchronized (SessionManager.this) {
                if (state) {
                    onStarted(transmitter);
                } else if (transmitter == current) {
                    updateCurrent();
                    onPaused(transmitter);
                }
            }
        }

        @Override
        public void onLevel(app.download.ServerManager transmitter, int level) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onLevel(transmitter, level);
                }
            }
        }

        @Override
        public void onDataProgress(app.download.ServerManager transmitter, float progress) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onDataProgress(transmitter, progress);
                }
            }
        }

        @Override
        public void onGuideRemoved(app.download.ServerManager transmitter, int guideId) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onGuideRemoved(transmitter, guideId);
                }
            }
        }

        @Override
        public void onReady(app.download.ServerManager transmitter) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onReady(transmitter);
                }
            }
        }

        @Override
        public void onUpdateError(app.download.ServerManager transmitter, int updateType, int error) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onUpdateError(transmitter, updateType, error);
                }
            }
        }

        @Override
        public void onSetChanged(app.download.ServerManager transmitter, int changeType, Set changes) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onSetChanged(transmitter, changeType, changes);
                }
            }
        }

        @Override
        public void onStatus(app.download.ServerManager transmitter, int statusId, JsonObject payload) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onStatus(transmitter, statusId, payload);
                }
            }
        }

        @Override
        public void onMessage(app.download.ServerManager transmitter, String message) {
            // Sent to every listener, ignoring its channel filter.
            for (ListenerEntry listener : SessionManager.this.listeners) {
                listener.listener.onMessage(transmitter, message);
            }
        }

        @Override
        public boolean onRequest(app.download.ServerManager transmitter, GuideItem item) {
            // Listeners are asked in registration order, and the first true ends the loop, so
            // later listeners are not asked about that item.
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter) && listener.listener.onRequest(transmitter, item)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onTaskError(app.download.ServerManager transmitter, GuideItem item, int error) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onTaskError(transmitter, item, error);
                }
            }
        }

        @Override
        public void onTaskCanceled(app.download.ServerManager transmitter, GuideItem item, DetailInfo info) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onTaskCanceled(transmitter, item, info);
                }
            }
        }

        @Override
        public void onEvent(app.download.ServerManager transmitter, Report account) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onEvent(transmitter, account);
                }
            }
        }

        @Override
        public void onStarted(app.download.ServerManager transmitter) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                listener.listener.onStarted(transmitter);
            }
        }

        @Override
        public void onPaused(app.download.ServerManager transmitter) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onPaused(transmitter);
                }
            }
        }

        @Override
        public void onStopped(app.download.ServerManager transmitter) {
            for (ListenerEntry listener : SessionManager.this.listeners) {
                if (listener.matches(transmitter)) {
                    listener.listener.onStopped(transmitter);
                }
            }
        }
    }

    private static class ListenerEntry {
        final SessionListener listener;
        final ServerManager channel;

        ListenerEntry(SessionListener listener, ServerManager channel) {
            this.listener = listener;
            this.channel = channel;
        }

        boolean matches(ServerManager transmitter) {
            return this.channel == null || this.channel == transmitter;
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Folds the time since sessionStart into the total and writes it to preferences on every call;
     * while paused, the total is returned unchanged.
     */
    public long getRunningTime() {
        accumulateRunningTime();
        return this.runningTime;
    }

    /**
     * A listener bound to a channel is called at once with onLevel and the channel's current data
     * state, so it starts in step; one registered for all channels gets no such call. Adding the
     * same listener twice makes it receive each event twice.
     */
    public synchronized void addListener(SessionListener listener, ServerManager channel) {
        this.listeners.add(new ListenerEntry(listener, channel));
        if (channel != null) {
            listener.onLevel(channel, channel.getDataState());
        }
    }

    /**
     * Removes every entry for the listener, compared by identity, whatever channel it was bound
     * to; returns true if at least one entry was removed.
     */
    public synchronized boolean removeListener(SessionListener listener) {
        boolean result = false;
        Iterator entIt = this.listeners.iterator();
        while (entIt.hasNext()) {
            if (((ListenerEntry) entIt.next()).listener == listener) {
                entIt.remove();
                result = true;
            }
        }
        return result;
    }

    public synchronized ServerManager getCurrentChannel() {
        return this.current;
    }

    /**
     * Picks the first running channel in priority order, or null. With priorities 5, 3 and 1 where
     * only 3 and 1 run, current becomes the priority-3 channel.
     */
    private void updateCurrent() {
        this.current = null;
        Iterator cIt = this.channels.iterator();
        while (cIt.hasNext()) {
            ServerManager channel = (ServerManager) cIt.next();
            if (channel.isRunning()) {
                this.current = channel;
                return;
            }
        }
    }

    String getDeviceName() {
        return this.deviceName;
    }

    int getScaleLevel() {
        return this.scaleLevel;
    }

    Handler getMainHandler() {
        return this.mainHandler;
    }

    public CallbackRegistry getStateStore() {
        return this.stateStore;
    }

    private boolean canUse(GuideItem item, ServerManager transmitter) {
        return transmitter != null && item.isUsableOn(transmitter);
    }

    public boolean tryUse(GuideItem item, ServerManager transmitter, ProviderConfig config) {
        // The && stops before enqueue when canUse fails, so false means either refused or not
        // enqueued.
        return canUse(item, transmitter) && transmitter.enqueue(item, config);
    }

    public void cancelIfAllowed(GuideItem item, ServerManager transmitter) {
        // When canUse fails, the call does nothing and reports nothing to the caller.
        if (canUse(item, transmitter)) {
            transmitter.finishAsync(item);
        }
    }

    public void removeIfAllowed(GuideItem item, ServerManager transmitter) {
        if (canUse(item, transmitter)) {
            transmitter.removeGuide(item);
        }
    }

    /**
     * freeSpace and report act only on the current channel and do nothing when there is
     * none.
     */
    public void freeSpace(long required) {
        if (this.current != null) {
            this.current.freeSpace(required);
        }
    }

    /**
     * Both report overloads pass empty strings for the arguments they lack.
     */
    public void report(int code) {
        if (this.current != null) {
            this.current.getDataCache().report(code, "", "");
        }
    }

    public void setChannelValue(String item, String instanceId) {
        // findChannel lowercases the id; an unknown id is ignored silently.
        ServerManager channel = findChannel(instanceId);
        if (channel != null) {
            channel.redeemCodeAsync(item);
        }
    }

    public void report(int code, String key) {
        if (current != null) {
            current.getDataCache().report(code, key, "");
        }
    }

    public void refreshAll() {
        Iterator cIt = this.channels.iterator();
        while (cIt.hasNext()) {
            ((ServerManager) cIt.next()).resetStateAsync();
        }
    }

    public GuideItem getItem(int guideId, String serverId) {
        ServerManager channel = findChannel(serverId);
        if (channel == null) {
            return null;
        }
        return channel.getProjectData().getGuide(guideId);
    }

    /**
     * Lowercases serverId before a case-sensitive equals, so it only matches channels whose
     * getServerId is lowercase: ABC finds a channel with id abc. A null id or an empty channel
     * list gives null, and the first match in priority order wins.
     */
    public ServerManager findChannel(String serverId) {
        if (serverId == null || this.channels.size() <= 0) {
            return null;
        }
        String channelCode = serverId.toLowerCase();
        Iterator cIt = this.channels.iterator();
        while (cIt.hasNext()) {
            ServerManager channel = (ServerManager) cIt.next();
            if (channel.getServerId().equals(channelCode)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Not a pure check: a true result also leaves a new timer task scheduled.
     */
    private boolean isValidNow(DatedToken subscription) {
        return schedule(subscription, new Date());
    }

    /**
     * Expired tokens return false with no timer. A token valid at now gets an ExpireTask at
     * validUntil; one not yet valid gets an ActivateTask at validFrom. Both cases return true, and
     * each call adds another task.
     */
    private boolean schedule(DatedToken subscription, Date now) {
        if (subscription.expiresBefore(now)) {
            return false;
        }
        if (subscription.isValidAt(now)) {
            this.timer.schedule(new ExpireTask(subscription), subscription.getValidUntil());
        } else {
            this.timer.schedule(new ActivateTask(subscription), subscription.getValidFrom());
        }
        return true;
    }

    /**
     * Kept and persisted only when not expired; otherwise null is returned. Duplicates are not
     * checked, so the same raw string can be added twice.
     */
    public DatedToken createSubscription(String raw) {
        DatedToken subscription = new DatedToken(raw, this.passkey);
        if (isValidNow(subscription)) {
            this.subscriptions.add(subscription);
            saveSubscriptions();
            return subscription;
        }
        return null;
    }

    private void removeSubscription(DatedToken subscription) {
        if (this.subscriptions.remove(subscription)) {
            saveSubscriptions();
        }
    }

    private void saveSubscriptions() {
        // TextUtils.join writes each token's toString and loadSubscriptions splits on commas, so a
        // round trip needs that string to be what the constructor parses, with no comma in it;
        // apply writes in the background.
        AppConfig.getPrefs().edit().putString("subscriptions", TextUtils.join(",", this.subscriptions)).apply();
    }

    private void addSubscriptionName(String payload) {
        this.subscriptionNames.add(payload);
    }

    public void saveState(Bundle outState) {
        // The state store goes first, then each channel writes its pending code into the same
        // Bundle; restoreState reads them back in the same order.
        this.stateStore.saveState(outState);
        Iterator cIt = this.channels.iterator();
        while (cIt.hasNext()) {
            ((ServerManager) cIt.next()).savePendingCode(outState);
        }
    }

    public void restoreState(Bundle inState) {
        this.stateStore.restoreState(inState);
        Iterator cIt = this.channels.iterator();
        while (cIt.hasNext()) {
            ((ServerManager) cIt.next()).restorePendingCode(inState);
        }
    }

    public void setIdle(boolean bIdle) {
    }

    public void setActive(boolean bActive) {
        Iterator cIt = this.channels.iterator();
        while (cIt.hasNext()) {
            ((ServerManager) cIt.next()).setEnabled(bActive);
        }
    }

    public void setDownloadEventsEnabled(boolean enabled) {
        this.stateStore.setEnabled(enabled);
    }

    public synchronized void setCurrent(ServerManager transmitter) {
        // Sets current without checking that the channel runs; a later updateCurrent, for example
        // from onState, can replace it.
        this.current = transmitter;
    }

    /**
     * With sessionStart 30 s ago, 30000 ms are added and sessionStart moves to now, so the next
     * call counts from there and no interval is added twice.
     */
    private void accumulateRunningTime() {
        if (this.sessionStart != null) {
            Date now = new Date();
            this.runningTime += now.getTime() - this.sessionStart.getTime();
            this.sessionStart = now;
            AppConfig.getPrefs().edit().putLong("runningTime", this.runningTime).apply();
        }
    }

    public void pauseRunningTime() {
        accumulateRunningTime();
        // Clearing sessionStart after folding in the elapsed time keeps the paused period out of
        // the total until resumeRunningTime.
        this.sessionStart =  null;
    }

    public void resumeRunningTime() {
        // Calling this while not paused restarts the interval, so time since the last accumulation
        // is not added.
        this.sessionStart = new Date();
    }

    @Override
    public void onConnectivityChanged(final int newType, boolean newRoaming) {
        // The tasks below read these fields when they run, not the parameters, so they may already
        // see a newer change.
        synchronized (this) {
            this.connectionType = newType;
            this.roaming = newRoaming;
        }
        Iterator cIt = this.channels.iterator();
        while (cIt.hasNext()) {
            final ServerManager channel = (ServerManager) cIt.next();
            // Each channel is updated on the shared AsyncTask pool at background priority, so this
            // method returns before any channel has seen the new network.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    channel.setNetworkType(connectionType, roaming);
                    if (channel.isRunning()) {
                        synchronized (SessionManager.this) {
                            // Starts a running channel when there is no current one or it has
                            // strictly higher priority: current at 2 and channel at 5 starts it,
                            // but equal priority does not.
                            if (current == null || current.getPriority() < channel.getPriority()) {
                                channel.start();
                            }
                        }
                    }
                }
            });
        }
        Log.i("GuideApp", "Changed Connectivity: " + newType + " Roaming " + newRoaming);
    }

    /**
     * Inserts before the first channel of strictly lower priority, so equal priorities keep
     * insertion order. With [5, 3], adding 4 gives [5, 4, 3], and another 3 goes to the end.
     */
    private void addChannel(ServerManager channel) {
        if (this.channels.size() > 0) {
            for (int i = 0; this.channels.size() > i; i++) {
                if (((ServerManager) this.channels.get(i)).getPriority() < channel.getPriority()) {
                    this.channels.add(i, channel);
                    return;
                }
            }
        }
        this.channels.add(channel);
    }
}
