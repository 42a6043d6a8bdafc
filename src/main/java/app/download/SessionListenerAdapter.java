/*
 * No-op base for SessionListener, so a subclass overrides only the callbacks it needs; every void
 * method here does nothing.
 */
package app.download;

import java.util.Set;

import app.guides.GuideItem;

import app.zalvovex.JsonObject;

import app.net.DetailInfo;

import app.session.Report;

/**
 * Declared abstract with no abstract methods, so it is only instantiated through a subclass.
 */
public abstract class SessionListenerAdapter implements SessionListener {
    @Override
    public void onMessage(ServerManager transmitter, String message) {
    }

    @Override
    public void onLevel(ServerManager transmitter, int dataState) {
    }

    @Override
    public void onGuideRemoved(ServerManager transmitter, int guideId) {
    }

    @Override
    public void onReady(ServerManager transmitter) {
    }

    @Override
    public void onUpdateError(ServerManager transmitter, int updateType, int error) {
    }

    @Override
    public void onSetChanged(ServerManager transmitter, int changeType, Set changes) {
    }

    @Override
    public void onStatus(ServerManager transmitter, int statusId, JsonObject payload) {
    }

    @Override
    public boolean onRequest(ServerManager transmitter, GuideItem item) {
        // Returning false never claims the item, so in ListenerDispatcher.onRequest a listener
        // that keeps this default lets the next matching listener decide; if none claims it, the
        // dispatcher returns false.
        return false;
    }

    @Override
    public void onTaskCanceled(ServerManager transmitter, GuideItem item, DetailInfo info) {
    }

    @Override
    public void onTaskError(ServerManager transmitter, GuideItem item, int error) {
    }

    @Override
    public void onEvent(ServerManager transmitter, Report account) {
    }

    @Override
    public void onStarted(ServerManager transmitter) {
    }

    @Override
    public void onPaused(ServerManager transmitter) {
    }

    @Override
    public void onStopped(ServerManager transmitter) {
    }

    @Override
    public void onDataProgress(ServerManager transmitter, float progress) {
    }
}
