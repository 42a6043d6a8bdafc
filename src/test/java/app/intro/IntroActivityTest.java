/*
 * Drives the intro screen on a fixed landscape device against one test server that TestSession
 * starts for the whole class and resets after each test. Every test enters through startIntro,
 * which waits for the session to settle and pins the background gallery to its first item, so
 * titles follow a known order. The tests cover the launcher entry and the Enter button, stepping
 * through the three news items, a web link that forwards straight to the main screen, switching
 * language through the picker, and the audio toggle with its stored preference.
 */
package app.intro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKIntroActivity;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import app.TestSession;
import deeplink.DeepLink;
import settings.LanguageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class IntroActivityTest {

    /**
     * One server serves all tests in the class; they share it and rely on tearDown's reset to
     * begin each test from a fresh session.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TestSession.stopServer();
    }

    @After
    public void tearDown() {
        TestSession.reset();
    }

    /**
     * TestSession.knowIntroClip runs before the activity is built; setup then takes the activity
     * through create, start and resume, and the helper blocks for up to 30000 ms until the session
     * reaches level 3. The following 1000 ms idle lets the loaded items reach the views before the
     * gallery is pinned.
     */
    private static Activity startIntro(Intent intent) {
        TestSession.knowIntroClip();
        Activity intro = Robolectric.buildActivity(SKIntroActivity.class, intent).setup().get();
        TestSession.waitForLevel(3, 30000);
        TestSession.idle(1000);
        // stops the slide show on the first item
        ((JGGalleryView) intro.findViewById(R.id.backgroundGallery)).selectItem(0, false);
        TestSession.idle(200);
        return intro;
    }

    /**
     * Reads the title as it is now, so callers must idle after a click before calling this.
     */
    private static String title(Activity intro) {
        return ((TextView) intro.findViewById(R.id.introTitle)).getText().toString();
    }

    @Test
    public void launcherShowsNewsItemsAndEnablesEnter() {
        // Builds the same MAIN and LAUNCHER intent a home screen sends, limited to this app's
        // package, so the first match must be the intro activity declared in the manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(SKIntroActivity.class.getName(), launchers.get(0).activityInfo.name);

        // The launcher intent also goes through startIntro, so this test checks that a launcher
        // start shows the plain intro rather than forwarding anywhere.
        Activity intro = startIntro(main);

        // The test server supplies three news items to the gallery, and the pinned first item is
        // titled "Welcome".
        assertEquals(3, ((JGGalleryView) intro.findViewById(R.id.backgroundGallery)).getAdapter().getCount());
        assertEquals("Welcome", title(intro));
        assertTrue(intro.findViewById(R.id.btnEnter).isShown());
        intro.findViewById(R.id.btnEnter).performClick();
        // Robolectric only records the start that Enter requests, so the shadow's next started
        // intent is checked instead of a running main activity.
        assertEquals(SKMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextAndPreviousMoveThroughTheItems() {
        // An empty intent carries no action or data, so the intro shows its items and forwards
        // nowhere.
        Activity intro = startIntro(new Intent());
        View previous = intro.findViewById(R.id.btnPrevious);
        View next = intro.findViewById(R.id.btnNext);

        // Each click is followed by a 1000 ms idle so the gallery change finishes before the title
        // is read; the order is Welcome, Events, Museums.
        next.performClick();
        TestSession.idle(1000);
        assertEquals("Events", title(intro));
        next.performClick();
        TestSession.idle(1000);
        assertEquals("Museums", title(intro));
        // the last item has no next one
        assertEquals(View.GONE, next.getVisibility());
        // On the last item only Previous stays visible, so the backward click below still has a
        // button to press.
        assertEquals(View.VISIBLE, previous.getVisibility());

        previous.performClick();
        TestSession.idle(1000);
        assertEquals("Events", title(intro));
    }

    @Test
    public void webLinkUnderTheBaseUrlOpensItsItem() {
        // A VIEW intent whose data lies under the base URL makes the intro start the main activity
        // at once, without waiting for Enter.
        Activity intro = startIntro(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/guide/101")));

        Intent opened = shadowOf(intro).getNextStartedActivity();
        assertEquals(SKMainActivity.class.getName(), opened.getComponent().getClassName());
        Bundle args = opened.getBundleExtra("bundle");
        assertEquals("showGuide://101", ((DeepLink) args.getParcelable("com.example.rutando.JGMainActivity.showItem")).getLink());
    }

    @Test
    public void choosingAnotherLanguageReloadsTheTexts() {
        Activity intro = startIntro(new Intent());
        // Tapping the language label starts the picker for a result; the recorded request intent
        // is used both to build the picker and to deliver its answer.
        intro.findViewById(R.id.selectedLanguage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();

        Activity languages = Robolectric.buildActivity(LanguageActivity.class, request.intent).setup().get();
        // The list is taken as the first child of the content view, so the test expects the
        // ListView to be the root of the picker's layout.
        ListView list = (ListView) ((android.view.ViewGroup) languages.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        // Spanish's position is found by its text, so the test does not depend on the order of the
        // two entries.
        int spanish = list.getItemAtPosition(0).equals("Español") ? 0 : 1;
        list.performItemClick(list, spanish, spanish);
        Intent result = shadowOf(languages).getResultIntent();
        assertEquals("es", result.getStringExtra("language"));

        // Returning RESULT_OK with language "es" starts the reload; the loop below polls up to 100
        // times at 200 ms, about 20 s, before the final check.
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_OK, result);
        // the server reloads its texts in the background
        for (int i = 0; i < 100 && !"Bienvenidos".equals(title(intro)); i++) {
            TestSession.idle(200);
        }
        assertEquals("Bienvenidos", title(intro));

        intro.findViewById(R.id.btnEnter).performClick();
        // The main activity is built from the intent the intro recorded, so the chosen language
        // must carry over to its guide list, whose first title is Spanish.
        Activity home = Robolectric.buildActivity(SKMainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        TestSession.idle(1000);
        RecyclerView guides = home.findViewById(R.id.guideList);
        TextView first = guides.getChildAt(0).findViewById(R.id.guideTitle);
        assertEquals("Paseo por el casco", first.getText().toString());
    }

    @Test
    public void audioButtonTogglesTheIntroAudio() {
        Activity intro = startIntro(new Intent());
        View audio = intro.findViewById(R.id.btnAudio);
        // the 1 s clip plays as the intro starts and ends by itself
        assertEquals(View.VISIBLE, audio.getVisibility());
        // Waiting until the button is no longer selected gives the clicks below a known starting
        // state.
        TestSession.waitFor(() -> !audio.isSelected());

        // Each click flips both the button's selected state and the audioIntroEnabled preference;
        // each getBoolean default is the opposite of the expected value, so a preference that was
        // never written fails the check.
        audio.performClick();
        assertTrue(audio.isSelected());
        assertTrue(AppConfig.getPrefs().getBoolean("audioIntroEnabled", false));
        audio.performClick();
        assertFalse(audio.isSelected());
        assertFalse(AppConfig.getPrefs().getBoolean("audioIntroEnabled", true));
    }
}
