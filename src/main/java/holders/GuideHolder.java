/*
 * Binds one guide to its tile and turns its state into the shown texts, buttons and progress.
 * setGuide moves the download listener from the previous guide to the new one and calls refresh,
 * which also reruns on every state event; progress events only move the bar. refresh stores the
 * action that the main button reports, so a click sends whatever the last refresh chose. Clicks
 * are ignored until both a guide and a listener are set.
 */
package holders;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ServerManager;
import app.guides.GuideItem;
import app.net.DetailInfo;
import app.zalvovex.ViewUtils;
import com.meldetec.rutando.visitaTarazona.R;
import download.DownloadListener;
import download.DownloadListenerAdapter;
import guideview.GuideHolderListener;

/**
 * Tile of one guide: title, download state and progress, and the buttons its state allows.
 * Guide states: 3 not downloaded, 4 installed, 5 update available, 6 and 7 downloading; other
 * states are not available yet.
 */
public class GuideHolder extends RecyclerView.ViewHolder {
    private final ServerManager server;
    private final TextView titleView;
    private final TextView statusView;
    private final ProgressBar progressBar;
    private final Button actionButton;
    private final Button infoButton;
    private final Button deleteButton;
    private GuideItem guide;
    private GuideHolderListener listener;
    /**
     * Action number the main button reports, set by refresh from the guide state: for example
     * state 5 gives 2 and state 7 gives 11.
     */
    private int action;

    /**
     * Attached only to the guide currently shown, so events of a guide the tile no longer shows do
     * not reach it.
     */
    private final DownloadListener downloadListener = new DownloadListenerAdapter() {
        @Override
        public void onProgress(GuideItem item, DetailInfo info, int progress, int size) {
            showProgress(progress, size);
        }

        @Override
        public void onStateChanged(GuideItem item, int status, int error) {
            refresh();
        }
    };

    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tile recycled with no guide, or not yet given a listener, ignores taps.
            if (listener == null || guide == null) return;

            if (view == actionButton) {
                listener.onStateChanged(GuideHolder.this, action);
            } else if (view == infoButton) {
                listener.onStateChanged(GuideHolder.this, 3);
            } else if (view == deleteButton) {
                listener.onStateChanged(GuideHolder.this, 10);
            } else {
                listener.onGuideClick(GuideHolder.this);
            }
        }
    };

    public GuideHolder(View itemView, ServerManager server) {
        super(itemView);
        this.server = server;
        titleView = (TextView) itemView.findViewById(R.id.guideTitle);
        statusView = (TextView) itemView.findViewById(R.id.guideStatus);
        progressBar = (ProgressBar) itemView.findViewById(R.id.guideProgress);
        actionButton = (Button) itemView.findViewById(R.id.btnGuideAction);
        infoButton = (Button) itemView.findViewById(R.id.btnGuideInfo);
        deleteButton = (Button) itemView.findViewById(R.id.btnGuideDelete);
        // One listener serves the tile and its three buttons, and onClick tells them apart by view
        // identity, so only the tile itself reaches the last branch.
        itemView.setOnClickListener(buttonListener);
        actionButton.setOnClickListener(buttonListener);
        infoButton.setOnClickListener(buttonListener);
        deleteButton.setOnClickListener(buttonListener);
        itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (listener != null) {
                    listener.onGuideSelected(GuideHolder.this, hasFocus);
                }
            }
        });
    }

    public GuideItem getGuide() {
        return guide;
    }

    /**
     * Listens to the guide's download while it is shown; null detaches the previous guide.
     */
    public void setGuide(GuideItem guide) {
        // Detaching first keeps the old guide from calling refresh on this tile after it has been
        // rebound.
        if (this.guide != null) {
            this.guide.setListener(null);
        }
        this.guide = guide;
        // A null guide leaves the views as they were; clicks are then dropped by the guard in
        // onClick.
        if (guide != null) {
            guide.setListener(downloadListener);
            refresh();
        }
    }

    public void setListener(GuideHolderListener listener) {
        this.listener = listener;
    }

    public void setFocused(boolean focused, boolean animate) {
        itemView.setActivated(focused);
    }

    /**
     * Needs a non-null guide. It is only reached from setGuide with one, or from that guide's own
     * listener.
     */
    private void refresh() {
        int state = guide.getState();
        // The bar shows in states 6 and 7, and the delete button in states 4 and 5, the installed
        // guide with or without an update.
        boolean downloading = state == 6 || state == 7;
        boolean installed = state == 4 || state == 5;
        int actionText;
        int statusText;
        switch (state) {
            case 3:
                action = 2;
                actionText = R.string.guide_download;
                statusText = R.string.guide_status_available;
                break;
            case 4:
                action = 3;
                actionText = R.string.guide_open;
                statusText = R.string.guide_status_installed;
                break;
            case 5:
                action = 2;
                actionText = R.string.guide_update;
                statusText = R.string.guide_status_update;
                break;
            case 6:
            case 7:
                action = 11;
                actionText = R.string.guide_cancel;
                statusText = R.string.guide_status_downloading;
                break;
            // Any state outside 3 to 7 is shown as pending, and its action 0 tells the listener
            // the guide is not available yet.
            default:
                action = 0;
                actionText = R.string.guide_pending;
                statusText = R.string.guide_status_pending;
                break;
        }
        ViewUtils.setText(titleView, guide.toString());
        statusView.setText(statusText);
        actionButton.setText(actionText);
        ViewUtils.setVisibility(infoButton, guide.hasInfoLink() ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibility(deleteButton, installed ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibility(progressBar, downloading ? View.VISIBLE : View.GONE);
        DetailInfo info = guide.getDetail();
        // The stored progress is reapplied so a rebound tile shows how far the download is before
        // the next progress event arrives.
        if (downloading && info != null) {
            showProgress(info.getProgress(), info.getSize());
        }
    }

    private void showProgress(int progress, int size) {
        // Max is at least 1, so an unknown size of 0 still gives a usable bar; with size 0 and
        // progress 0 the bar shows empty.
        progressBar.setMax(Math.max(size, 1));
        progressBar.setProgress(progress);
    }
}
