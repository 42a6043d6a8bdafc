/*
 * Application subclass whose onCreate runs once at process start, before any activity. It sets up
 * preferences, the app config, ZalvoVexManager, download sessions and the link resolver that the
 * activities later use.
 */
package com.meldetec.rutando.visitaTarazona;

import android.app.Application;

import app.config.Preferences;
import app.download.SessionManager;
import app.intro.AppConfig;
import app.zalvovex.ZalvoVexManager;
import deeplink.UrlResolver;
import l1.SessionConfig;

/**
 * Starts the app's shared services in the order they read each other, and maps incoming web links
 * to the app's own links.
 */
public class MainApp extends Application {

    private UrlResolver urlResolver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences comes first because both the session server list and the resolver's settings
        // are read from it below.
        Preferences.init(this);
        AppConfig.init(3, this);
        ZalvoVexManager.init(this, R.string.class, "en-US;es-ES");
        SessionManager.init(this, new SessionConfig(Preferences.getInstance().getList(AppConfig.serverListKey)),
                getResources().getDisplayMetrics().density, false);

        urlResolver = UrlResolver.companion.create(Preferences.getInstance().getString("baseUrl", ""),
                Preferences.getInstance().getList("linkRules"));
    }

    /**
     * A web link under the base URL becomes the app link of the first matching rule; any other
     * link is returned unchanged.
     */
    public String resolveUrl(String url) {
        return urlResolver.resolve(url);
    }
}
