package app.download;

import java.util.Set;

import app.guides.GuideItem;

import app.zalvovex.JsonObject;

import app.net.DetailInfo;

import app.session.Report;

/**
 * Channel event callbacks. Events reach listeners bound to the sending channel or to all channels;
 * onMessage and onStarted reach every listener.
 */
public interface SessionListener {
    void onLevel(ServerManager transmitter, int signalLevel);

    void onPaused(ServerManager transmitter);

    void onReady(ServerManager transmitter);

    void onRange(ServerManager transmitter, int start, int end);

    void onSetChanged(ServerManager transmitter, int setId, Set affectedIds);

    void onStatus(ServerManager transmitter, int statusId, JsonObject payload);

    void onStopped(ServerManager transmitter);

    void onMessage(ServerManager transmitter, String message);

    void onProgress(ServerManager transmitter, int positionSeconds);

    /**
     * Return true to claim the request; later listeners are then not asked.
     */
    boolean onRequest(ServerManager transmitter, GuideItem item);

    void onResult(ServerManager transmitter, GuideItem item, int resultMask);

    void onDetail(ServerManager transmitter, GuideItem item, DetailInfo info);

    void onEvent(ServerManager transmitter, Report event);

    void onStarted(ServerManager transmitter);

    void onVolume(ServerManager transmitter, float volumePercent);
}
