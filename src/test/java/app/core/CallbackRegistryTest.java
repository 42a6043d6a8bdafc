/*
 * Shows that CallbackRegistry holds a logged download event while it is inactive and delivers it
 * once setActive(true) is called. The navigation callback turns the event into a message bundle,
 * the registry shows it as an AlertDialog, and pressing the positive button reports back through
 * onMessageResult with the original parameters. A second setActive(true) delivers nothing, so each
 * event is delivered once. ZalvoVexManager is initialised first, with the string resource class
 * and a language list.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;

import app.zalvovex.ZalvoVexManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallbackRegistryTest {

    @Test
    public void holdsDownloadEventsUntilAScreenCanShowTheirMessage() {
        ZalvoVexManager.init(RuntimeEnvironment.getApplication(), R.string.class, "en-US;es-ES");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Integer> events = new ArrayList<>();
        ArrayList<Boolean> answers = new ArrayList<>();
        CallbackRegistry registry = new CallbackRegistry(false);
        registry.setActivity(activity);
        registry.setNavigationCallback(new CallbackRegistry.NavigationCallback() {
            @Override
            public Bundle onDownloadEvent(Bundle bundle, int eventType) {
                events.add(eventType);
                Bundle message = new Bundle();
                // The returned bundle describes the message to show; messageArgs is a flat array
                // of two strings.
                message.putInt("messageType", 1);
                message.putString("messageId", "download_finished");
                message.putStringArray("messageArgs", new String[]{"$[guide]", "Old town"});
                return message;
            }

            @Override
            public void onMessageResult(boolean hasGuide, Bundle bundle) {
                // Records true only when the answer has hasGuide set and carries the guideId 7
                // from the logged params.
                answers.add(hasGuide && bundle.getInt("guideId") == 7);
            }
        });

        Bundle params = new Bundle();
        params.putInt("guideId", 7);
        // Event type 0 is logged while the registry is inactive, so neither the callback nor a
        // dialog may run yet.
        registry.logEvent(0, params);
        assertTrue(events.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        registry.setActive(true);
        assertEquals(1, events.size());
        assertEquals(0, (int) events.get(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the answer is checked.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0));

        registry.setActive(true);
        assertEquals(1, events.size());
    }
}
