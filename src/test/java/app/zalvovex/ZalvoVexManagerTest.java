/*
 * Checks ZalvoVexManager's text lookup in a bare application. The manager is built with R.string's
 * class and a language list. It picks a language and looks texts up by key in either letter case.
 * It shows toasts with placeholders replaced, and lets pushed translation maps override texts
 * until they are popped. The default locale is global JVM state, so it is restored after each
 * test.
 */
package app.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.widget.Toast;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZalvoVexManagerTest {

    /**
     * JUnit creates a new instance for each test, so this captures the locale as it was before
     * that test ran.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void looksUpTextsByKeyReplacingPlaceholdersInTheChosenLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        // From "en-US;es-ES" the manager reports "en", and the upper-case key GUIDE_DIFFICULTY_2
        // resolves like the lower-case key used after the switch, so lookup ignores case.
        ZalvoVexManager text = new ZalvoVexManager(app, R.string.class, "en-US;es-ES");
        assertEquals("en", text.getLanguage());
        assertEquals("Easy", text.getText("GUIDE_DIFFICULTY_2"));

        // The toast key "download_finished" is compared against the resource
        // download_finished_message, so the manager must reach that resource from the shorter key;
        // "$[guide]" is replaced by the given value.
        text.showToastReplaced("download_finished", app, Toast.LENGTH_SHORT, "$[guide]", "Old town");
        assertEquals(app.getString(R.string.download_finished_message).replace("$[guide]", "Old town"),
                ShadowToast.getTextOfLatestToast());

        text.setLanguage("es");
        assertEquals("es", text.getLanguage());
        assertEquals("Fácil", text.getText("guide_difficulty_2"));
        String english = app.getString(R.string.download_finished_message);
        String spanish = text.getText("download_finished_message");
        // The Spanish text must differ from the English resource, so the later toast check cannot
        // pass on English text.
        assertNotEquals(english, spanish);
        text.showToastReplaced("download_finished", app, Toast.LENGTH_SHORT, "$[guide]", "Casco viejo");
        assertEquals(spanish.replace("$[guide]", "Casco viejo"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void poppedTranslationsNoLongerOverrideTheTexts() {
        ZalvoVexManager text = new ZalvoVexManager(RuntimeEnvironment.getApplication(), R.string.class, "en-US;es-ES");
        HashMap<String, String> translations = new HashMap<>();
        translations.put("guide_difficulty_2", "Gentle");
        // The pushed map overrides the resource text, and after popTranslations the lookup falls
        // back to "Easy".
        text.pushTranslations(translations);
        assertEquals("Gentle", text.getText("GUIDE_DIFFICULTY_2"));
        text.popTranslations();
        assertEquals("Easy", text.getText("GUIDE_DIFFICULTY_2"));
    }
}
