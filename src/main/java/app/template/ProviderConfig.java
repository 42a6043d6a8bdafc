/*
 * Pairs a provider id with its section under "providers" in Preferences and answers setting
 * lookups against it. When no section exists, lookups return the given fallback, and loadTemplate
 * reads the raw resource named by the "template" setting or returns null.
 */
package app.template;

import android.content.Context;
import android.util.Log;

import app.zalvovex.ZalvoVexManager;

import app.config.ChannelConfig;
import app.config.Preferences;

import java.io.InputStream;

public class ProviderConfig {

    private ChannelConfig settings;
    private String text;

    public ProviderConfig(String text, ChannelConfig settings) {

        this.text = text != null ? text : "";
        this.settings = settings;
    }

    /**
     * A null id, or a missing providers or id section, leaves settings null; the id itself is kept
     * as the text.
     */
    public static ProviderConfig create(String id) {


        ChannelConfig result = null;
        if(id != null){
            result = Preferences.getInstance().getSection("providers");
            if(result != null)
                result = result.getSection(id);
        }

        return new ProviderConfig(id, result);
    }

    /**
     * Falls back to the key itself; for example, resolve("title") with no settings returns
     * "title".
     */
    public String resolve(String key) {
        if (settings != null)
            return settings.getString(key, key);
        return key;
    }

    public String resolveOr(String key, String defaultValue) {
        if (settings != null)
            return settings.getString(key, defaultValue);
        return defaultValue;
    }

    /**
     * Returns null when there are no settings, no template name, no raw resource of that name in
     * the app package, or a read error.
     */
    public String loadTemplate(Context context) {

        if (settings == null)
            return null;

        String template = settings.getString("template", "");
        String text = null;
        if(!ZalvoVexManager.isNullOrEmpty(template)) {

            int resID = context.getResources().getIdentifier(template, "raw", context.getPackageName());
            if (resID != 0){
                try {
                    InputStream ios = context.getResources().openRawResource(resID);
                    text = ZalvoVexManager.readStream(ios);
                    ios.close();
                }
                catch (Exception x){
                    Log.e("JGProvider", "error reading template " + x.getMessage());
                }
            }
        }

        return text;
    }

    /**
     * True for a null id, because the constructor stores it as empty.
     */
    public boolean isEmpty() {
        return text.isEmpty();
    }

    /**
     * Whether the provider's screens are the app's root, with nothing to go back to.
     */
    public boolean isRoot() {
        return settings != null && settings.getBoolean("root", false);
    }

    @Override
    public String toString() {
        return text;
    }
}
