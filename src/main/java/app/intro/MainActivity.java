/*
 * Runs the app's main screen as a hand-kept stack of NavEntry records that tracks the fragment
 * back stack, and opens home, guides, lists, cards, panoramas, pending downloads and deep links.
 * Each opener builds a NavEntry, and pushEntry makes it current. currentFragmentPair then resolves
 * its fragment, and replaceFragment or pushWithTransaction commits it and marks the activity busy
 * through updateForeground until onTransitionEnd has counted each transition. goBack pops the
 * entry, releases any guide it holds and lets the platform pop the fragment. A download callback
 * registered with the session's state store replays or drops a deep link that waited on a pending
 * screen. The stack is parcelled in onSaveInstanceState and rebuilt in onCreate or onResume.
 */
package app.intro;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import app.core.AutoRotation;
import app.core.CacheManager;
import app.core.CallbackRegistry;
import app.download.ServerManager;
import app.download.SessionManager;
import app.guide.MenuFragment;
import app.guide.pending.GuidePendingFragment;
import app.guide.list.GuideListFragment;
import app.guide2.BaseGuideFragment;
import app.zalvovex.ZalvoVexManager;
import app.zalvovex.JsonObject;
import app.pano.PanoFragment;
import app.template.ProviderConfig;
import app.fragment.BaseFragment;
import com.meldetec.rutando.jg.JGView_05.CardFragment;
import com.meldetec.rutando.visitaTarazona.MainApp;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKGalleryActivity;
import com.meldetec.rutando.visitaTarazona.SKHelpActivity;
import deeplink.DeepLink;
import deeplink.LinkContext;
import app.card.Card2Fragment;
import app.config.Preferences;
import app.group.GuideGroup;
import app.guides.GuideItem;
import app.guides.GuideRepository;
import app.db.DbFile;
import app.db.DbHandle;
import app.program.ServerProgramSet;
import app.gallery.ImageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Abstract, so it is started through a subclass; every field below is shared by the openers,
 * goBack and the lifecycle callbacks.
 */
public abstract class MainActivity extends BaseActivity implements PlayerBridge {
    /**
     * True only on a launch that opened no valid link; it decides in onCreate whether an
     * orientation listener is built at all.
     */
    private boolean orientationRequired;
    /**
     * Stays false until the listener sees a position outside its trigger set, so the first reading
     * alone can't pop the home screen.
     */
    private boolean orientationAllowed;
    /**
     * Whether the listener should currently be enabled; setOrientationListening flips it, and
     * onResume reads it before enabling.
     */
    private boolean orientationListening;
    /**
     * The top of navigationStack, set by pushEntry and by goBack when entries remain.
     */
    private NavEntry currentEntry;
    /**
     * Holds NavEntry objects with the top at the end; it is parcelled as a whole in
     * onSaveInstanceState.
     */
    private ArrayList navigationStack;
    /**
     * True while fragment transitions are in flight; public openers and goBack return early while
     * it is set.
     */
    private boolean busy;
    /**
     * Transition ends still to be swallowed before busy is cleared; see updateForeground.
     */
    private int pendingPops;
    /**
     * Starts at 1 and is passed to the help screen and to the usage report in onPressHelp.
     */
    private int helpSection;
    private OrientationEventListener orientationListener;
    /**
     * Raised in pushEntry and lowered in goBack for type 8 entries; hasSeveralPanos compares it
     * with 1.
     */
    private int panoCount;
    /**
     * Set when the launch link needed a redirect, so the root of the stack is the download pending
     * screen.
     */
    private boolean openedPending;
    /**
     * The single flag of the link that waits, reused when it is replayed.
     */
    private boolean forcePending;
    /**
     * The deep link parked behind a pending screen until its guide has been downloaded.
     */
    private DeepLink pendingAction;
    /**
     * Set when the download finished while a link was parked, meaning the link should be replayed
     * rather than dropped.
     */
    private boolean resumePending;
    /**
     * Set by goBack when a pending-root launch is down to one entry; the next settled transition
     * calls goBack again.
     */
    private boolean exitPending;
    /**
     * Set in onSaveInstanceState after guides are released, so onResume knows to rebuild the stack
     * and take them again.
     */
    private boolean stateSaved;
    /**
     * Read from preferences; when true the home screen never listens for rotation.
     */
    private boolean portraitIntro;
    /**
     * Registered with the state store in onCreate and onResume and removed in onPause, so download
     * events reach only a running activity.
     */
    private CallbackRegistry.NavigationCallback navigationCallback = new CallbackRegistry.NavigationCallback() {
        // Turns a download event into a message bundle for the state store. Event 0 means finished
        // and 1 means failed; any other type, an unknown guide or a null bundle gives null. The
        // guide looked up here is released after either case.
        @Override
        public Bundle onDownloadEvent(Bundle bundle, int eventType) {
            Bundle result = null;
            if (bundle == null) return null;

            int guideId = bundle.getInt("guideId");
            String server = bundle.getString("server");
            // The guide is found by id and server; with no match nothing is built, so a null
            // result also covers a guide that has vanished.
            GuideItem guide = SessionManager.getInstance().getItem(guideId, server);
            if (guide != null) {
                Bundle message = new Bundle();
                switch(eventType) {
                case 0:
                    // While a deep link waits on this download, no message is built. resumePending
                    // is set, and the link is replayed either in goBack or by updateForeground
                    // after the pending screen is popped.
                    if (pendingAction != null) {
                        resumePending = true;
                        goBack();
                    } else {
                        int count = GuideRepository.getPendingCount();
                        // messageType is 0 while other downloads are still pending and 1 when this
                        // was the last one.
                        message.putInt("messageType", count > 0 ? 0 : 1);
                        message.putString("messageId", "download_finished");
                        // Arguments go as a placeholder and value pair, here the guide's text in
                        // place of its placeholder.
                        message.putStringArray("messageArgs", new String[]{"$[guide]", guide.toString()});
                        result = message;
                    }
                    break;
                case 1:
                    message.putInt("messageType", 0);
                    // Error -1 and error 21 have their own message ids; any other code takes the
                    // generic one, and update downloads use the update variants.
                    int errorCode = bundle.getInt("errorType");
                    String messageId;
                    switch (errorCode) {
                        case -1:
                            messageId = "alert_down_error_network";
                            break;
                        case 21:
                            messageId = guide.isUpdate() ? "alert_down_error_guide_upd" : "alert_down_error_guide";
                            break;
                        default:
                            messageId = guide.isUpdate() ? "alert_down_error_upd" : "alert_down_error";
                            break;
                    }
                    message.putString("messageId", messageId);
                    message.putStringArray("messageArgs", new String[]{"$[guide]", guide.toString()});
                    // A failed download drops the parked link before goBack, so resumePending
                    // stays false and goBack simply pops the pending screen.
                    if (pendingAction != null) {
                        pendingAction = null;
                        goBack();
                    }
                    result = message;
                    break;
                }
                guide.release();
            }
            return result;
        }

        // Runs when the user answers the download message. The guide is opened only once no other
        // downloads are pending, with package 0, an empty title and the provider id carried in the
        // bundle.
        @Override
        public void onMessageResult(boolean hasGuide, Bundle bundle) {
            if (!hasGuide || bundle == null) return;

            int guideId = bundle.getInt("guideId");
            if (GuideRepository.getPendingCount() == 0) {
                String server = bundle.getString("server");
                GuideItem guide = SessionManager.getInstance().getItem(guideId, server);
                if (guide != null) {
                    MainActivity.this.openGuide(guide, 0, guide.getProgramId(), server, "",
                        ProviderConfig.create(bundle.getString("providerId")));
                    guide.release();
                }
            }
        }
    };
    /**
     * Counts fragment transitions in flight. Entering with swaps N sets busy and expects N leave
     * calls. For example, a push that adds one fragment and hides two stores popCount 3, so
     * pendingPops becomes 2: the first two leave calls only decrement it and the third clears
     * busy. While busy, openGuide, openLink, addEntry, openCard and goBack do nothing.
     */
    private void updateForeground(boolean entering, int swaps) {
        // While leaves are still owed, the call only counts down: with pendingPops 2, two leave
        // calls bring it to 0 and the third reaches the code below.
        if (!entering && pendingPops > 0) {
            pendingPops -= swaps;
            return;
        }

        // A call that would not change busy is dropped, so a second enter while busy, or a leave
        // while idle, does nothing.
        if (busy == entering) return;

        busy = entering;
        // The state store is told whether navigation is mid-transition, following busy exactly.
        SessionManager.getInstance().getStateStore().setForeground(busy);

        // On entering, the transitions still owed after this one are stored. On leaving, a parked
        // link is resolved only once the pending screen is no longer on top or the stack is empty,
        // and it is replayed only if the download finished first.
        if (busy && currentEntry != null) {
            pendingPops = swaps - 1;
        } else if (!busy && pendingAction != null &&
                (!"GuidePendingFragment".equals(currentEntry.getTag()) || navigationStack.size() == 0)) {
            if (resumePending) {
                openLink(pendingAction, null, forcePending);
                resumePending = false;
            }
            // Cleared whether or not it was replayed, so a link is never handled twice.
            pendingAction = null;
        } else if (!busy && exitPending) {
            // An exit queued by goBack, when only the pending root remained, is carried out once
            // the back transition settles.
            goBack();
        }
    }

    /**
     * Maps an entry type to a new fragment. Types 1, 5, 6, 7, 8 and 10 match the tags
     * getFragmentTag gives; every other type returns null.
     */
    private BaseFragment createFragment(int type) {
        switch (type) {
            case 1:
                return MenuFragment.newInstance();
            case 5:
                return BaseGuideFragment.newInstance();
            case 6:
                return GuideListFragment.newInstance();
            case 7:
                return CardFragment.newInstance();
            case 8:
                return PanoFragment.newInstance();
            case 10:
                return Card2Fragment.newInstance();
        }
        return null;
    }

    /**
     * Used by the orientation listener: on the home entry, a rotation acts like pressing back; on
     * any other entry it does nothing.
     */
    private void popIfRoot() {
        if (currentEntry.getType() == 1) {
            onBackPressed();
        }
    }

    /**
     * Returns the argument when it is not null; otherwise the current entry's label, or an empty
     * string with no entry. Both callers pass an empty string, so that string is what they get.
     */
    private String serverOrDefault(String current) {
        if (currentEntry == null) return current == null ? "" : current;

        return current == null ? currentEntry.label : current;
    }

    /**
     * An entry marked focused was given the alternate tag in currentFragmentPair, so the lookup
     * must add the same suffix.
     */
    private BaseFragment findFragment(NavEntry entry) {
        if (entry != null) {
            String fragTag = entry.isFocused() ? entry.getFragmentTag() + "_2" : entry.getFragmentTag();
            return (BaseFragment) getFragmentManager().findFragmentByTag(fragTag);
        }
        return null;
    }

    /**
     * Resolves the tag and fragment for the top entry and refreshes rotation listening, which is
     * on only for a home entry when rotation is required and portraitIntro is off. Returns null
     * for types with no screen.
     */
    private Pair currentFragmentPair() {
        setOrientationListening(orientationRequired && currentEntry.getType() == 1 && !portraitIntro);

        String tag = currentEntry.getFragmentTag();
        if (tag == null) return null;

        // Example: opening a guide from a guide. "GuideFragment" is already added, so the new
        // screen takes "GuideFragment_2" and its entry is marked focused, letting both fragments
        // live in the container at once.
        BaseFragment f = (BaseFragment) getFragmentManager().findFragmentByTag(tag);
        if (f != null && f.isAdded()) {
            // the tag is already in use: take the alternate one
            tag += "_2";
            f = (BaseFragment) getFragmentManager().findFragmentByTag(tag);
            currentEntry.setFocused(true);
        }

        // An existing fragment under the chosen tag is reused; only when none exists is a new one
        // created from the entry type.
        if (f == null) {
            f = createFragment(currentEntry.getType());
        }

        return new Pair<>(tag, f);
    }

    // Collects the fragments below the current entry and whether they are removed instead of hidden
    private Pair collectStackPair() {
        // Example: stack [home, guide, plain, new card]. entryFromTop(0) is the plain entry, so
        // its fragment is kept and the walk moves on to the guide, whose fragment is kept too. A
        // guide is not card-like, so replace is false and pushOverCurrent hides both.
        NavEntry entry = entryFromTop(0);
        if (entry != null) {
            ArrayList keep = new ArrayList();
            boolean replace = false;
            int index = 0;
            while (entry != null && entry.isPendingKind()) {
                keep.add(findFragment(entry));
                entry = entryFromTop(++index);
            }
            // Only the first entry that is not type 9 is collected; anything further down stays as
            // it is.
            if (entry != null) {
                replace = entry.isGuideKind();
                keep.add(findFragment(entry));
            }
            return new Pair(keep, replace);
        }
        return null;
    }

    /**
     * Index 0 is the entry just below the top. With 3 entries, idx 0 gives position 1, idx 1 gives
     * position 0 and idx 2 gives null.
     */
    private NavEntry entryFromTop(int idx) {
        return navigationStack.size() > idx + 1 ? (NavEntry) navigationStack.get(
                navigationStack.size() - idx - 2) : null;
    }

    /**
     * Returns the argument unless it is null; then the current entry's title is used, and with no
     * entry the null is returned.
     */
    private String titleOrDefault(String current) {
        if (currentEntry == null) return current;

        return current == null ? currentEntry.title : current;
    }

    private boolean isBusy() {
        return busy;
    }

    /**
     * Swaps the whole container for one fragment, so exactly one transition end is expected when
     * it is popped. Returns false without committing when the pair is null or the stack was never
     * built.
     */
    private boolean replaceFragment(Pair pair, int enter, int exit, int popEnter, int popExit) {
        if (pair != null && navigationStack != null) {
            getFragmentManager().beginTransaction()
                .setCustomAnimations(enter, exit, popEnter, popExit)
                .replace(R.id.main_container, (Fragment) pair.second, (String) pair.first)
                .addToBackStack(null).commit();
            if (currentEntry != null) {
                currentEntry.popCount = 1;
                updateForeground(true, currentEntry.popCount);
            }
            return true;
        }
        return false;
    }

    /**
     * Slides the new screen up over the top. When the screen below is card-like it is removed and
     * the pop slides it back down; otherwise the screens below are hidden with a still exit. With
     * only one entry there is nothing below, and it returns false.
     */
    private boolean pushOverCurrent() {
        Pair replacePair = collectStackPair();
        if (replacePair != null) {
            if ((Boolean) replacePair.second) {
                return pushWithTransaction(currentFragmentPair(),
                    R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_up,
                    R.animator.fragment_slide_in_down, R.animator.fragment_slide_out_down,
                    (List) replacePair.first, false);
            } else {
                return pushWithTransaction(currentFragmentPair(),
                    R.animator.fragment_slide_in_up, R.animator.fragment_slide_none,
                    R.animator.fragment_instant_slide_none, R.animator.fragment_slide_out_down,
                    (List) replacePair.first, true);
            }
        }
        return false;
    }

    /**
     * Adds one fragment and removes or hides each fragment in the list within a single back-stack
     * transaction. seq counts the added fragment plus one per listed fragment: hiding two screens
     * gives 3, which becomes popCount and the number of transition ends updateForeground waits
     * for.
     */
    private boolean pushWithTransaction(Pair fragment, int enter, int exit, int popEnter, int popExit,
            List remove, boolean hide) {
        if (fragment != null && navigationStack != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction()
                .setCustomAnimations(enter, exit, popEnter, popExit)
                .add(R.id.main_container, (Fragment) fragment.second, (String) fragment.first);
            int seq = 1;
            if (remove != null && remove.size() > 0) {
                for (Fragment f : (List<Fragment>) remove) {
                    if (hide) {
                        ft.hide(f);
                    } else {
                        ft.remove(f);
                    }
                    seq++;
                }
            }
            ft.addToBackStack(null).commit();
            if (currentEntry != null) {
                currentEntry.popCount = seq;
                updateForeground(true, currentEntry.popCount);
            }
            return true;
        }
        return false;
    }

    /**
     * When backing out of a type 9 screen other than the download pending screen, the screen now
     * shown receives the popped fragment's saved state and tag. Does nothing if the popped
     * fragment is not found.
     */
    private void notifyFragmentReplaced(NavEntry prev, NavEntry current) {
        BaseFragment prevFragment;
        if (prev.isPendingKind() && (prevFragment = findFragment(prev)) != null) {
            if (!prev.getTag().equals("GuidePendingFragment")) {
                BaseFragment currFragment = findFragment(current);
                if (currFragment != null) {
                    currFragment.onReplaced(prevFragment.getSavedState(), prev.getFragmentTag());
                }
            }
        }
    }

    /**
     * Pairs with pushEntry: each entry that holds a guide gives back the reference it took.
     * onSaveInstanceState calls it, and onResume takes the references again through restoreStack.
     */
    private void releaseGuides() {
        for (NavEntry entry : (ArrayList<NavEntry>) navigationStack) {
            if (entry.holdsGuide()) {
                GuideRepository.releaseGuide(entry.guideId);
            }
        }
    }

    /**
     * The argument may be navigationStack itself. The field is replaced before the loop, so the
     * old list is read while entries go into the new one. Re-pushing recounts panoCount and calls
     * createRepository again for entries that hold a guide.
     */
    private void restoreStack(ArrayList arrayList) {
        navigationStack = new ArrayList();
        panoCount = 0;

        if (arrayList != null) {
            for (NavEntry entry : (ArrayList<NavEntry>) arrayList) {
                pushEntry(entry);
            }
        }
    }

    /**
     * Writes the top fragment's state into its entry's extras, which are parcelled with the stack.
     * Callers run it before pushEntry, because pushEntry moves currentEntry to the new entry.
     */
    private void saveCurrentState() {
        BaseFragment f = findFragment(currentEntry);
        if (f != null && f.isReady()) {
            f.onSaveInstanceState(currentEntry.getOrCreateExtras());
        }
    }

    /**
     * Acts only on a change, so repeated calls don't enable or disable the listener twice; with no
     * listener only the flag moves.
     */
    private void setOrientationListening(boolean listening) {
        if (listening != orientationListening) {
            orientationListening = listening;
            if (orientationListener != null) {
                if (orientationListening) {
                    orientationListener.enable();
                } else {
                    orientationListener.disable();
                }
            }
        }
    }

    /**
     * Opens the dialer with the number filled in rather than calling; a failure to start it is
     * logged and otherwise ignored.
     */
    public void dialPhone(String phone) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            this.startActivity(callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            Log.e("VisitaTarazona", "Can't open dial for " + phone);
        }
    }

    /**
     * Only id 1 is handled, opening the system location settings; other ids, or a failure to start
     * the settings screen, return false.
     */
    @Override
    public boolean openSettings(int id) {
        switch (id) {
        case 1:
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Log.e("Main Activity", "start Action " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * A guide with a default action goes through openLink with its ids as link context.
     * Otherwise openType 0 pushes the guide screen and 1 opens it as a card.
     */
    @Override
    public void openGuide(final GuideItem guide, final int packageId, final int programId, final String server, final String title, final ProviderConfig provider) {
        // A busy activity ignores the request entirely; nothing is queued for later.
        if (isBusy()) return;

        if (guide.hasDefaultAction()) {
            final int guideId = guide.getGuideId();
            openLink(new DeepLink(guide.getDefaultAction(), provider), new LinkContext() {
                @Override
                public int getPackageId() {
                    return packageId;
                }

                @Override
                public int getProgramId() {
                    return programId;
                }

                @Override
                public ProviderConfig getProvider() {
                    return provider;
                }

                @Override
                public int getGuideId() {
                    return guideId;
                }

                @Override
                public String getServer() {
                    return server;
                }
            }, false);
        } else {
            switch (guide.getOpenType()) {
                case 0:
                    // The outgoing screen's state must be saved before pushEntry, or it would land
                    // in the new entry's extras.
                    saveCurrentState();
                    // The label and title defaults are computed before pushEntry runs, so a null
                    // title falls back to the title of the entry being left.
                    pushEntry(NavEntry.createGuide(server, programId, packageId, serverOrDefault(""),
                        guide.getGuideId(), titleOrDefault(title)));
                    replaceFragment(currentFragmentPair(),
                        R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right,
                        R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                    break;
                case 1:
                    openCard(guide.getCategory(), guide.getType(), guide.getGuideId(), packageId, programId, server, title, null, null);
                    break;
            }
        }
    }

    @Override
    public boolean openUrl(String link) {
        try {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            this.startActivity(urlIntent);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds a destination link from the point. Locale.ENGLISH keeps a dot as the decimal
     * separator: lat 41.85 and lng -1.75 give "41.850000,-1.750000", latitude first.
     */
    @Override
    public void openMapPoint(double lng, double lat, String title) {
        String uri;
        String mapPoint = String.format(Locale.ENGLISH, "%f,%f", lat, lng);
        if (title != null) {
            uri = String.format("http://maps.google.com/maps?daddr=%s", mapPoint);
        } else {
            uri = String.format("http://maps.google.com/maps?daddr=%s", mapPoint);
        }
        openUrl(uri);
    }

    /**
     * Routes a deep link by type. Types 0 and 1 open a web link, 2 dials, 14 opens a maps link,
     * and the rest become stack entries. A link that fails validation but needs a redirect parks
     * itself behind the pending screen. Returns false when busy, on null, or when neither path
     * applies.
     */
    @Override
    public boolean openLink(DeepLink request, LinkContext context, boolean single) {
        if (isBusy()) return false;
        if (request == null) return false;

        if (request.validate(context, true)) {
            String filter;
            switch (request.getType()) {
            case 0:
            case 1:
                filter = request.getLink();
                openUrl(filter);
                break;
            case 2:
                dialPhone(request.getHostPath());
                break;
            case 14:
                // Only the part of the link from its tenth character onward is kept and appended
                // to the maps address.
                filter = "https://maps.google.com/maps" +
                         request.getLink().substring(10);
                openUrl(filter);
                break;
            default:
                // Types 7, 8 and 10 are card screens and are always pushed over the current one;
                // other screens slide in as a replacement unless single asks for a push.
                NavEntry newEntry = NavEntry.fromRequest(request);
                if (newEntry != null && newEntry.getFragmentTag() != null) {
                    saveCurrentState();
                    pushEntry(newEntry);
                    int entryType = newEntry.getType();
                    if (entryType == 7 || entryType == 8 || entryType == 10) {
                        return pushOverCurrent();
                    } else if (single) {
                        return pushOverCurrent();
                    } else {
                        return replaceFragment(currentFragmentPair(),
                            R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right,
                            R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                    }
                }
                // No entry with a screen could be built; the method still returns true.
                break;
            }
            return true;
        } else if (request.isNeedsRedirect()) {
            JsonObject json = request.getParams();
            String pendingTag = "GuidePendingFragment";
            // The mode is remembered so the replay after the download uses it too, and
            // resumePending starts false until the download finishes.
            forcePending = single;
            resumePending = false;
            saveCurrentState();
            GuidePendingFragment pending = GuidePendingFragment.newInstance();
            // The pending entry takes server, program, package and guide from the link parameters,
            // so the download callback can match it.
            pushEntry(NavEntry.createPending(json.getString("server"),
                json.getInt("program"), json.getInt("package"), json.getInt("guide"), pendingTag));
            pendingAction = request;
            // Nothing is removed or hidden, so the pending screen's popCount is 1.
            return pushWithTransaction(new Pair<>(pendingTag, pending),
                R.animator.fragment_slide_in_up, 0,
                0, R.animator.fragment_slide_out_down, null, false);
        }

        return false;
    }

    @Override
    public void openMapRoute(double lng1, double lat1, double lng2, double lat2, String title) {
        // Same latitude,longitude format as openMapPoint; the first point becomes saddr and the
        // second daddr.
        String part1 = String.format(Locale.ENGLISH, "%f,%f", lat1, lng1);
        String part2 = String.format(Locale.ENGLISH, "%f,%f", lat2, lng2);
        String uri;
        if (title != null) {
            uri = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", part1, part2);
        } else {
            uri = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", part1, part2);
        }
        openUrl(uri);
    }

    /**
     * Pushes a caller-made fragment under its own tag as a type 9 entry. The out animation runs
     * only when it is popped. Returns false when busy or when the fragment is null.
     */
    @Override
    public boolean addEntry(BaseFragment fragment, String tag, int inAnim, int outAnim) {
        if (!isBusy() && fragment != null) {
            saveCurrentState();
            pushEntry(NavEntry.createPlain(tag));
            return pushWithTransaction(new Pair<>(tag, fragment), inAnim, 0,
                0, outAnim, null, false);
        }

        return false;
    }

    @Override
    public void openGallery(ImageItem[] images, final DbFile source, int startIndex) {
        // An empty or missing image list opens nothing and leaves the listener untouched.
        if (images == null || images.length == 0) return;

        // Rotating while the gallery is shown must not pop the home screen, so the listener is
        // disabled; onResume enables it again when listening is on.
        OrientationEventListener listener = orientationListener;
        if (listener != null) {
            listener.disable();
        }
        // The images are copied element by element into a Parcelable array, the form putExtra
        // takes for an array extra.
        Parcelable[] data = new Parcelable[images.length];
        System.arraycopy(images, 0, data, 0, images.length);
        startActivity(new Intent(this, SKGalleryActivity.class).putExtra("com.example.rutando.JGGalleryActivity.images", data)
            .putExtra("com.example.rutando.JGGalleryActivity.source", new DbFile.ImageSourceBundle(source))
            .putExtra("com.example.rutando.JGGalleryActivity.default", startIndex));
    }

    @Override
    public BaseFragment findFragment(String tag) {
        return (BaseFragment) getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void setSoundEnabled(boolean soundEnabled, boolean allEntries) {
        // Only a change is applied. With allEntries set, the value goes to every entry and into
        // preferences; otherwise only the current entry changes, though the static default still
        // moves.
        if (NavEntry.audioEnabled != soundEnabled) {
            NavEntry.audioEnabled = soundEnabled;
            if (allEntries) {
                for (NavEntry entry : (ArrayList<NavEntry>) navigationStack) {
                    entry.soundOn = soundEnabled;
                }
                AppConfig.getPrefs().edit().putBoolean("audioEnabled", soundEnabled).apply();
            } else if (currentEntry != null) {
                currentEntry.soundOn = soundEnabled;
            }
        }
    }

    @Override
    public boolean hasSeveralPanos() {
        return panoCount > 1;
    }

    /**
     * Builds a card entry from the guide's category and type, takes the server and title defaults
     * from the current entry, and pushes it over the top. Returns true once the entry is pushed,
     * whatever pushOverCurrent returns.
     */
    @Override
    public boolean openCard(String category, int cardType, int guideId, int packageId, int programId, String server, String title, String navPath, String mapTarget) {
        NavEntry newEntry;
        if (isBusy()) return false;

        newEntry = NavEntry.createCard(server, programId, packageId, serverOrDefault(""),
            guideId, titleOrDefault(title), category, cardType, navPath, mapTarget);
        // The entry is built before this check, but card types -1 and 255, and types with no
        // screen, leave the stack unchanged.
        if (cardType == -1 || cardType == 255 || newEntry.getFragmentTag() == null) {
            return false;
        }
        saveCurrentState();
        pushEntry(newEntry);
        pushOverCurrent();
        return true;
    }

    @Override
    public NavEntry findNavEntry(String fragmentTag) {
        for (int i = navigationStack.size() - 1; i >= 0; i--) {
            if (fragmentTag.equals(((NavEntry) navigationStack.get(i)).getFragmentTag())) {
                return (NavEntry) navigationStack.get(i);
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String request = data.getStringExtra("qr_value");
                if (request != null) {
                    openLink(new DeepLink(request), null,false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Any configuration change sets the orientation to portrait, either way up as the sensor
     * decides.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stateSaved = false;
        busy = false;
        exitPending = false;
        setContentView(R.layout.activity_skmain);

        portraitIntro = Preferences.getInstance().getBoolean("portraitIntro", false);
        // The activity starts in portrait; the orientation listener reacts to rotation by popping
        // the home screen and doesn't turn the screen itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SessionManager session = SessionManager.getInstance();
        session.setActive(true);
        // On restore the fragments come back through the platform, so only the stack and flags are
        // rebuilt here.
        if (savedInstanceState != null) {
            openedPending = savedInstanceState.getBoolean("openedPending", false);
            forcePending = savedInstanceState.getBoolean("forcePending", false);
            orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);
            ArrayList stackList = savedInstanceState.getParcelableArrayList("navigationStack");
            restoreStack(stackList);
            helpSection = savedInstanceState.getInt("help", 1);
            panoCount = savedInstanceState.getInt("openPano", 0);

            // restoreStack left the last entry current, and the static defaults are taken from it
            // so new entries match the screen on top.
            NavEntry.audioEnabled = currentEntry.soundOn;
            NavEntry.defaultLocationMode = currentEntry.locationMode;
            pendingAction = (DeepLink) savedInstanceState.getParcelable("pendingAction");
        } else {
            openedPending = false;
            forcePending = true;
            NavEntry.audioEnabled = AppConfig.getPrefs().getBoolean("audioEnabled", true);
            NavEntry.defaultLocationMode = AppConfig.getPrefs().getInt("locationMode", 0);
            panoCount = 0;
            helpSection = 1;

            boolean openLink = false;
            DeepLink request = null;

            // The launch link comes from a "bundle" extra or, failing that, from a view intent
            // whose URL the application resolves.
            Bundle args = getIntent().getParcelableExtra("bundle");
            openLink = args != null;
            if (args != null) {
                args.setClassLoader(DeepLink.class.getClassLoader());
                request = (DeepLink) args.getParcelable("com.example.rutando.JGMainActivity.showItem");
            } else if (DeepLink.isViewIntent(getIntent()) &&
                getIntent().getData() != null) {
                Uri data = getIntent().getData();
                if (data != null) {
                    openLink = true;
                    request = new DeepLink(((MainApp) getApplication()).resolveUrl(data.toString()));
                }
            }
            // A link counts only when it was found and is valid; openedPending is decided
            // separately, because a link needing a redirect does not pass this check.
            openLink = openLink && request != null && request.isValid(null);
            openedPending = request != null && request.isNeedsRedirect();

            // first fragment of the main container
            FragmentTransaction ft;
            // A launch on a link that needs a download starts on the pending screen with no
            // back-stack entry, so backing out of it leaves the activity.
            if (openedPending) {
                JsonObject json = request.getParams();
                orientationRequired = false;
                navigationStack = new ArrayList();
                resumePending = false;
                forcePending = false;
                String pendingTag = "GuidePendingFragment";
                GuidePendingFragment pending = GuidePendingFragment.newInstance();
                pushEntry(NavEntry.createPending(json.getString("server"),
                    json.getInt("program"), json.getInt("package"), json.getInt("guide"), pendingTag));
                pendingAction = request;
                ft = getFragmentManager().beginTransaction().add(R.id.main_container, pending,
                    currentEntry.getFragmentTag());
                ft.commit();
            } else {
                // A valid link that gives a screen becomes the root entry; in that case
                // orientationRequired is false, so no listener is built.
                NavEntry newEntry = openLink ? NavEntry.fromRequest(request) : null;
                // A plain launch, or a link that gives no screen (web, phone, a hidden card type),
                // opens on the home screen.
                if (newEntry == null || newEntry.getFragmentTag() == null) {
                    newEntry = NavEntry.createHome(NavEntry.getDefaultGuideServer());
                }

                orientationRequired = !openLink;
                if (newEntry != null) {
                    navigationStack = new ArrayList();
                    pushEntry(newEntry);
                    Pair pair = currentFragmentPair();
                    if (pair != null) {
                        // The first fragment is added without addToBackStack, so it forms the base
                        // of the container.
                        ft = getFragmentManager().beginTransaction().add(
                            R.id.main_container, (Fragment) pair.second, (String) pair.first);
                        ft.commit();
                    }
                }
            }
        }

        if (orientationRequired) {
            // The listener exists only on a plain launch; it is dropped below when the device
            // can't sense orientation.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                private int lastOrientation = -1;
                private boolean autoRotate = AutoRotation.getInstance().isEnabled(getApplicationContext());

                @Override
                public void onOrientationChanged(int orientation)
                {
                    if (orientation == ORIENTATION_UNKNOWN) return;

                    int newOrientation;
                    if (lastOrientation == -1) {
                        // The first reading is rounded to the nearest quarter turn: 100 degrees
                        // gives (145 / 90) % 4 = 1 and 350 gives 395 / 90 = 4, so position 0.
                        newOrientation = ((orientation + 45) / 90) % 4;
                    } else if (orientation < 20 || orientation > 340) {
                        newOrientation = 0;
                    } else if (orientation > 70 && orientation < 110) {
                        newOrientation = 1;
                    } else if (orientation > 160 && orientation < 200) {
                        newOrientation = 2;
                    } else if (orientation > 250 && orientation < 290) {
                        newOrientation = 3;
                    } else {
                        // between two positions: keep the last one
                        return;
                    }
                    if (newOrientation != lastOrientation) {
                        lastOrientation = newOrientation;
                        // With auto-rotate on, positions 1 and 3 trigger; with it off, positions 0
                        // and 2 do. A trigger pops the home screen only after a non-trigger
                        // position has been seen and while listening is on.
                        if ((autoRotate && (newOrientation == 1 || newOrientation == 3)) ||
                            (!autoRotate && (newOrientation == 2 || newOrientation == 0))) {
                            if (orientationAllowed && orientationListening) {
                                popIfRoot();
                            }
                        } else {
                            orientationAllowed = true;
                        }
                    }
                }
            };
            if (!orientationListener.canDetectOrientation()) {
                orientationListener = null;
            }
        }
        // Only the flag is set here; onResume enables the listener.
        orientationListening = orientationRequired && (currentEntry != null &&
            currentEntry.getType() == 1 && !portraitIntro);

        SessionManager.getInstance().getStateStore().setActivity(this);
        SessionManager.getInstance().getStateStore().setNavigationCallback(navigationCallback);
        if (savedInstanceState != null) {
            SessionManager.getInstance().restoreState(savedInstanceState);
        }
        // Forcing busy and then leaving runs the settle path once: the state store is told the
        // activity is not mid-transition, and a parked link is resolved if the pending screen is
        // not on top.
        pendingPops = 0;
        busy = true;
        updateForeground(false, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppConfig.refreshTask != null) {
            AppConfig.refreshTask.run();
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SessionManager.getInstance().pauseRunningTime();

        if (orientationListener != null && orientationRequired) orientationListener.disable();
        CallbackRegistry registry = SessionManager.getInstance().getStateStore();
        registry.setActive(false);
        registry.setNavigationCallback(null);
        registry.setActivity(null);
    }

    public void onPressBack(View view) {
        goBack();
    }

    /**
     * Rotation is ignored while help is open, and the help screen opens at the section the current
     * screen last set.
     */
    public void onPressHelp(View v) {
        if (orientationListener != null) orientationListener.disable();
        SessionManager.getInstance().report(5, String.valueOf(helpSection));
        this.startActivity(new Intent(this, SKHelpActivity.class)
            .putExtra("com.example.rutando.JGHelpActivity.default", helpSection));
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionManager.getInstance().resumeRunningTime();

        if (orientationListener != null && orientationListening) orientationListener.enable();
        CallbackRegistry registry = SessionManager.getInstance().getStateStore();
        registry.setActivity(this);
        registry.setNavigationCallback(navigationCallback);
        registry.setActive(true);

        if (stateSaved) {
            restoreStack(navigationStack);
            stateSaved = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("navigationStack", navigationStack);
        outState.putInt("help", helpSection);
        outState.putInt("openPano", panoCount);
        outState.putBoolean("orientationRequired", orientationRequired);
        outState.putParcelable("pendingAction", pendingAction);
        outState.putBoolean("openedPending", openedPending);
        outState.putBoolean("forcePending", forcePending);
        SessionManager.getInstance().saveState(outState);
        releaseGuides();
        stateSaved = true;
    }

    @Override
    public void onTrimMemory(int level) {
        CacheManager.getInstance().trimMemory();
        super.onTrimMemory(level);
    }

    @Override
    public void goBack() {
        if (isBusy()) return;

        if (openedPending && resumePending) {
            openLink(pendingAction, null, forcePending);
            resumePending = false;
            pendingAction = null;
            return;
        }

        // Read from the top entry before it is removed, so popping a panorama lowers the count.
        if (currentEntry.getType() == 8) {
            panoCount--;
        }
        if (navigationStack.size() > 0) {
            // Counterpart of the createRepository call pushEntry makes for entries that hold a guide.
            navigationStack.remove(navigationStack.size() - 1);
            if (currentEntry.holdsGuide()) {
                GuideRepository.releaseGuide(currentEntry.guideId);
            }
        }
        // The transitions the popped entry's push started are expected again on the pop, so busy
        // is set before currentEntry moves down.
        if (navigationStack.size() > 0) {
            NavEntry prev = currentEntry;
            updateForeground(true, currentEntry.popCount);
            // The screen shown again brings back its own sound and location settings as the static
            // defaults.
            currentEntry = (NavEntry) navigationStack.get(navigationStack.size() - 1);
            NavEntry.audioEnabled = currentEntry.soundOn;
            NavEntry.defaultLocationMode = currentEntry.locationMode;
            notifyFragmentReplaced(prev, currentEntry);
        }
        // Rotation listening stays on only when home is the sole entry left.
        setOrientationListening(currentEntry.getType() == 1 && navigationStack.size() == 1 && !portraitIntro);
        SessionManager.getInstance().report(6);
        // A pending-root launch down to one entry marks an exit, which updateForeground carries
        // out once this back transition settles.
        if (openedPending && navigationStack.size() == 1) {
            exitPending = true;
        }

        // The platform pops the fragment back stack or, with nothing on it, finishes the activity.
        super.onBackPressed();
    }

    @Override
    public void setHelpSection(int section) {
        helpSection = section;
    }

    @Override
    public void releaseRepository(GuideRepository repository) {
        GuideRepository.releaseGuide(repository.getKey());
    }

    @Override
    public GuideRepository createRepository(int guideId, ServerManager server) {
        return GuideRepository.create(guideId, server);
    }

    @Override
    public void setLocationMode(int locationMode, boolean allEntries) {
        if (NavEntry.defaultLocationMode != locationMode) {
            NavEntry.defaultLocationMode = locationMode;
            if (allEntries) {
                for (NavEntry entry : (ArrayList<NavEntry>) navigationStack) {
                    entry.locationMode = locationMode;
                }

                AppConfig.getPrefs().edit().putInt("locationMode", locationMode).apply();
            } else if (currentEntry != null) {
                currentEntry.locationMode = locationMode;
            }
        }
    }

    @Override
    public void onTransitionEnd(boolean ended) {
        updateForeground(false, 1);
    }

    /**
     * Appends the entry and makes it current. Type 8 raises panoCount, and an entry that holds a
     * guide takes a repository reference, which goBack or releaseGuides gives back.
     */
    private void pushEntry(NavEntry entry) {
        if (entry.getType() == 8) {
            panoCount++;
        }
        currentEntry = entry;
        navigationStack.add(entry);
        if (currentEntry.holdsGuide()) {
            createRepository(currentEntry.guideId, currentEntry.getProject());
        }
    }

    /**
     * One navigation record: which screen type, which server, program, package and guide, plus
     * per-screen sound, location mode, parameters and saved fragment state. It also serves as the
     * LinkContext screens read.
     */
    public static class NavEntry implements Parcelable, LinkContext {
        public static final Creator<NavEntry> CREATOR = new Creator<NavEntry>() {
            @Override
            public NavEntry createFromParcel(Parcel in) {
                return new NavEntry(in);
            }

            @Override
            public NavEntry[] newArray(int size) {
                return new NavEntry[size];
            }
        };
        /**
         * New entries copy these two defaults, and goBack and onCreate reset them from the current
         * entry.
         */
        static boolean audioEnabled;
        static int defaultLocationMode;
        private String server;
        private int type;
        private int programId;
        private int packageId;
        private String label;
        private String title;
        private String category;
        private String tag;
        private String mapTarget;
        private String navPath;
        private String sourceCode;
        private JsonObject params;
        private int guideId;
        private boolean focused;
        private boolean soundOn;
        private int locationMode;
        private String provider;
        /**
         * The number of transition ends the push of this entry started; goBack passes it to
         * updateForeground. It is parcelled so a restored stack keeps it.
         */
        private int popCount;
        /**
         * Saved fragment state from saveCurrentState; created on first use by getOrCreateExtras.
         */
        private Bundle extras;
        private String bannerTitle;
        private String bannerTitle2;
        private String bannerSubtitle;

        /**
         * A null server means the current channel's server, and null title, label, tag and
         * category become empty strings; navPath and mapTarget stay as given, null included.
         */
        NavEntry(int type,
                 String server,
                 int programId,
                 int packageId,
                 int guideId,
                 String title,
                 String label,
                 String category,
                 String tag,
                 String navPath,
                 String mapTarget) {
            this.type = type;
            this.server = server == null ? getDefaultGuideServer() : server;
            this.programId = programId;
            this.packageId = packageId;
            this.guideId = guideId;
            this.title = title == null ? "" : title;
            this.label = label == null ? "" : label;
            this.tag = tag == null ? "" : tag;
            this.category = category == null ? "" : category;
            this.extras = null;
            this.focused = false;
            this.navPath = navPath;
            this.sourceCode = "";
            this.mapTarget = mapTarget;
            this.soundOn = NavEntry.audioEnabled;
            this.locationMode = NavEntry.defaultLocationMode;
            this.params = null;
            this.provider = null;
            popCount = 0;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; any change to one must be
         * made in both. Example: type 7 reads program, label, package, title, guide and the five
         * strings, type 5 stops after the guide id, and type 1 reads only the common tail.
         */
        NavEntry(Parcel in) {
            int len;

            server = in.readString();
            type = in.readInt();
            popCount = in.readInt();
            // Type 9 carries its tag and the ids of a pending guide. Other types add fields by threshold: above 1 program
            // and label, above 2 package and title, above 3 guide id, above 5 category, tag,
            // navPath, sourceCode and mapTarget.
            if (type == 9) {
                tag = (String) in.readValue(String.class.getClassLoader());
                programId = in.readInt();
                packageId = in.readInt();
                guideId = in.readInt();
            } else if (type > 1) {
                programId = in.readInt();
                label = (String) in.readValue(String.class.getClassLoader());
                if (type > 2) {
                    packageId = in.readInt();
                    title = in.readString();
                    if (type > 3) {
                        guideId = in.readInt();
                        if (type > 5) {
                            category = (String) in.readValue(String.class.getClassLoader());
                            tag = (String) in.readValue(String.class.getClassLoader());
                            navPath = (String) in.readValue(String.class.getClassLoader());
                            sourceCode = (String) in.readValue(String.class.getClassLoader());
                            mapTarget = (String) in.readValue(String.class.getClassLoader());
                        }
                    }
                }
            }
            // Fields after this point are written for every type.
            focused = in.readByte() != 0;
            soundOn = in.readByte() != 0;
            locationMode = in.readInt();
            provider = in.readString();
            // len counts strings, not pairs: two parameters are written as 4 strings and read back
            // into key and value pairs.
            len = in.readInt();
            if (len > 0) {
                String[] pairs = new String[len];
                in.readStringArray(pairs);
                this.params = JsonObject.fromPairs(pairs);
            }
            extras = (Bundle) in.readValue(Bundle.class.getClassLoader());
        }

        /**
         * Returns null for types 0–2, which openLink handles outside the stack, and for links
         * that yield no screen. A null request and unknown types give the home entry.
         */
        static NavEntry fromRequest(DeepLink request) {
            if (request == null) {
                return createHome(getDefaultGuideServer());
            }

            JsonObject json = request.getParams();
            int requestType = request.getType();
            switch (requestType) {
            case 0:
            case 1:
            case 2:
                return null;
            case 3:
                // A program link opens a program entry when the preference is set, otherwise the
                // home entry with the program id and provider applied.
                return Preferences.getInstance().getBoolean("hasProgramView", false) ?
                    createProgram(json.getString("server"), json.getInt("program"), null) :
                    createHome(json.getString("server")).setProgramId(json.getInt("program"))
                        .setProvider(json.getString("provider"));
            case 5:
                // Fills the parameters with the guide's default action, open type, card type and
                // category, so this request is judged by the guide's own data.
                fillActionParams(json);
                if (!ZalvoVexManager.isNullOrEmpty(json.getString("defaultAction"))) {
                    DeepLink action = new DeepLink(json.getString("defaultAction"));
                    // A valid default action is resolved again through this method; an invalid one
                    // gives no entry.
                    if (action.isValid(null)) {
                        return fromRequest(action);
                    } else {
                        return null;
                    }
                }
                // Open type 0 gives a guide screen; any other value breaks out to the card code
                // below, as type 6 does.
                if (json.getInt("openType", 0) == 0) {
                    return createGuide(json.getString("server"), json.getInt("program"),
                        json.getInt("package"), "", json.getInt("guide"), "")
                        .setProvider(json.getString("provider"));
                }
                break;
            case 6:
                break;
            case 16:
                // A guide list carries its filter as a parameter; an empty filter leaves the
                // parameter out.
                return createGuideList(json.getString("server"), json.getInt("program"),
                    json.getInt("package"), "", json.getInt("guide"), "")
                    .putParam("filter", json.getString("filter", "")).setProvider(json.getString("provider"));
            case 8:
                // The point of interest goes in as a parameter that the guide screen can read once
                // through getParam.
                return createGuide(json.getString("server"), json.getInt("program"),
                    json.getInt("package"), "", json.getInt("guide"), "")
                    .putParam("poi", json.getString("poi", "")).setProvider(json.getString("provider"));
            default:
                return createHome(getDefaultGuideServer());
            }
            // Card types -1 and 255 give no entry, matching openCard.
            int cardType = json.getInt("type", 0);
            if (cardType != -1 && cardType != 255) {
                return createCard(json.getString("server"), json.getInt("program"),
                    json.getInt("package"), "", json.getInt("guide"), "",
                    json.getString("card", ""), cardType, "", "")
                    .setProvider(json.getString("provider"));
            }
            return null;
        }

        static NavEntry createHome(String server) {
            return new NavEntry(1, server,
                0, 0, 0, null, null, null, null, null, null);
        }

        static NavEntry createProgram(String server, int programId, String label) {
            return new NavEntry(2, server,
                programId, 0, 0, label, null, null, null, null, null);
        }

        static NavEntry createGuide(String server, int programId, int packageId, String serverTitle, int guideId, String title) {
            return new NavEntry(5, server,
                programId, packageId, guideId, title, serverTitle, null, null, null, null);
        }

        static NavEntry createGuideList(String server, int programId, int packageId, String serverTitle, int guideId, String title) {
            return new NavEntry(6, server,
                programId, packageId, guideId, title, serverTitle, null, null, null, null);
        }

        /**
         * Card type 1 becomes a panorama (type 8), 2 becomes type 10, 3 becomes type 11 and any
         * other value type 7. Type 11 has no fragment tag, so openCard refuses card type 3 and
         * fromRequest's entry for it has no screen.
         */
        static NavEntry createCard(String server, int programId, int packageId, String serverTitle, int guideId,
                String title, String category, int cardType, String navPath, String mapTarget) {
            NavEntry entry;
            switch (cardType) {
                case 1:
                    return createPano(server, programId, packageId, serverTitle, guideId, title, category, navPath, mapTarget);
                case 2:
                    entry = new NavEntry(10, server, programId, packageId, guideId, title, serverTitle, category, null, navPath, mapTarget);
                    break;
                case 3:
                    entry = new NavEntry(11, server, programId, packageId, guideId, title, serverTitle, category, null, navPath, mapTarget);
                    break;
                default:
                    entry = new NavEntry(7, server, programId, packageId, guideId, title, serverTitle, category, null, navPath, mapTarget);
                    break;
            }
            return entry;
        }

        static NavEntry createPano(String server, int programId, int packageId, String serverTitle, int guideId,
                String title, String category, String navPath, String mapTarget) {
            return new NavEntry(8, server, programId, packageId, guideId, title, serverTitle, category, null, navPath, mapTarget);
        }

        /**
         * Plain and pending entries share type 9 and differ only in what they carry: a plain entry
         * has just its tag, while a pending one also has the ids of the guide being downloaded.
         */
        static NavEntry createPlain(String tag) {
            return new NavEntry(9, null, 0, 0, 0, null, null, null, tag, null, null);
        }

        static NavEntry createPending(String server, int programId, int packageId, int guideId, String pendingTag) {
            return new NavEntry(9, server, programId, packageId, guideId, null, null, null, pendingTag, null, null);
        }

        /**
         * Adds fields read from the guide to the link parameters; when the guide id is unknown the
         * parameters are left as they were. The guide is released once its values are copied.
         */
        static void fillActionParams(JsonObject json) {
            ServerManager project = SessionManager.getInstance().findChannel(json.getString("server"));
            ServerProgramSet programs = project.getProjectData();
            GuideItem guide = programs.getGuide(json.getInt("guide"));
            if (guide != null) {
                if (guide.hasDefaultAction()) {
                    json.put("defaultAction", guide.getDefaultAction());
                }
                json.put("openType", String.valueOf(guide.getOpenType()));
                json.put("type", String.valueOf(guide.getType()));
                json.put("card", guide.getCategory());

                guide.release();
            }
        }

        static String getDefaultGuideServer() {
            return SessionManager.getInstance().getCurrentChannel().getServerId();
        }

        public int getProgramId() {
            return programId;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public ProviderConfig getProvider() {
            return ProviderConfig.create(provider);
        }

        public Bundle getExtras() {
            return extras;
        }

        int getType() {
            return type;
        }

        /**
         * A server that no channel matches falls back to the current channel, so callers get a
         * channel even for a stale server id.
         */
        public ServerManager getProject() {
            ServerManager project = SessionManager.getInstance().findChannel(server);
            return project != null ? project : SessionManager.getInstance().getCurrentChannel();
        }

        public String getServer() {
            return server;
        }

        /**
         * True when either a map target or a navigation path is set and not empty.
         */
        public boolean hasMapLink() {
            return !ZalvoVexManager.isNullOrEmpty(mapTarget) || !ZalvoVexManager.isNullOrEmpty(navPath);
        }

        public boolean isSoundOn() {
            return soundOn;
        }

        boolean isGuideKind() {
            // Types 7, 8, 10 and 11: the card-like screens, which collectStackPair removes, rather
            // than hides, when something is pushed over them.
            return type >= 7 && type != 9;
        }

        boolean isPendingKind() {
            return type == 9;
        }

        public boolean isProcessed() {
            // An entry with no parameters counts as processed, so only entries with parameters
            // wait to be marked.
            return params == null || params.has("processed");
        }

        public void markProcessed() {
            if (!isProcessed()) {
                params.put("processed", "1");
            }
        }

        /**
         * An empty parameter map is dropped so that writeToParcel writes a count of 0.
         */
        NavEntry removeParam(String key) {
            if (params != null) {
                params.remove(key);
                if (params.size() == 0) {
                    params = null;
                }
            }
            return this;
        }

        void setFocused(boolean focused) {
            this.focused = focused;
        }

        boolean isFocused() {
            return focused;
        }

        public void setMapTarget(String mapTarget) {
            this.mapTarget = mapTarget;
        }

        public void setNavPath(String path) {
            this.navPath = path;
        }

        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        /**
         * A null or empty value removes the key instead of storing it; either way the entry is
         * returned for chaining.
         */
        NavEntry putParam(String key, String value) {
            if (!ZalvoVexManager.isNullOrEmpty(value)) {
                if (params == null) {
                    params = new JsonObject();
                }
                params.put(key, value);
                return this;
            }
            return removeParam(key);
        }

        NavEntry setProgramId(int programId) {
            this.programId = programId;
            return this;
        }

        NavEntry setProvider(String providerId) {
            this.provider = providerId;
            return this;
        }

        /**
         * Entries of these types hold a guide reference. pushEntry calls createRepository for
         * them; goBack and releaseGuides release them.
         */
        boolean holdsGuide() {
            return type == 5 || type == 6 || type == 10 || type == 7 || type == 8;
        }

        /**
         * A consuming read: the key is removed as it is returned. After putParam("poi", "x"), the
         * first getParam("poi", "") gives "x" and the second gives "".
         */
        public String getParam(String key, String def) {
            if (params == null) return def;

            String value = params.remove(key);
            if (params.size() == 0) {
                params = null;
            }
            return value != null ? value : def;
        }

        /**
         * Created lazily, so an entry never saved keeps null extras, and getExtras can return
         * null.
         */
        Bundle getOrCreateExtras() {
            if (extras == null) {
                extras = new Bundle();
            }
            return extras;
        }

        public String getCategory() {
            return category;
        }

        public DbHandle getDatabase() { return getProject().getDatabase(); }

        public String getMapTarget() {
            return mapTarget;
        }

        public String getNavPath() {
            return navPath;
        }

        public String getSourceCode() {
            return sourceCode;
        }

        /**
         * Banner texts are filled in by the screen the first time it shows them.
         */
        public boolean hasBannerTexts() {
            return bannerTitle != null;
        }

        public String getBannerTitle() {
            return bannerTitle;
        }

        public void setBannerTitle(String bannerTitle) {
            this.bannerTitle = bannerTitle;
        }

        public String getBannerTitle2() {
            return bannerTitle2;
        }

        public void setBannerTitle2(String bannerTitle2) {
            this.bannerTitle2 = bannerTitle2;
        }

        public String getBannerSubtitle() {
            return bannerSubtitle;
        }

        public void setBannerSubtitle(String bannerSubtitle) {
            this.bannerSubtitle = bannerSubtitle;
        }

        /**
         * Types with no screen of their own, such as 2 and 11, give null; openLink, openCard and
         * onCreate treat that as nothing to push.
         */
        String getFragmentTag() {
            switch (type) {
                case 1:
                    return "ProjectFragment";
                case 5:
                    return "GuideFragment";
                case 6:
                    return "GuideListFragment";
                case 10:
                    return "Card2Fragment";
                case 7:
                    return "CardFragment";
                case 8:
                    return "PanoFragment";
                case 9:
                    return tag;
                default:
                    return null;
            }
        }

        public GuideItem getGuide() {
            // Looked up each time by guide id and server rather than kept on the entry.
            return SessionManager.getInstance()
                .getItem(guideId, server);
        }

        public int getGuideId() {
            return guideId;
        }

        public String getTag() {
            return tag;
        }

        public int getLocationMode() { return locationMode; }

        public int getPackageId() {
            return packageId;
        }

        /**
         * Program ids -2 and -3 name the default and all-guides groups, which are initialised
         * before use; any other negative id gives null, and a non-negative id is looked up
         * directly.
         */
        public GuideGroup getGroup() {
            GuideGroup group = null;

            ServerManager channel = getProject();
            if (channel == null) return null;

            ServerProgramSet project = channel.getProjectData();

            if (programId < 0) {
                if (programId == -2) {
                    group = project.getDefaultGroup();
                } else if (programId == -3) {
                    group = project.getAllGroup();
                }
                if (group != null) group.init();
            } else {
                group = project.getGroup(programId);
            }
            return group;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(server);
            dest.writeInt(type);
            dest.writeInt(popCount);
            if (type == 9) {
                dest.writeValue(tag);
                dest.writeInt(programId);
                dest.writeInt(packageId);
                dest.writeInt(guideId);
            } else if (type > 1) {
                dest.writeInt(programId);
                dest.writeValue(label);
                if (type > 2) {
                    dest.writeInt(packageId);
                    dest.writeString(title);
                    if (type > 3) {
                        dest.writeInt(guideId);
                        if (type > 5) {
                            dest.writeValue(category);
                            dest.writeValue(tag);
                            dest.writeValue(navPath);
                            dest.writeValue(sourceCode);
                            dest.writeValue(mapTarget);
                        }
                    }
                }
            }
            dest.writeByte((byte) (focused ? 1 : 0));
            dest.writeByte((byte) (soundOn ? 1 : 0));
            dest.writeInt(locationMode);
            dest.writeString(provider);
            if (params != null && params.size() > 0) {
                dest.writeInt(params.size() * 2);
                dest.writeStringArray(params.toPairs());
            } else {
                dest.writeInt(0);
            }
            dest.writeValue(extras);
        }
    }
}
