/*
 * Queues download events as Bundles and shows them as dialogs once four things hold: the registry
 * is active, it is not in the foreground state, and it has both an activity and a navigation
 * callback. logEvent, setActive and setForeground each try delivery. setActivity and
 * setNavigationCallback do not, so events queued before those are set wait for the next of the
 * three calls. The queue survives recreation through saveState and restoreState.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import app.zalvovex.ZalvoVexManager;

/**
 * Download events of the channels, held until an active screen with a navigation callback can
 * show the message that the callback builds for each one.
 */
public class CallbackRegistry {

    /**
     * onDownloadEvent turns an event (0 finished, 1 failed) into a message bundle ("messageType":
     * 1 asks to open the guide, 0 only informs; "messageId"; "messageArgs" $[key] pairs) or null.
     * onMessageResult tells whether the user chose to open the guide.
     */
    public interface NavigationCallback {
        Bundle onDownloadEvent(Bundle bundle, int eventType);

        void onMessageResult(boolean hasGuide, Bundle bundle);
    }

    private static final String EVENTS_KEY = "CallbackRegistry.events";
    /**
     * The event type is stored under this key in the event's own bundle, which the callback also
     * receives.
     */
    private static final String TYPE_KEY = "CallbackRegistry.type";

    private ArrayList<Bundle> events = new ArrayList<>();
    private boolean enabled;
    private boolean active;
    private boolean foreground;
    private Activity activity;
    private NavigationCallback navigationCallback;

    /**
     * A new session reports finished downloads from the start; a resumed one waits for setEnabled.
     */
    public CallbackRegistry(boolean resuming) {
        this.enabled = !resuming;
    }

    /**
     * Whether finished downloads are reported.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(int eventType, Bundle params) {
        // The params are copied, so adding the type leaves the caller's bundle unchanged.
        Bundle event = new Bundle(params);
        event.putInt(TYPE_KEY, eventType);
        events.add(event);
        deliver();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setNavigationCallback(NavigationCallback navigationCallback) {
        this.navigationCallback = navigationCallback;
    }

    public void setActive(boolean active) {
        this.active = active;
        deliver();
    }

    /**
     * While a screen change runs (true), events wait.
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        deliver();
    }

    public void saveState(Bundle outState) {
        // Only undelivered events are saved, since deliver removes each event before handling it.
        outState.putParcelableArrayList(EVENTS_KEY, events);
    }

    public void restoreState(Bundle inState) {
        ArrayList<Bundle> saved = inState.getParcelableArrayList(EVENTS_KEY);
        // A state without saved events keeps the current queue. Restoring does not start delivery.
        if (saved != null) {
            events = saved;
        }
    }

    private void deliver() {
        // The conditions are checked again before each event, so a callback that changes them
        // stops the rest.
        while (active && !foreground && activity != null && navigationCallback != null && !events.isEmpty()) {
            // The event is removed before the callback runs, so it is handled at most once, even
            // if the callback throws.
            final Bundle event = events.remove(0);
            final NavigationCallback callback = navigationCallback;
            Bundle message = callback.onDownloadEvent(event, event.getInt(TYPE_KEY));
            if (message == null) {
                // A null message drops the event without showing a dialog.
                continue;
            }
            String key = message.getString("messageId");
            String[] args = message.getStringArray("messageArgs");
            // The event captured here is the one passed back to onMessageResult from either
            // button.
            if (message.getInt("messageType") == 1) {
                ZalvoVexManager.getInstance().showConfirmDialogReplaced(key,
                        (dialog, which) -> callback.onMessageResult(true, event),
                        (dialog, which) -> callback.onMessageResult(false, event),
                        activity, args);
            } else {
                ZalvoVexManager.getInstance().showMessageDialogFormatted(key, null, activity, args);
            }
        }
    }
}
