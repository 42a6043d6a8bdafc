/*
 * Checks a UrlResolver built from the baseUrl and linkRules that Preferences ships: links under
 * the base URL become app links, and all others come back unchanged.
 */
package deeplink;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.config.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlResolverTest {

    @Test
    public void mapsWebLinksUnderTheBaseUrlWithTheShippedRules() {
        // Preferences.init must run before getInstance; the base URL and rules are read rather
        // than set here, so the test follows whatever values the app ships.
        Preferences.init(RuntimeEnvironment.getApplication());
        Preferences prefs = Preferences.getInstance();
        String base = prefs.getString("baseUrl", "");
        UrlResolver resolver = UrlResolver.companion.create(base, prefs.getList("linkRules"));

        assertEquals("showGuide://12", resolver.resolve(base + "guide/12"));
        assertEquals("showCard://a1?guide=12", resolver.resolve(base.toUpperCase() + "card/12/a1"));
        // A path under the base that no rule matches is returned as given, as is a link on another
        // host.
        assertEquals(base + "about", resolver.resolve(base + "about"));
        assertEquals("https://other.example.org/guide/12", resolver.resolve("https://other.example.org/guide/12"));
    }
}
