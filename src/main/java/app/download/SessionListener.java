/*
 * Callbacks for events on a ServerManager: lifecycle, data level and progress, errors, set
 * changes, status payloads, messages and per-item work. Every method takes the ServerManager the
 * event concerns as its first argument. SessionManager's ListenerDispatcher implements it to relay
 * each event to the registered listeners.
 */
package app.download;

import java.util.Set;

import app.guides.GuideItem;

import app.zalvovex.JsonObject;

import app.net.DetailInfo;

import app.session.Report;

public interface SessionListener {
    void onLevel(ServerManager transmitter, int dataState);

    void onPaused(ServerManager transmitter);

    void onReady(ServerManager transmitter);

    void onUpdateError(ServerManager transmitter, int updateType, int error);

    void onSetChanged(ServerManager transmitter, int changeType, Set changes);

    void onStatus(ServerManager transmitter, int statusId, JsonObject payload);

    void onStopped(ServerManager transmitter);

    void onMessage(ServerManager transmitter, String message);

    void onGuideRemoved(ServerManager transmitter, int guideId);

    /**
     * The returned flag lets a listener claim the item; the dispatcher stops at the first listener
     * that returns true.
     */
    boolean onRequest(ServerManager transmitter, GuideItem item);

    void onTaskError(ServerManager transmitter, GuideItem item, int error);

    void onTaskCanceled(ServerManager transmitter, GuideItem item, DetailInfo info);

    void onEvent(ServerManager transmitter, Report account);

    void onStarted(ServerManager transmitter);

    void onDataProgress(ServerManager transmitter, float progress);
}
