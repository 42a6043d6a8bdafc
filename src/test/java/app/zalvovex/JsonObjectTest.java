/*
 * Checks that query parameters read from a link by JsonObject.fromUri survive a round trip through
 * toPairs and fromPairs, with values read back as int, string or boolean.
 */
package app.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonObjectTest {

    @Test
    public void keepsLinkParametersThroughPairs() {
        JsonObject params = JsonObject.fromUri(Uri.parse("showCard://a1?guide=12&card=old%20town&flag=true"));
        JsonObject copy = JsonObject.fromPairs(params.toPairs());

        assertEquals(3, copy.size());
        assertEquals(12, copy.getInt("guide", 0));
        // The %20 escape comes back decoded, and a missing key reads as null.
        assertEquals("old town", copy.getString("card"));
        assertEquals(true, copy.getBoolean("flag", false));
        assertNull(copy.getString("server"));
        // Reading the text "old town" as an int gives the default -1 rather than throwing.
        assertEquals(-1, copy.getInt("card", -1));
        // A URI with no query yields an empty object.
        assertEquals(0, JsonObject.fromUri(Uri.parse("tel:976000000")).size());
    }
}
