/*
 * Runs an intro screen that shows a swipeable gallery of news items with titles, captions and
 * tappable links, optional intro audio, and an enter action that opens a guide or program in the
 * main activity. Server events arrive through serverListener: a change of level fades status
 * frames in or out, and level 3 calls loadProgram, which picks the guide or program, wires the
 * download listeners and sets enterItem. Download state and stage callbacks drive the progress
 * frame, status text, cancel button and controls bar. Showing the controls also releases a deep
 * link held from launch. Lifecycle methods stop and restart the audio, slideshow, orientation
 * sensor and listeners that these callbacks share.
 */
package app.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_Intro.BackgroundLinkView;
import com.meldetec.rutando.visitaTarazona.MainApp;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKHelpActivity;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;

import java.util.ArrayList;
import java.util.Set;

import app.gallery.GalleryAdapter;
import app.gallery.LinkClickListener;
import app.template.ProviderConfig;
import app.program.ServerProgramSet;
import app.license.DatedToken;
import app.content.ContentItem;
import content.ContentListener;
import deeplink.DeepLink;
import deeplink.LayoutDeepLink;
import deeplink.LinkContext;
import app.core.AutoRotation;
import app.core.CacheManager;
import download.DownloadListener;
import download.DownloadListenerAdapter;
import app.guides.GuideItem;
import language.LanguageConfig;
import app.group.GuideGroup;
import catalog.GuidePackage;
import app.download.SessionListener;
import app.download.SessionListenerAdapter;
import app.download.ServerManager;
import app.download.SessionManager;
import settings.LanguageActivity;
import gallery.GalleryListener;
import app.net.DetailInfo;
import app.zalvovex.ZalvoVexManager;
import app.zalvovex.JsonObject;
import app.zalvovex.ViewUtils;

public abstract class IntroActivity extends BaseActivity {
    /**
     * Midpoint of a swipe as a fraction of a page. The fade value drops to 0 here, and from here
     * on the labels switch to the item being swiped in.
     */
    private static final float SCREEN_SLOP = 0.5F;
    /**
     * Guides of a multi-program's first package whose state is 3 or 5, collected in
     * startProgramDownloads and downloaded together.
     */
    private ArrayList<GuideItem> downloads;
    private View statusFrame;
    private boolean controlsEnabled;
    /**
     * Deep link from the launching view intent. It stays here until handlePendingLink sees the
     * controls enabled, and is then cleared whether or not it was opened.
     */
    private DeepLink pendingItem;
    private GuideItem activeDownload;
    private GuideGroup activeProgram;
    protected TextView statusText;
    protected ProgressBar progressBar;
    private Boolean audioEnabled;
    private Boolean audioPlaying;
    protected Boolean guideEnabled;
    protected Boolean programMode;
    /**
     * Link opened by onPressEnter and by auto-enter on rotation. loadProgram sets it, attachServer
     * clears it, and it stays null when neither a guide nor program mode applies.
     */
    private DeepLink enterItem;
    private boolean resumed;
    protected boolean horizontalSwipe;
    protected boolean scaleTransition;
    protected boolean reverseSwipe;
    private ServerManager server;
    private boolean singleLanguage;
    private LanguageConfig languageConfig;
    /**
     * Link most recently sent to openItem from the background link view. It is dropped at once if
     * the controls were disabled, and otherwise is invalidated and dropped on the next onResume.
     */
    private LayoutDeepLink pendingAction;
    protected View primaryLabelView;
    protected TextView secondaryLabelView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected View overlayView;
    protected View iconView;
    /**
     * Last status seen by downloadListener.onStateChanged, used to ignore repeats. loadProgram
     * resets it to -1 so the replayed current state is always handled.
     */
    private int downloadState;
    protected Drawable defaultIcon;
    /**
     * Set when a download stage reports -1. startDownloadFlow then waits 2000 ms before showing
     * the progress again.
     */
    private boolean deferUpdate;
    private BackgroundLinkView linkView;
    /**
     * Parallax travel distance, 1.25 screen widths in pixels, computed in initViews. For example,
     * a 1080 px wide screen gives 1350.
     */
    private float swipeDistance;
    /**
     * True when the guide being fetched is an update rather than a first download. It picks the
     * status strings and decides whether the cancel button can appear.
     */
    private boolean hasUpdate;
    private boolean downloadInProgress;
    private String progressFormat;
    /**
     * Allows rotation to trigger enter. It is set only after the device has left the enter
     * orientation, and cleared in onCreate and each time openItem runs.
     */
    private boolean canAutoEnter;
    protected ImageButton prevButton;
    protected ImageButton nextButton;
    protected ImageButton audioButton;
    protected View controlsBar;
    protected TextView captionView;
    protected Button cancelButton;
    /**
     * Forces the next gallery state of 1 or 2 to build a fresh adapter. It is set on attach, on
     * creation and by state 3.
     */
    private boolean needsRefresh;
    private boolean updateCancelled;
    /**
     * Set when openItem leaves for the main activity. onResume then retries a pending server
     * update once and clears the flag; the flag survives recreation through the saved state.
     */
    private boolean restoreUpdate;
    private boolean autoUpdate;
    private MediaPlayer introPlayer;
    /**
     * Intro audio position in milliseconds, so playback resumes where it stopped. It is -1 when
     * restored from a state without the key, which keeps audio off.
     */
    private int introPosition;
    /**
     * The value -100 is a sentinel that no server level equals, so the first onLevel after attach
     * or create is always handled.
     */
    private int serverState;
    private boolean multiProgram;
    private DecelerateInterpolator decelerator = new DecelerateInterpolator();
    /**
     * Auto-enters when the device is turned to the enter orientation. It stays null when the
     * sensor cannot detect orientation.
     */
    private OrientationEventListener orientationListener = null;

    private int programId = 0;
    private int packageId = 0;
    /**
     * Context that filterLinkItem validates links against. It supplies the package and program ids
     * from the fields above, the active guide's id (0 without one), the attached server's id, and
     * no provider.
     */
    private LinkContext linkContext = new LinkContext() {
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
            return null;
        }

        @Override
        public int getGuideId() {
            return activeDownload != null ? activeDownload.getId() : 0;
        }

        @Override
        public String getServer() {
            ServerManager server = IntroActivity.this.getServer();
            return server != null ? server.getServerId() : null;
        }
    };

    /**
     * Receives events from the attached server, registered through SessionManager in onCreate and
     * attachServer and removed in onDestroy.
     */
    private SessionListener serverListener = new SessionListenerAdapter() {

        @Override
        public void onMessage(ServerManager source, String message) {
            // The recreate is posted rather than called, so it runs after this callback returns.
            new Handler().postDelayed(IntroActivity.this::recreate, 1);
        }

        @Override
        public void onLevel(ServerManager source, int level) {
            updateServerState(level);
        }

        @Override
        public void onSetChanged(ServerManager source, int state, Set changes) {
            // A null change set counts as "everything changed". Otherwise only a set containing 0
            // refreshes the gallery.
            if ((changes == null) || changes.contains(0)) {
                updateGalleryAdapter(source, state);
            }
        }

        @Override
        public void onDataProgress(ServerManager source, float progress) {
            updateProgress(progress);
        }

        @Override
        public void onStarted(ServerManager newServer) {
            // Only a server with a higher priority than the attached one, or any server while
            // none is attached, replaces it; the swap runs later through the handler.
            if ((server == null) || (server.getPriority() < newServer.getPriority())) {
                postServerUpdate(newServer);
                // The activation message appears right away while the swap itself waits for the
                // handler. A lower-priority server gets neither.
                ZalvoVexManager.getInstance().showMessageDialog(newServer.getActivateMessage(), null, IntroActivity.this);
            }
        }

        @Override
        public void onStatus(ServerManager source, int status, JsonObject response) {
            // Results that arrive while paused are dropped. No toast is shown for them later.
            if (resumed) {
                switch (status) {
                    case 0:
                        // The "$[message]" placeholder is replaced by the response's "message"
                        // field, or by the default package text when that field is absent. Case 4
                        // does the same with its own key.
                        ZalvoVexManager.getInstance().showToastReplaced("package_redeemed_server", getApplicationContext(), 1, "$[message]",
                                response.getString("message", ZalvoVexManager.getInstance().getText("package_default_message")));
                        break;

                    case 1:
                        ZalvoVexManager.getInstance().showToast("package_invalid_server", getApplicationContext(), 1);
                        break;

                    case 2:
                        ZalvoVexManager.getInstance().showToast("package_utilized_code_server", getApplicationContext(), 1);
                        break;

                    case 3:
                        ZalvoVexManager.getInstance().showToast("package_unredeemizable_code_server", getApplicationContext(), 1);
                        break;

                    case 4:
                        ZalvoVexManager.getInstance().showToastReplaced("package_unnecessary_redeemed_server", getApplicationContext(), 1, "$[message]",
                                response.getString("message", ZalvoVexManager.getInstance().getText("package_default_message")));
                        break;

                    case 5:
                        ZalvoVexManager.getInstance().showToast("package_network_error_server", getApplicationContext(), 1);
                        break;
                }
            }
        }

        @Override
        public void onPaused(ServerManager source) {
            // Only a pause of the server this screen is attached to matters. The screen then
            // attaches to whatever the session now reports as the current channel.
            if (server == source) {
                postServerUpdate(SessionManager.getInstance().getCurrentChannel());
            }
        }
    };

    /**
     * Items the gallery callbacks last applied: primary drives the caption, icon and main label;
     * secondary is the item on screen (title and link); next is the neighbour in the swipe
     * direction (subtitle).
     */
    private ContentItem primaryItem = null;
    private ContentItem secondaryItem = null;
    private ContentItem nextItem = null;

    /**
     * Attached to the on-screen item only, so its link view updates whenever that item's content
     * changes.
     */
    private ContentListener imageListener = new ContentListener() {
        @Override
        public void onContentChanged(ContentItem item) {
            updateLinkView(item.getLink(), item.getLinkImage(), item.getLinkPressedImage());
        }
    };

    /**
     * Turns each gallery scroll report into label, overlay and parallax changes. scroll is the
     * signed fraction of a page moved, and previous, current and next are the items around it.
     */
    private GalleryListener galleryListener = new GalleryListener() {

        @Override
        public void onScroll(float scroll, Object previous, Object current, Object next) {
            // Fade value vis runs 1 → 0 → 1 across a swipe. For example, |scroll| 0.2 gives
            // (0.5−0.2)×2 = 0.6, 0.5 gives 0, and 0.8 gives (0.8−0.5)×2 = 0.6.
            float position = Math.abs(scroll);
            float vis;
            if (position < SCREEN_SLOP) {
                vis = (0.5F - position) * 2.0F;
            } else {
                vis = (position - 0.5F) * 2.0F;
            }

            updateControls(previous != null, next != null);
            applySecondary((ContentItem) current);
            // A positive or zero scroll moves toward next and a negative one toward previous, so
            // the subtitle always names the item coming in.
            applyNext((ContentItem) (!(scroll < 0.0F) ? next : previous));
            // Until the midpoint the labels describe the current item; past it they describe the
            // incoming one, at the same point where the label fades back in.
            applyPrimary(position <= SCREEN_SLOP ? secondaryItem : nextItem);

            if (primaryLabelView != null) {
                primaryLabelView.setAlpha(vis);
            }

            applyOffsetScale(vis);

            if (subtitleView != null) {
                // Near rest, within 0.01 of a page, the subtitle is hidden so it never sits over
                // the title.
                if (position < 0.01) {
                    subtitleView.setVisibility(View.INVISIBLE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    // The subtitle starts a full page away on the incoming side. For example,
                    // scroll 0.3 passes 0.7 and scroll −0.3 passes −0.7, both approaching 0 as the
                    // swipe completes.
                    applyParallax(subtitleView, scroll < 0.0F ? -scroll - 1 : 1 - scroll);
                }
            }

            if (titleView != null) {
                // The title moves against the swipe. For example, scroll 0.3 passes −0.3 to
                // applyParallax.
                applyParallax(titleView, -scroll);
            }
        }

        // Switches the on-screen item. The content listener is detached from the old item before
        // the swap and attached to the new one, so only one item drives the link view.
        private void applySecondary(ContentItem item) {
            if (secondaryItem != item) {
                applyImageListenerToItem(null);
                secondaryItem = item;
                if (secondaryItem != null) {
                    if (titleView != null) {
                        titleView.setText(secondaryItem.getTitle());
                    }
                    // The link is cleared until the new item reports its content through
                    // imageListener.
                    updateLinkView(null, null, null);
                    applyImageListenerToItem(imageListener);
                }
            }
        }

        private void applyNext(ContentItem item) {
            if (nextItem != item) {
                nextItem = item;
                if (subtitleView != null && nextItem != null) {
                    subtitleView.setText(nextItem.getTitle());
                }
            }
        }

        // Applies the caption, main label visibility and icon once per item change, not on every
        // scroll frame.
        private void applyPrimary(ContentItem item) {
            if (primaryItem != item) {
                primaryItem = item;
                String caption = (item != null) ? item.getCaption() : null;

                if (secondaryLabelView != null) {
                    secondaryLabelView.setText(caption);
                }

                if (overlayView != null) {
                    setLabelVisibility(overlayView, caption);
                }

                if (primaryLabelView != null) {
                    setLabelVisibility(primaryLabelView, (primaryItem != null) ? primaryItem.getTitle() : null);
                }

                if ((primaryItem != null) && (iconView != null)) {
                    Drawable icon = primaryItem.getIcon(getApplicationContext());
                    if (icon == null) {
                        icon = defaultIcon;
                    }

                    ViewUtils.setDrawable(iconView, icon);
                    // A found icon, or the default one, forces the overlay visible even when the
                    // caption left it hidden.
                    if (icon != null) {
                        ViewUtils.setVisibility(overlayView, View.VISIBLE);
                    }
                }
            }
        }

        // Empty and null titles both hide the label. INVISIBLE keeps its layout space.
        private void setLabelVisibility(View labelView, CharSequence title) {
            labelView.setVisibility((title != null && title.length() > 0) ? View.VISIBLE : View.INVISIBLE);
        }

        // In scale mode the overlay grows as 2 − vis, from 1× at rest to 2× at the midpoint.
        // Otherwise it slides by (1 − vis) of its width or height. For example, vis 0.6 moves it
        // 0.4 widths right, or left when reverseSwipe is set.
        private void applyOffsetScale(float vis) {
            if (overlayView != null) {
                if (scaleTransition) {
                    float scale = (1 - vis) + 1;
                    overlayView.setScaleX(scale);
                    overlayView.setScaleY(scale);
                } else {
                    boolean reverse = reverseSwipe;

                    if (horizontalSwipe) {
                        overlayView.setTranslationX((reverse ? -overlayView.getWidth() : overlayView.getWidth()) * (1 - vis));
                    } else {
                        overlayView.setTranslationY((reverse ? overlayView.getHeight() : -overlayView.getHeight()) * (1 - vis));
                    }
                }
            }
        }
    };

    /**
     * Dispatches taps on the background link by link type. Types 0 and 1 open the URI, 2 dials, 7
     * does nothing, 17 redeems a code, and any other type opens in the main activity.
     */
    private LinkClickListener linkListener = new LinkClickListener() {

        @Override
        public void onLinkClicked(LayoutDeepLink action) {
            switch (action.getType()) {
                case 0:
                case 1:
                    if (!openUri(action.getUri())) {
                        Log.d("VisitaTarazona", "Unable to open URL" + action.getLink());
                    }
                    break;

                case 2:
                    dialNumber(action.getHostPath());
                    break;

                case 7:
                    break;

                case 17:
                    handleCode(action.getHostPath());
                    break;

                default:
                    // The link is stored before openItem runs, because openItem clears it again
                    // when the controls are disabled.
                    pendingAction = action;
                    openItem(action);
                    break;
            }
        }
    };

    private Handler handler = new Handler();

    /**
     * Drives the single-guide download UI for the guide loadProgram picks. loadProgram also calls
     * it directly to replay the guide's current state.
     */
    DownloadListener downloadListener = new DownloadListenerAdapter() {

        @Override
        public void onProgress(GuideItem item, DetailInfo info, int progress, int size) {
            updateDownloadProgress(progress, size);
        }

        @Override
        public void onStateChanged(GuideItem item, int status, int error) {
            // Guards against repeated statuses, so a replayed or duplicate state does not re-run a
            // flow.
            if (downloadState == status) {
                return;
            }

            downloadState = status;
            // Controls are hidden for every new status. Only the branches below that finish or
            // skip a download show them again.
            setControlsVisibility(View.INVISIBLE);

            switch (status) {
                // Status 3 is treated as a first download: hasUpdate is cleared, then the progress
                // flow starts.
                case 3:
                    hasUpdate = false;
                    startDownloadFlow(item);
                    break;

                // Status 4 ends the flow. The downloading frame fades only if this screen started
                // it, then the gallery and link are refreshed.
                case 4:
                    if (downloadInProgress) {
                        downloadInProgress = false;
                        fadeOutView(findViewById(R.id.downloadingFrame), true, 400L);
                    }
                    refreshGallery();
                    setControlsVisibility(View.VISIBLE);
                    break;

                // Status 5 marks an update. It downloads straight away only when auto-download is
                // on and the user has not cancelled.
                case 5:
                    hasUpdate = true;
                    if (updateCancelled || !autoUpdate) {
                        setControlsVisibility(View.VISIBLE);
                    } else {
                        startDownloadFlow(item);
                    }
                    break;

                // For statuses 6 and 7, a manual-update guide is cancelled and the controls come
                // back. cancelDownload acts only while the cancel button is visible.
                case 6:
                case 7:
                    if (!autoUpdate && hasUpdate) {
                        cancelDownload();
                        setControlsVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        public void onStageChanged(GuideItem item, DetailInfo info, int state) {
            if (state != -1) {
                switch (state) {
                    case 1:
                    case 2:
                        // Only updates offer a cancel button. A first download cannot be cancelled
                        // from here.
                        ViewUtils.setVisibility(cancelButton, hasUpdate ? View.VISIBLE : View.GONE);
                        ViewUtils.setText(statusText, getResources().getString(R.string.download_status_preparing));
                        break;

                    case 3:
                        progressFormat = getResources().getString(hasUpdate ? R.string.download_status_updating : R.string.download_status_downloading);
                        updateDownloadStatus(item.getDetail());
                        ViewUtils.setVisibility(cancelButton, hasUpdate ? View.VISIBLE : View.GONE);
                        break;

                    case 5:
                        progressFormat = getResources().getString(hasUpdate ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
                        updateDownloadStatus(item.getDetail());
                        ViewUtils.setVisibility(cancelButton, hasUpdate ? View.VISIBLE : View.GONE);
                        break;

                    case 6:
                        ViewUtils.setVisibility(cancelButton, View.GONE);
                        // Passing 1 of 1 fills the bar and shows 100% before the finishing text
                        // replaces it.
                        updateDownloadProgress(1, 1);
                        ViewUtils.setText(statusText, getResources().getString(hasUpdate ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
                        break;
                }
            } else {
                ViewUtils.setVisibility(cancelButton, View.GONE);

                fadeOutView(findViewById(R.id.downloadingFrame), true, 400L);

                // the next download attempt is started with a delay
                deferUpdate = true;
            }
        }
    };

    /**
     * Synchronized with attachServer, so loadProgram reads a server that is not being swapped at
     * that moment.
     */
    private synchronized ServerManager getServer() {
        return server;
    }

    /**
     * Maps a server level to the status frame shown. Levels -1, 0, 1 and 4 are recorded but leave
     * the current frame alone, and level 3 fades out any frame and loads the program.
     */
    private void updateServerState(int level) {
        if (serverState == level) {
            return;
        }
        // Controls are hidden for every level change. loadProgram, the download callbacks and the
        // language reset show them again.
        setControlsVisibility(View.INVISIBLE);
        // The level is stored before the switch, so a level that returns early still counts as
        // seen.
        serverState = level;
        View frame;
        switch (level) {
            case -2:
                frame = findViewById(R.id.serverUnavailableFrame);
                break;
            case -1:
            case 0:
            case 1:
            case 4:
                return;
            case 2:
                frame = findViewById(R.id.downloadingFrame);
                break;
            default:
                // Any unlisted level, including 3, fades the current frame out because the target
                // frame is null.
                frame = null;
                break;
        }
        if (statusFrame != frame) {
            fadeOutView(statusFrame, true, 400L);
            fadeInView(frame, true, 400L);
            statusFrame = frame;
        }
        if (level == 3) {
            loadProgram();
        }
    }

    /**
     * Notifies the current adapter so items redraw with new download state, and rechecks the
     * background link. Link validity can depend on the active guide through linkContext.
     */
    private void refreshGallery() {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            refreshBackgroundLink();
        }
    }

    /**
     * Does nothing until a server is attached. The controls stay hidden until the server, reset
     * asynchronously, reports its levels again.
     */
    protected void changeLanguage(String language) {
        if (server == null) {
            return;
        }
        ViewUtils.setVisibility(controlsBar, View.INVISIBLE);
        ZalvoVexManager.getInstance().setLanguage(language);
        applyLanguage(server.getProjectData().getLanguageConfig(ZalvoVexManager.getInstance().getLanguage()));
        server.resetStateAsync();
    }

    /**
     * Each call also retries the launch deep link. That link can open only while the controls are
     * visible.
     */
    protected void setControlsVisibility(int visibility) {
        ViewUtils.setVisibility(controlsBar, visibility);
        controlsEnabled = visibility == View.VISIBLE;

        handlePendingLink();
    }

    /**
     * Runs on the handler via postServerUpdate. It swaps the attached server, re-registers the
     * listener for it and rebuilds the gallery from its news cache before starting it.
     */
    private synchronized void attachServer(ServerManager server) {
        SessionManager session = SessionManager.getInstance();

        // The listener is removed before the swap so the old server's events stop reaching this
        // screen, even when the new server is null.
        session.removeListener(serverListener);
        this.server = server;
        if (server != null) {
            enterItem = null;
            multiProgram = server.isMultiProgram();
            session.setCurrent(server);
            // Resets the level sentinel so the new server's first level always redraws the frames.
            serverState = -100;
            session.addListener(serverListener, server);
            needsRefresh = true;
            autoUpdate = this.server.isAutoDownload();
            updateGalleryAdapter(this.server, this.server.getNewsCache().getMode());
            server.start();
        }
    }

    /**
     * Also publishes the language code globally through AppConfig.serverIndex.
     */
    private void applyLanguage(LanguageConfig config) {
        languageConfig = config;
        AppConfig.serverIndex = config.getCode();
    }

    /**
     * Passing null detaches the listener, which is how applySecondary unhooks the item it leaves.
     */
    private void applyImageListenerToItem(ContentListener imageListener) {
        if (secondaryItem != null) {
            secondaryItem.setListener(imageListener);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. Any failure to start it is
     * logged and swallowed.
     */
    public void dialNumber(String phoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        } catch (Exception e) {
            Log.e("VisitaTarazona", "Can't open dial for " + phoneNumber);
        }
    }

    /**
     * Returns false when the intent cannot be started, for example when no app handles the URI.
     */
    public boolean openUri(Uri uri) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the link in the main activity only while the controls are enabled. Auto-enter is
     * disarmed, the orientation sensor is paused and onResume is told to retry pending updates.
     */
    public void openItem(DeepLink item) {
        if (controlsEnabled) {
            canAutoEnter = false;
            restoreUpdate = true;
            if (orientationListener != null) {
                orientationListener.disable();
            }

            Intent intent = new Intent(this, SKMainActivity.class);
            Bundle args = new Bundle();
            // The link travels as a Parcelable inside a nested bundle stored under "bundle".
            args.putParcelable("com.example.rutando.JGMainActivity.showItem", item);
            startActivity(intent.putExtra("bundle", args));
        } else {
            pendingAction = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-requests sensor landscape after each configuration change, so the screen stays in one
        // of the landscape directions.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults: horizontal slide of the overlay, no scale transition, no reverse direction.
        // initViews, which runs next, can change them in a subclass.
        resumed = true;
        horizontalSwipe = true;
        scaleTransition = false;
        reverseSwipe = false;
        multiProgram = false;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        initViews();

        audioEnabled = AppConfig.getPrefs().getBoolean("audioIntroEnabled", true);
        // Guide mode, which makes loadProgram pick guide 0 and hide the progress percentages from
        // updateProgress, follows the debug flag.
        guideEnabled = AppConfig.debugMode;

        serverState = -100;
        if (savedInstanceState == null) {
            introPosition = 0;
            restoreUpdate = false;
        } else {
            // A restored state resumes audio at its saved position. The preference still has to
            // allow audio for it to play.
            introPosition = savedInstanceState.getInt("introPosition", -1);
            restoreUpdate = savedInstanceState.getBoolean("restoreUpdate", false);
        }
        audioPlaying = false;
        if (introPosition >= 0 && audioEnabled) {
            enableAudio();
        }

        // Reuses the session's current channel and registers for its events, but does not start
        // it; only attachServer starts a server.
        server = SessionManager.getInstance().getCurrentChannel();
        SessionManager.getInstance().addListener(serverListener, server);
        if (server != null) {
            needsRefresh = true;
            autoUpdate = server.isAutoDownload();
            updateGalleryAdapter(server, server.getNewsCache().getMode());
        }

        onSetupDone();

        // Maps sensor degrees to quarter turns 0 to 3 and fires enter when the device turns into
        // the enter orientation. That orientation is 0 on tablets and 1 on other devices.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            private int lastOrientation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                int degree = 0;

                if (orientation != -1) {
                    if (lastOrientation == -1) {
                        // The first reading rounds to the nearest quarter. For example, 100° gives
                        // (145 / 90) % 4 = 1, and 350° gives (395 / 90) % 4 = 0.
                        degree = ((orientation + 45) / 90) % 4;
                    } else {
                        // Later readings need to fall within ±20° of a quarter. Readings in the
                        // gaps are ignored, so small wobbles near a boundary do not flip the value
                        // back and forth.
                        if (orientation < 20 || orientation > 340) {
                            degree = 0;
                        } else if (orientation > 70 && orientation < 110) {
                            degree = 1;
                        } else if (orientation > 160 && orientation < 200) {
                            degree = 2;
                        } else if (orientation > 250 && orientation < 290) {
                            degree = 3;
                        } else {
                            return;
                        }
                    }

                    if (degree != lastOrientation) {
                        lastOrientation = degree;

                        // entering is only triggered after the device has been turned away once
                        boolean tablet = AutoRotation.getInstance().isTablet(getApplicationContext());
                        if ((tablet && degree == 0) || (!tablet && degree == 1)) {
                            if (canAutoEnter) {
                                onPressEnter(null);
                            }
                        } else {
                            canAutoEnter = true;
                        }
                    }
                }
            }
        };
        // Without a usable sensor the listener is dropped. Every later use checks for null.
        if (!orientationListener.canDetectOrientation()) {
            orientationListener = null;
        }

        // Cleared again after setup, so the first rotation reading cannot enter by itself.
        canAutoEnter = false;
        if (savedInstanceState == null) {
            if (DeepLink.isViewIntent(getIntent())) {
                Uri uri = getIntent().getData();

                if (uri != null) {
                    // The intent's URL is resolved through the application before parsing. The
                    // link then waits until the controls are shown.
                    pendingItem = new DeepLink(((MainApp) getApplication()).resolveUrl(uri.toString()));
                    handlePendingLink();
                }
            }
        }
    }

    /**
     * Builds the views this class needs. It can be overridden, and the caller expects the gallery
     * view to exist afterwards.
     */
    protected void initViews() {
        setContentView(R.layout.activity_skintro);

        audioButton = findViewById(R.id.btnAudio);
        ViewUtils.setSelected(audioButton, false);

        // For example, 1080 px width gives 1350 px, which applyParallax uses as its travel.
        swipeDistance = getApplicationContext().getResources().getDisplayMetrics().widthPixels * 1.25F;

        linkView = findViewById(R.id.backgroundLinkView);
        if (linkView != null) {
            linkView.setListener(linkListener);
        }

        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        gallery.setGalleryListener(galleryListener);
        // A threshold of 0 makes the gallery report item changes from the first bit of movement.
        gallery.setChangeThreshold(0.0F);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 1 carries a scanned text in "qr_value". It is dispatched like a background link,
        // except that no type is ignored and no pendingAction is kept.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String text = intent.getStringExtra("qr_value");

                if (text != null) {
                    DeepLink item = new DeepLink(text);

                    switch (item.getType()) {
                        case 0:
                        case 1:
                            if (!openUri(item.getUri())) {
                                Log.d("VisitaTarazona", "Unable to open URL" + item.getLink());
                            }
                            break;
                        case 2:
                            dialNumber(item.getHostPath());
                            break;
                        case 17:
                            handleCode(item.getHostPath());
                            break;
                        default:
                            openItem(item);
                            break;
                    }
                }
            }
        } else if (requestCode == 2) {
            // Request 2 is the language picker started by onPressChangeLanguage.
            if (resultCode == RESULT_OK) {
                changeLanguage(intent.getStringExtra("language"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs a confirmation. Only the positive button runs the normal back behaviour.
        ZalvoVexManager.getInstance().showConfirmDialog("main_alert_close_app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntroActivity.super.onBackPressed();
            }
        }, null, this);
    }

    /**
     * Opens enterItem as set by loadProgram. openItem ignores it while the controls are hidden.
     */
    public void onPressEnter(View view) {
        openItem(enterItem);
    }

    public void onPressChangeLanguage(View view) {
        if (server == null)
            return;

        Intent intent = new Intent(this, LanguageActivity.class);
        intent.putExtra("com.meldetec.rutando.JGSelectLanguageActivity.server", server.getServerId());
        if (languageConfig != null) {
            intent.putExtra("com.meldetec.rutando.JGSelectLanguageActivity.default", languageConfig.getName());
        }
        // The picker gets the server id and, when known, the current language name as its default.
        startActivityForResult(intent, 2);
    }

    public void onPressCancel(View view) {
        if (activeDownload == null) {
            return;
        }

        // After the user confirms, the cancel is recorded so that a later status 5 does not
        // restart the update, and event 70 is reported with the guide id. "$[guide]" shows the
        // guide's text form.
        ZalvoVexManager.getInstance().showConfirmDialogReplaced("alert_upd_cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateCancelled = true;
                cancelDownload();
                SessionManager.getInstance().report(70, String.valueOf(activeDownload.getId()));
            }
        }, null, this, "$[guide]", activeDownload.toString());

    }

    public void onPressNext(View view) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.slideNext();
        }
    }

    public void onPressPrevious(View view) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.slidePrevious();
        }
    }

    @Override
    protected void onDestroy() {
        // Audio is released before teardown, and disableAudio also resets the position to 0.
        disableAudio();
        super.onDestroy();

        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            // Detaching the adapter, removing the server listener and nulling the label views lets
            // any late gallery callbacks skip these views through their null checks.
            gallery.setAdapter(null);
        }
        SessionManager.getInstance().removeListener(serverListener);

        primaryLabelView = null;
        secondaryLabelView = null;
        overlayView = null;
        titleView = null;
        subtitleView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrimMemory(int level) {
        // Trims the shared cache on every memory trim level before passing the call on.
        CacheManager.getInstance().trimMemory();
        super.onTrimMemory(level);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        SessionManager.getInstance().pauseRunningTime();
        // Stops the player but keeps audioPlaying set. onResume then restarts playback from the
        // position stopIntroAudio stored.
        if (audioPlaying) {
            stopIntroAudio();
        }

        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.pauseSlideShow();

            if (server != null) {
                // The news cache pauses only when the gallery exists and a server is attached.
                // onResume does not resume the cache here.
                server.getNewsCache().pause();
            }
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the audio position and the update-retry flag across recreation. onCreate reads
        // both back.
        outState.putInt("introPosition", introPosition);
        outState.putBoolean("restoreUpdate", restoreUpdate);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        SessionManager.getInstance().resumeRunningTime();
        if (audioPlaying) {
            startIntroAudio();
        }

        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.resumeSlideShow();
        }

        // Runs only after returning from openItem: a server update left waiting is retried once.
        if (restoreUpdate && (server != null) && server.hasPendingUpdate()) {
            server.tryStartSync(true);
        }

        // Any link still waiting from the last open is invalidated so it cannot be reused.
        if (pendingAction != null) {
            pendingAction.invalidate();
            pendingAction = null;
        }
        restoreUpdate = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The sensor listener is enabled when focus returns. onPause, openItem and onPressHelp
        // disable it.
        if (hasFocus) {
            if (orientationListener != null) {
                orientationListener.enable();
            }
        }
    }

    public void onPressHelp(View view) {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        startActivity(new Intent(this, SKHelpActivity.class).putExtra("com.example.rutando.JGHelpActivity.default", 0));
        // Event 5 is reported with help page 0.
        SessionManager.getInstance().report(5, String.valueOf(0));
    }

    private void onSetupDone() {
    }

    public void onToggleAudio(View btnView) {
        // The new setting is the opposite of whether audio is playing now, and it is saved as the
        // audio preference.
        audioEnabled = !audioPlaying;
        AppConfig.getPrefs().edit().putBoolean("audioIntroEnabled", audioEnabled).apply();
        if (audioEnabled) {
            enableAudio();
        } else {
            disableAudio();
        }
    }

    /**
     * The flag guards against starting the player twice.
     */
    private void enableAudio() {
        if (!audioPlaying) {
            audioPlaying = true;
            startIntroAudio();
        }
    }

    private void disableAudio() {
        if (audioPlaying) {
            audioPlaying = false;
            stopIntroAudio();
            // Unlike a pause, turning audio off or reaching the end of playback rewinds to the
            // start.
            introPosition = 0;
        }
    }

    private void startIntroAudio() {
        // The track is looked up by the raw resource name "intro". Without it, the audio button is
        // hidden and nothing plays.
        int resId = getResources().getIdentifier("intro", "raw", getPackageName());
        if (resId > 0) {
            if (introPlayer == null) {
                // The player is created once and reused until stopIntroAudio releases it. Its
                // completion turns audio off through disableAudio.
                introPlayer = MediaPlayer.create(getApplicationContext(), resId);
                introPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        disableAudio();
                    }
                });
            }
            ViewUtils.setSelected(audioButton, true);
            // Seeks to the stored position in milliseconds before starting, which resumes after a
            // pause or recreation.
            introPlayer.seekTo(introPosition);
            introPlayer.start();
        } else {
            introPlayer = null;
            ViewUtils.setVisibility(audioButton, View.INVISIBLE);
        }
    }

    private void stopIntroAudio() {
        if (introPlayer != null) {
            // The position is read before release, because the player cannot be queried
            // afterwards. The next start builds a new player.
            introPosition = introPlayer.getCurrentPosition();
            introPlayer.stop();
            introPlayer.reset();
            introPlayer.release();
        } else {
            introPosition = 0;
        }
        ViewUtils.setSelected(audioButton, false);
        introPlayer = null;
    }

    /**
     * Rebuilds the entry point from the server's project data. It picks either the debug guide,
     * whose downloads it tracks, or a program to open, then applies the current language.
     */
    private void loadProgram() {
        ServerManager server = getServer();
        if (server == null) {
            return;
        }

        // Releases the guide and program held from the previous load before new ones are taken.
        releaseDownloads();

        ServerProgramSet serverPrograms = server.getProjectData();

        // Program mode applies when a reset is required or the data's mode is 1. A stored data
        // version above 0 selects that program, with program 0 as the fallback.
        programMode = AppConfig.resetRequired || serverPrograms.getMode() == 1;
        activeDownload = ((guideEnabled) ? serverPrograms.getGuide(0) : null);
        activeProgram = null;
        if (programMode) {
            if (AppConfig.dataVersion > 0) {
                activeProgram = serverPrograms.findProgram(AppConfig.dataVersion);
            }
            if (activeProgram == null) {
                activeProgram = serverPrograms.getProgram(0);
            }
        }

        // Download flags start fresh, so the replayed state below is handled as a new status.
        downloadState = -1;
        hasUpdate = false;
        deferUpdate = false;
        updateCancelled = false;
        if (activeDownload == null) {
            setControlsVisibility(View.VISIBLE);
            // Without a guide, enter opens the program as a "showProgram" link for this server, or
            // nothing outside program mode. A multi-program also starts its first package's
            // downloads.
            enterItem = (programMode) ?
                    new DeepLink("showProgram://" + activeProgram.getId() + "?server=" + server.getServerId()) : null;
            if (multiProgram && (activeProgram != null)) {
                startProgramDownloads(activeProgram, server);
            }
        } else {
            enterItem = new DeepLink("showGuide://" + activeDownload.getId() + "?server=" + server.getServerId());
            activeDownload.setListener(downloadListener);
            // Replays the guide's current state through the listener, so a guide already
            // downloaded, waiting or updatable gets the matching UI at once.
            downloadListener.onStateChanged(activeDownload, activeDownload.getState(), 0);
            refreshGallery();
        }

        // With one language or none, the language selector is hidden.
        singleLanguage = (serverPrograms.getLanguages().size() <= 1);
        applyLanguage(serverPrograms.getLanguageConfig(ZalvoVexManager.getInstance().getLanguage()));

        if (singleLanguage) {
            ViewUtils.setVisibility(findViewById(R.id.selectedLanguage), View.INVISIBLE);
        }
    }

    private void onCodeDialogClick(String code, DialogInterface dialog, int which) {
        onCodeSubmitted(code);
    }

    private void onCodeSubmitted(String code) {
    }

    /**
     * Acts only while the cancel button is visible, meaning only for updates. The session decides
     * whether the cancel is allowed.
     */
    private void cancelDownload() {
        if (cancelButton.getVisibility() == View.VISIBLE) {
            SessionManager.getInstance().cancelIfAllowed(activeDownload, server);
            downloadInProgress = false;
        }
    }

    private void updateProgress(float fraction) {
        // Server-wide progress is shown only outside guide mode. In guide mode, guide download
        // progress uses updateDownloadProgress instead.
        if (!guideEnabled) {
            if (progressFormat != null) {
                // fraction = 0.437 shows 44% and sets the bar to 437 of 1000.
                int progress = Math.round(100 * fraction);
                ViewUtils.setText(statusText, String.format(progressFormat, progress));
            }
            if (progressBar != null) {
                progressBar.setMax(1000);
                progressBar.setProgress(Math.round(fraction * 1000));
            }
        }
    }

    /**
     * Disabling also removes both arrows. updateControls shows them again on the next scroll.
     */
    private void setGalleryEnabled(boolean enabled) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.setEnabled(enabled);
        }
        int visibility = enabled ? View.VISIBLE : View.GONE;

        ViewUtils.setVisibility(prevButton, visibility);
        ViewUtils.setVisibility(nextButton, visibility);
    }

    /**
     * Defers attachServer to the handler created with this activity, so server callbacks never
     * swap the server while the current code is running.
     */
    private void postServerUpdate(final ServerManager server) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachServer(server);
            }
        });
    }

    /**
     * News state 1 or 2 builds a new adapter from the active items only when needsRefresh is set,
     * so repeated reports keep the current gallery. State 3 disables the gallery until the next 1
     * or 2, and other states are ignored.
     */
    private void updateGalleryAdapter(ServerManager server, int state) {
        switch (state) {
            case 1:
            case 2:
                if (needsRefresh) {
                    ((JGGalleryView) findViewById(R.id.backgroundGallery))
                            .setAdapter(new GalleryAdapter(server.getNewsCache().getActiveItems(), getApplicationContext()));
                    setGalleryEnabled(true);
                }
                needsRefresh = false;
                break;

            case 3:
                setGalleryEnabled(false);
                needsRefresh = true;
                break;
        }
    }

    /**
     * Clears any earlier cancel and marks the flow active. After a failed stage (deferUpdate) the
     * progress is shown 2000 ms later, otherwise at once.
     */
    private void startDownloadFlow(final GuideItem item) {
        updateCancelled = false;
        downloadInProgress = true;
        if (deferUpdate) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDownloadProgress(item);
                }
            }, 2000);
        } else {
            showDownloadProgress(item);
        }
    }

    /**
     * A link is kept if it validates against linkContext, or if it is public outside guide mode.
     * Otherwise null is returned, which clears the link view.
     */
    private LayoutDeepLink filterLinkItem(LayoutDeepLink item) {
        if (item.validate(linkContext, true) || (!guideEnabled && item.isPublic())) {
            return item;
        } else {
            return null;
        }
    }

    private void updateLinkView(LayoutDeepLink link, Drawable image, Drawable pressedImage) {
        if (linkView != null) {
            linkView.setLink(link != null ? filterLinkItem(link) : null, image, pressedImage);
        }
    }

    /**
     * Reapplies the on-screen item's link, so a link that became valid or invalid after a download
     * is shown or hidden.
     */
    private void refreshBackgroundLink() {
        if (secondaryItem != null) {
            updateLinkView(secondaryItem.getLink(), secondaryItem.getLinkImage(), secondaryItem.getLinkPressedImage());
        }
    }

    /**
     * Downloads, as one batch, every guide of the program's first package that is in state 3 or 5.
     * A local listener combines their progress and shows the controls once all have reached state
     * 4.
     */
    private void startProgramDownloads(GuideGroup program, ServerManager source) {
        // Every mark(2) here is paired with an unmark(2) on the same path, for both the program
        // and its package.
        program.mark(2);
        if (program.hasPackages()) {
            downloads = new ArrayList<GuideItem>();
            hasUpdate = false;
            GuidePackage pkg = program.getPackages().get(0);

            pkg.mark(2);
            // The state is read while the package is marked, and any update among the guides sets
            // hasUpdate for the whole batch.
            for (GuideItem item : pkg.getGuides()) {
                switch (item.getState()) {
                    case 3:
                        downloads.add(item);
                        break;
                    case 5:
                        hasUpdate = true;
                        downloads.add(item);
                        break;
                }
            }
            pkg.unmark(2);

            if (downloads.size() > 0) {
                DownloadListenerAdapter downloadListener = new DownloadListenerAdapter() {

                    // Counts guides reported at state 4 against the batch size fixed when the
                    // listener was made.
                    private int completed = 0;
                    private int total = downloads.size();

                    private void onItemDone() {
                        completed++;
                        if (completed == total) {
                            if (downloadInProgress) {
                                downloadInProgress = false;
                                fadeOutView(findViewById(R.id.downloadingFrame), true, 400L);
                            }
                            refreshGallery();
                        }
                    }

                    // overall progress in hundredths of an item over all downloads
                    private void reportProgress(int progress, int size) {
                        // Each item counts as 100 units. For example, with 3 items, 1 done and the
                        // current one at 50 of 200, this reports 125 of 300, shown as 41%.
                        progress = (int) Math.round(progress * 100.0 / size);
                        updateDownloadProgress(completed * 100 + progress, total * 100);
                    }

                    private void reportItemProgress(DetailInfo detail) {
                        reportProgress(detail.getProgress(), detail.getSize());
                    }

                    @Override
                    public void onProgress(GuideItem source, DetailInfo detail, int progress, int size) {
                        reportProgress(progress, size);
                    }

                    @Override
                    public void onStateChanged(GuideItem item, int status, int error) {
                        if (status == 4) {
                            onItemDone();
                        }

                        // The controls stay hidden for every state change until the last guide
                        // completes.
                        setControlsVisibility((completed >= total) ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onStageChanged(GuideItem item, DetailInfo detail, int state) {
                        if (state != -1) {
                            switch (state) {
                                case 1:
                                case 2:
                                    ViewUtils.setVisibility(cancelButton, View.GONE);
                                    ViewUtils.setText(statusText, getResources().getString(R.string.download_status_preparing));
                                    break;

                                case 3:
                                    progressFormat = getResources().getString(hasUpdate ? R.string.download_status_updating : R.string.download_status_downloading);
                                    reportItemProgress(item.getDetail());
                                    ViewUtils.setVisibility(cancelButton, hasUpdate ? View.VISIBLE : View.GONE);
                                    break;

                                case 5:
                                    progressFormat = getResources().getString(hasUpdate ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
                                    reportItemProgress(item.getDetail());
                                    ViewUtils.setVisibility(cancelButton, hasUpdate ? View.VISIBLE : View.GONE);
                                    break;

                                case 6:
                                    ViewUtils.setVisibility(cancelButton, View.GONE);
                                    reportProgress(100, 100);
                                    ViewUtils.setText(statusText, getResources().getString(hasUpdate ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
                                    break;
                            }
                        } else {
                            // A failed stage fades the progress frame and delays the next
                            // single-guide flow through deferUpdate.
                            ViewUtils.setVisibility(cancelButton, View.GONE);

                            fadeOutView(findViewById(R.id.downloadingFrame), true, 400L);

                            deferUpdate = true;
                        }
                    }
                };

                if (downloads.size() > 0) {
                    ViewUtils.setVisibility(cancelButton, View.GONE);
                    ViewUtils.setText(statusText, getResources().getString(hasUpdate ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
                    fadeInView(findViewById(R.id.downloadingFrame), true, 400L);

                    // The shared listener is attached to each guide before that guide is used, so
                    // no early state change is missed.
                    for (GuideItem item : downloads) {
                        item.setListener(downloadListener);
                        SessionManager.getInstance().tryUse(item, source, null);
                    }
                    downloadInProgress = true;
                }
            }

            // Finished downloads are reported only when no guide in the first package needed a download
            // or update.
            SessionManager.getInstance().setDownloadEventsEnabled(downloads.size() == 0);
        }
        program.unmark(2);
    }

    /**
     * Cancels any running animation on the frame before a fade from 0 to 1. The frame is made
     * visible first so the fade can be seen, and again when the fade ends.
     */
    private void fadeInView(final View frame, boolean animate, long time) {
        if (frame != null) {
            frame.setVisibility(View.VISIBLE);
            frame.animate().cancel();
            if (animate) {
                frame.setAlpha(0);
                frame.animate().setDuration(time).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        frame.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                frame.setAlpha(1);
            }
        }
    }

    /**
     * At the end the frame is set GONE rather than left transparent, so it stops taking space and
     * touches.
     */
    private void fadeOutView(final View frame, boolean animate, long time) {
        if (frame != null) {
            frame.animate().cancel();
            if (animate) {
                frame.animate().setDuration(time).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        frame.setVisibility(View.GONE);
                    }
                });
            } else {
                frame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null details are skipped, leaving the last progress on screen.
     */
    private void updateDownloadStatus(DetailInfo detail) {
        if (detail != null) {
            updateDownloadProgress(detail.getProgress(), detail.getSize());
        }
    }

    private void updateDownloadProgress(int progress, int size) {
        // For example, 250 of 1000 shows 25%. A size of 0 shows 0% and sets the bar's maximum to
        // 0.
        int percent = (int) (size > 0 ? (float) progress / size * 100.0F : 0.0F);
        if (progressFormat != null) {
            ViewUtils.setText(statusText, String.format(progressFormat, percent));
        }
        if (progressBar != null) {
            progressBar.setMax(size);
            progressBar.setProgress(progress);
        }
    }

    private void showDownloadProgress(GuideItem item) {
        // The frame and texts are shown only if the session accepts the guide for use on the
        // attached server.
        if (SessionManager.getInstance().tryUse(item, server, null)) {
            ViewUtils.setVisibility(cancelButton, hasUpdate ? View.VISIBLE : View.GONE);
            ViewUtils.setText(statusText, getResources().getString(hasUpdate ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
            fadeInView(findViewById(R.id.downloadingFrame), true, 400L);
        }
    }

    // a link received at start-up is only handled once the controls are shown
    private void handlePendingLink() {
        if ((pendingItem != null) && controlsEnabled) {
            // Type 9 sets a session channel value from the host path and the "server" query
            // parameter instead of opening anything. Type -1 is dropped.
            if (pendingItem.getType() == 9) {
                SessionManager.getInstance().setChannelValue(pendingItem.getHostPath(), pendingItem.getUri().getQueryParameter("server"));
            } else if (pendingItem.getType() != -1) {
                openItem(pendingItem);
            }
            pendingItem = null;
        }
    }

    /**
     * Each arrow is shown only when the gallery has a neighbour on that side.
     */
    private void updateControls(boolean leftAvailable, boolean rightAvailable) {
        int visibility = leftAvailable ? View.VISIBLE : View.GONE;

        ViewUtils.setVisibility(prevButton, visibility);

        visibility = rightAvailable ? View.VISIBLE : View.GONE;

        ViewUtils.setVisibility(nextButton, visibility);
    }

    /**
     * Negative inputs move linearly, at 2×vis×swipeDistance. Positive ones decelerate to 1.2 times
     * the decelerated fraction of swipeDistance. With 1350 px, −0.3 gives −810 px and 0.5 gives
     * 0.75×1350×1.2 = 1215 px.
     */
    private void applyParallax(View view, float vis) {
        float offset;
        float scale;
        if (vis < 0.0F) {
            offset = vis * 2.0F;
            scale = swipeDistance;
        } else {
            offset = decelerator.getInterpolation(vis) * swipeDistance;
            scale = 1.2F;
        }
        view.setTranslationX(offset * scale);
    }

    /**
     * Redeems a code through the session. A null token shows the invalid message. A valid token
     * asks for confirmation with its expiry under a key suffixed by its payload. Otherwise a
     * message shows both its start and expiry dates.
     */
    private void handleCode(String code) {
        ZalvoVexManager text = ZalvoVexManager.getInstance();
        DatedToken token = SessionManager.getInstance().createSubscription(code);
        String tokenId;

        if (token == null) {
            text.showMessageDialog("code_invalid", null, this);
        } else if (token.isValid()) {
            tokenId = token.getPayload();
            text.showConfirmDialogReplaced("code_valid_active_" + tokenId, (dialog, which) -> onCodeDialogClick(tokenId, dialog, which), null, this,
                    "$[expire]", text.formatDate(token.getValidUntil()));
        } else {
            text.showMessageDialogFormatted("code_valid_pending_" + token.getPayload(), null, this,
                    "$[expire]", text.formatDate(token.getValidUntil()),
                    "$[start]", text.formatDate(token.getValidFrom()));
        }
    }

    /**
     * Releases and clears both the guide and program taken by loadProgram, so each is released at
     * most once.
     */
    private void releaseDownloads() {
        if (activeDownload != null) {
            activeDownload.release();
            activeDownload = null;
        }
        if (activeProgram != null) {
            activeProgram.release();
            activeProgram = null;
        }
    }
}
