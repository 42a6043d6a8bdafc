/*
 * Shows one pending guide download or update through a GuideHolder and lets the user cancel it.
 * bindGuide takes the project and guide from the navigation entry, binds them to the holder,
 * attaches the listener and calls SessionManager.tryUse when the guide's state is below 4. When
 * the holder reports state 11 for a guide not yet cancelled, a confirmation dialog appears;
 * confirming cancels through SessionManager, reports the id and navigates back. onDestroyView
 * unbinds the holder and releases the guide.
 */
package app.guide.pending;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragment.BaseFragment;

import guideview.GuideHolderListener;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.HashSet;

import app.intro.MainActivity;

import holders.GuideHolder;

import app.guides.GuideItem;

import app.download.ServerManager;
import app.download.SessionManager;

import app.zalvovex.ZalvoVexManager;

public class GuidePendingFragment extends BaseFragment {

    private Bundle savedState;
    private GuideItem guide;
    private ServerManager server;
    /**
     * Ids whose cancel was confirmed, so repeated state 11 reports do not ask again.
     */
    private HashSet cancelledIds;
    private GuideHolder guideHolder;
    private GuideHolderListener listener = new GuideHolderListener() {

        @Override
        public void onGuideClick(GuideHolder guideHolder) {
        }

        @Override
        public void onGuideSelected(GuideHolder guideHolder, boolean selected) {
        }

        @Override
        public void onStateChanged(GuideHolder guideHolder, int state) {
            if (state == 11 && !cancelledIds.contains(guide.getId())) {
                // The dialog key depends on whether the guide is an update, and the guide's string
                // form is passed for the $[guide] placeholder.
                ZalvoVexManager.getInstance().showConfirmDialogReplaced(guide.isUpdate() ? "alert_upd_cancel" : "alert_down_cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Recorded before cancelling, so any later state 11 report for this guide
                        // skips the dialog.
                        cancelledIds.add(guide.getId());
                        SessionManager.getInstance().cancelIfAllowed(guide, server);
                        SessionManager.getInstance().report(70, String.valueOf(guide.getId()));
                        if (host != null) {
                            host.goBack();
                        }
                    }
                }, null, getActivity(), "$[guide]", guide.toString());
            }
        }
    };

    public static GuidePendingFragment newInstance() {
        return new GuidePendingFragment();
    }

    @Override
    public Bundle getSavedState() { return savedState; }

    @Override
    protected String getScreenName() { return "GuidePendingFragment"; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_jgview_02_guide_pending, container, false);
        // Bind the interface
        return bindGuide(v, getNavEntry());
    }

    /**
    * La vista va a esconderse o autodestruirse
    */
    @Override
    public void onDestroyView() {
        if (guideHolder != null) {
            // The holder lets go of the guide before it is released; the guide is released only
            // when a holder was built for it.
            guideHolder.setGuide(null);
            if (guide != null) {
                guide.release();
            }
        }
        super.onDestroyView();
    }

    /**
     * savedState is always cleared. The rest is bound only when both the nav entry and the guide
     * view exist; otherwise server, cancelledIds and guide stay unset and the listener is never
     * attached.
     */
    private View bindGuide(View v, MainActivity.NavEntry navInfo) {
        // Reinicialización de fragmento (viejo bundle)
        savedState = null;
        // Componer vista
        View guideView = v.findViewById(R.id.guideItemView);
        if (navInfo != null && guideView != null) {
            server = navInfo.getProject();
            cancelledIds = new HashSet();
            guide = navInfo.getGuide();
            guideHolder = new GuideHolder(guideView, server);
            guideHolder.setGuide(guide);
            guideHolder.setListener(listener);
            if (guide != null && guide.getState() < 4) {
                SessionManager.getInstance().tryUse(guide, server, navInfo.getProvider());
            }
        }
        return v;
    }

}
