/*
 * Checks DeepLink parsing of app and web links. The scheme selects a numeric type, the host and
 * path give the value, and query parameters stay readable through getUri. A link also survives
 * being written to and read back from a Parcel.
 */
package deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import app.zalvovex.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeepLinkTest {

    @Test
    public void parsesAppLinkIntoTypeValueAndParameters() {
        DeepLink link = new DeepLink("showGuide://12?server=x");
        assertEquals(5, link.getType());
        assertEquals("12", link.getHostPath());
        assertEquals("x", JsonObject.fromUri(link.getUri()).getString("server"));

        Parcel parcel = Parcel.obtain();
        link.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from the start of what was just written.
        parcel.setDataPosition(0);
        DeepLink copy = DeepLink.CREATOR.createFromParcel(parcel);
        assertEquals(5, copy.getType());
        assertEquals("showGuide://12?server=x", copy.getLink());
    }

    @Test
    public void acceptsWebLinksAndCodesWithoutLookup() {
        DeepLink web = new DeepLink("https://www.example.com/guide/12");
        assertEquals(1, web.getType());
        // isValid accepts web and applyCode links with a null argument, so these types are valid
        // without any lookup.
        assertTrue(web.isValid(null));

        DeepLink code = new DeepLink("applyCode://A1B2");
        assertEquals(17, code.getType());
        assertTrue(code.isValid(null));
        // The code comes back exactly as written, with its letter case kept.
        assertEquals("A1B2", code.getHostPath());
    }
}
