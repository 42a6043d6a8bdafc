/*
 * Base for the screens the main activity shows. onAttach keeps the activity as host when it
 * implements PlayerBridge and onDetach clears it, and every host call checks for null, so a
 * detached screen sends nothing. getNavEntry asks the host once for the entry tagged with
 * getScreenName and caches it; navigateTo and showPoi pass that entry, or a given one, as context.
 * Subclasses override the no-op hooks for saved state, visibility and audio.
 */
package app.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import app.intro.MainActivity;
import app.intro.PlayerBridge;
import deeplink.DeepLink;

/**
 * Base of the screens shown by the main activity. Each screen finds its navigation entry by its
 * screen name, which is the fragment tag of that entry, and reaches the activity through host.
 */
public abstract class BaseFragment extends Fragment {
    protected PlayerBridge host;
    /**
     * Cached after the first lookup that finds an entry, and kept even after onDetach.
     */
    private MainActivity.NavEntry navEntry;

    /**
     * The fragment tag of the screen's navigation entry.
     */
    protected abstract String getScreenName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerBridge) {
            host = (PlayerBridge) context;
        }
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    /**
     * The topmost entry with this screen's tag, taken once: the entry is on the stack before its
     * fragment is added.
     */
    public MainActivity.NavEntry getNavEntry() {
        if (navEntry == null && host != null) {
            navEntry = host.findNavEntry(getScreenName());
        }
        return navEntry;
    }

    /**
     * State can be saved once the view exists.
     */
    public boolean isReady() {
        return getView() != null;
    }

    /**
     * The result handed to the screen below when this one is closed, or null.
     */
    public Bundle getSavedState() {
        return null;
    }

    /**
     * Receives the saved state of the screen with the given tag that was closed over this one.
     */
    public void onReplaced(Bundle state, String tag) {
    }

    public boolean isRootScreen() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    /**
     * Each transition that runs on this screen ends with a leave call to the host, which counts
     * them to know when the transaction is over.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // nextAnim 0 means no animation resource, so no animator is made and no onTransitionEnd
        // call follows.
        if (nextAnim == 0) return null;

        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end is reported only while the screen is still attached.
                if (host != null) {
                    host.onTransitionEnd(true);
                }
            }
        });
        return animator;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The flag is inverted: hidden true becomes onVisibilityChanged(false).
        onVisibilityChanged(!hidden);
    }

    protected void onVisibilityChanged(boolean isVisible) {
    }

    protected void startAudio() {
    }

    protected void stopAudio() {
    }

    protected void releaseAudio() {
    }

    /**
     * Selects the help section shown for this screen.
     */
    protected void setHelpSection(int section) {
        if (host != null) {
            host.setHelpSection(section);
        }
    }

    /**
     * Opens a link with this screen's entry as the context for the ids it omits.
     */
    protected boolean navigateTo(DeepLink link, boolean single) {
        // The result is false when detached. The entry passed may be null when the host found no
        // entry for the screen's tag.
        return host != null && host.openLink(link, getNavEntry(), single);
    }

    /**
     * Opens the card of a category over this screen, in the guide of the given entry.
     */
    protected boolean showPoi(String category, int cardType, MainActivity.NavEntry entry, String navPath,
            String mapTarget, boolean single) {
        // The result is false when detached or when entry is null. The guide, package, program,
        // server and title all come from entry.
        return host != null && entry != null && host.openCard(category, cardType, entry.getGuideId(),
            entry.getPackageId(), entry.getProgramId(), entry.getServer(), entry.getTitle(), navPath, mapTarget);
    }
}
