/*
 * Builds a guide menu screen from a navigation entry: setupView reads preferences and animations,
 * then fills a horizontal package strip, a two-column guide grid for the chosen package and a
 * paged links gallery with indicator buttons. Tapping a package fades the grid out, swaps its data
 * when the fade-out ends and fades it back in, with touches blocked on both lists in between.
 * Guide buttons are routed to SessionManager actions, some behind a confirm dialog; confirmed
 * guide ids are kept so the session listener shows a follow-up message only for actions confirmed
 * here. The shown package and the group are marked with 2 while in use and unmarked on release or
 * view teardown.
 */
package app.guide;

import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ServerManager;
import app.download.SessionListener;
import app.download.SessionListenerAdapter;
import app.download.SessionManager;
import app.intro.AdapterBinder;
import app.intro.AppConfig;
import app.intro.MainActivity.NavEntry;
import app.intro.RecyclerBinder;
import app.zalvovex.ZalvoVexManager;
import app.zalvovex.ViewUtils;

import app.fragment.BaseFragment;
import base.SpacingDecoration;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.visitaTarazona.R;

import deeplink.DeepLink;

import app.template.ProviderConfig;

import app.config.Preferences;

import holders.GuideHolder;

import core.GuideBase;

import app.group.GuideGroup;
import catalog.GuidePackage;
import catalog.LinkGroup;

import app.guides.GuideItem;

import app.net.DetailInfo;

import gallery.GalleryListener;
import gallery.SlideShowListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Base screen for the guide menu. It shows a horizontal package strip, a two-column guide grid and
 * a links gallery with page indicators. Subclasses must set provider before calling
 * setupView.
 */
public abstract class BaseGuideFragment extends BaseFragment
{
    /**
     * Its isEmpty result sets the background image's selected state, and it is passed along with
     * session and deep link calls.
     */
    protected ProviderConfig provider;

    protected RecyclerView guideList;
    /**
     * Link groups placed after the guides in the grid, looked up by the text of the
     * "mainLinkGroup" preference.
     */
    private List           links;

    /**
     * Read from the "hideGuidesWhenBlocked" preference; when true, guides whose access is 0 are
     * left out of the grid.
     */
    private boolean        hideBlockedGuides;
    /**
     * Ids of guides whose delete or cancel dialog was confirmed; an id is added in the dialog
     * callback and removed when the matching session event shows its message, and while it is
     * present no new dialog is offered for that guide.
     */
    private HashSet        confirmedIds;

    private ServerManager  server;
    private GuideGroup     guideGroup;
    /**
     * Number of guide items in the grid; the span lookup uses it to tell guide rows from the link
     * items that follow them.
     */
    private int            guideCount;

    private RecyclerView          packageList;
    private LinearLayoutManager   packageLayoutManager;
    protected GuidePackage        currentPackage;
    /**
     * Package waiting for the fade-out to end; applied by PageSwapAnimationListener and may be
     * null.
     */
    private GuidePackage          pendingPackage;

    private JGGalleryView   linksGallery;
    private LinearLayout    imageIndicator;
    /**
     * Upper bound in pixels for an indicator button's width.
     */
    private int             circleMaxSize;
    /**
     * Index of the highlighted indicator, -1 before the first highlight.
     */
    private int             selectedPage;
    private int             galleryCount;
    private ImageButton[]   indicatorButtons;

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;

    // Swallows all touches while the guide list is being swapped
    private RecyclerView.OnItemTouchListener touchBlocker = new RecyclerView.OnItemTouchListener()
    {
        // Returning true intercepts every event, so no item receives it.
        @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)      { return true; }
        @Override public void onTouchEvent(RecyclerView rv, MotionEvent e)          {}
        @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)       {}
    };

    private RecyclerBinder packageClickListener = new RecyclerBinder()
    {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, Object item, int itemPosition)  
        {
            // Puts the tapped package at the left edge of the strip before the grid starts fading.
            packageLayoutManager.scrollToPositionWithOffset(itemPosition, 0);
            switchPackage((GuidePackage)item);
        }
    };

    private AdapterBinder linkClickListener = new AdapterBinder()
    {
        @Override 
        public void onItemClick(Adapter adapter, Object item, int pos)
        { 
            LinkGroup linkGroup = (LinkGroup)item;
            navigateTo(linkGroup.getTarget(), false);
        }
    };

    /**
     * When the strip comes to rest, selects the item that covers most of the left edge. Example:
     * first visible item at 3, width 200, left -120; 120 / 200 = 0.6 > 0.5, so 4 is selected.
     */
    private RecyclerView.OnScrollListener scrollSnapListener = new RecyclerView.OnScrollListener() 
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) 
        {
            if(newState == RecyclerView.SCROLL_STATE_IDLE) 
            {
                PackageAdapter adapter = (PackageAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    int itemPos = packageLayoutManager.findFirstVisibleItemPosition();
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(itemPos);

                    if(holder != null)
                    {
                        // The last item has no next item to move to, so it is never advanced.
                        if(itemPos < adapter.getItemCount() - 1)
                        {
                            //Si ha cambiado hemos desplazado más del 50%
                            if((float)(-holder.itemView.getLeft()) / (float)holder.itemView.getWidth() > 0.5)
                                itemPos++;
                        }
                    }

                    adapter.setSelection(itemPos);
                }
            }
        }
    };

    protected GuideItemListener guideItemListener = new GuideItemListener()
    {
        @Override
        public void onFocusChanged(GuideAdapter adapter, int position, boolean focus)
        {
            // Lookup is by layout position; a row that is not bound on screen gives null and is
            // left alone.
            GuideHolder holder = (GuideHolder)guideList.findViewHolderForLayoutPosition(position);
            if(holder != null)
            {
                holder.setFocused(focus, true);
            }
        }

        @Override
        public void onLinkClicked(GuideAdapter adapter, LinkGroup link, int position)
        {
            navigateTo(link.getTarget(), false);
        }

        @Override
        public void onGuideAction(GuideAdapter adapter, final GuideItem guide, int button)
        {
            // Button codes: 2 uses the guide, 3 shows its information, 10 asks to delete, 11 asks
            // to cancel, -1 does nothing, and any other code shows the pending toast; the default
            // label sits before 10 and 11 but cases match by value, so its place changes nothing.
            switch(button)
            {
            case -1:
                break;
            case 2:
                SessionManager.getInstance().tryUse(guide, server, provider);
                break;
            case 3:
                // Show the guide information, either through its own link or the detail view
                if(guide.hasInfoLink())
                    navigateTo(new DeepLink(guide.getInfoLink(), provider), false);
                else
                    host.openGuide(guide, 0, 0, server.getServerId(), null, provider);
                // Reports event 68 with the guide id after either information path.
                SessionManager.getInstance().report(68, String.valueOf(guide.getId()));
                break;
            default:
                ZalvoVexManager.getInstance().showToastFormatted("view_02_alert_pending_guide", getContext(), 0, guide.getPendingText());
                break;
            case 10:
                // A tap on a guide whose action is already confirmed and still awaiting its
                // session event does nothing.
                if(!confirmedIds.contains(guide.getId()))
                {
                    ZalvoVexManager.getInstance().showConfirmDialogReplaced("alert_down_delete", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The id is added before the removal request so that onGuideRemoved
                            // finds it and shows the deleted message.
                            confirmedIds.add(guide.getId());
                            SessionManager.getInstance().removeIfAllowed(guide, server);
                            SessionManager.getInstance().report(71, String.valueOf(guide.getId()));
                        }
                    }, null, getActivity(), "$[guide]", guide.toString());
                }
                break;
            case 11:
                if(!confirmedIds.contains(guide.getId()))
                {
                    // The dialog text depends on whether the guide is an update or a download.
                    ZalvoVexManager.getInstance().showConfirmDialogReplaced(guide.isUpdate() ? "alert_upd_cancel" : "alert_down_cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            confirmedIds.add(guide.getId());
                            SessionManager.getInstance().cancelIfAllowed(guide, server);
                            SessionManager.getInstance().report(70, String.valueOf(guide.getId()));
                        }
                    }, null, getActivity(), "$[guide]", guide.toString());
                }
                break;
            }
        }
    };

    protected SessionListener sessionListener = new SessionListenerAdapter()
    {
        // Shows the message only for ids confirmed on this screen, then drops the id so later
        // events for the guide stay silent and a new dialog can be offered.
        private void showCancelAlert(int id, String key)
        {
            if(confirmedIds.contains(id))
            {
                ZalvoVexManager.getInstance().showMessageDialog(key, null, getActivity());
                confirmedIds.remove(id);
            }
        }

        @Override
        public void onTaskCanceled(ServerManager transmitter, GuideItem guide, DetailInfo detail)
        {
            showCancelAlert(guide.getId(), guide.isUpdate() ? "alert_upd_canceled" : "alert_down_canceled");
        }

        @Override
        public void onGuideRemoved(ServerManager transmitter, int guideId)
        {
            showCancelAlert(guideId, "alert_down_deleted");
        }
    };

    /**
     * Fills the strip with the group's packages minus those excluded by preference and selects the
     * package with the given id. When packageId is not above 0, selection is -1 and Math.max turns
     * it into 0, the first package; a negative result from findPosition is clamped the same way.
     */
    private void initPackageList(View view, int packageId)
    {
        packageList = (RecyclerView)view.findViewById(R.id.guidePackageList);
        if(packageList != null) 
        {
            packageList.setHasFixedSize(true);
            packageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            packageList.setLayoutManager(packageLayoutManager);
            PackageAdapter adapter = new PackageAdapter(filterPackages(guideGroup.getPackages()));
            int selection = (packageId > 0) ? adapter.findPosition(packageId) : -1;
            adapter.setOnItemClickListener(packageClickListener);
            adapter.setSelection(Math.max(selection, 0));
            packageList.setAdapter(adapter);
            packageList.addOnScrollListener(scrollSnapListener);
            // With no packages left, guideList stays null, and switchPackage then calls
            // showPackage directly without a fade.
            if(adapter.getItemCount() > 0)
                initGuideList(view);
        }
    }

    /**
     * Marks the new package before releasing the old one, loads its guides into the grid and
     * scrolls back to the top; a null package empties the grid and leaves guideCount at 0.
     */
    private void showPackage(GuidePackage pack)
    {
        if(pack != null)
            pack.mark(2);

        if(guideList != null)
        {
            ArrayList items = null;
            if(pack != null)
                items = filterBlockedItems(pack.getGuides());

            // Updated before setData so the span lookup sees the new count when the adapter
            // rebinds.
            guideCount = (items != null) ? items.size() : 0;
            GuideAdapter adapter = (GuideAdapter)guideList.getAdapter();
            if(adapter != null)
                adapter.setData(items, links, server);

            LinearLayoutManager layoutManager;
            layoutManager = (LinearLayoutManager)guideList.getLayoutManager();
            if(layoutManager != null)
                layoutManager.scrollToPositionWithOffset(0, 0);
        }

        releaseCurrentPackage();
        currentPackage = pack;
    }

    /**
     * With hiding on, returns a new list without guides whose access is 0; otherwise returns the
     * same list object, null included.
     */
    private ArrayList filterBlockedItems(ArrayList items)
    {
        if(hideBlockedGuides && items != null)
        {
            ArrayList filtered = new ArrayList<GuideItem>(items.size());
            for(GuideItem guide : (ArrayList<GuideItem>)items)
            {
                if(guide.getAccess() != 0)
                    filtered.add(guide);
            }
            items = filtered;
        }

        return items;
    }

    /**
     * The "guidePackagesFilter" preference holds comma-separated package ids to exclude; for "3,7"
     * the packages with id 3 or 7 are dropped. An empty preference returns the input list itself.
     */
    private ArrayList filterPackages(ArrayList packages)
    {
        String filter = Preferences.getInstance().getString("guidePackagesFilter", "");
        if(!ZalvoVexManager.isNullOrEmpty(filter))
        {
            ArrayList excludedIds = ZalvoVexManager.splitToIntegers(filter, ",");
            // If the split gives null, the set is empty, so every package is copied through.
            HashSet filterSet = (excludedIds != null) ? new HashSet<Integer>(excludedIds) : new HashSet<Integer>();
            
            ArrayList list = new ArrayList<GuidePackage>(packages.size());
            for(GuidePackage pack : (ArrayList<GuidePackage>)packages)
            {
                if(filterSet.contains(pack.getId()) == false)
                    list.add(pack);
            }

            packages = list;
        }

        return packages;
    }

    /**
     * The tag holds the page index that indicatorClickListener reads back; width starts at
     * circleMaxSize and layoutListener may shrink it.
     */
    private ImageButton createIndicatorButton(int position)
    {
        ImageButton indicator = new ImageButton(getContext());
        indicator.setImageResource(R.drawable.view_help_button);
        indicator.setTag(position);
        ViewUtils.setBackground(indicator, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleMaxSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        indicator.setLayoutParams(params);
        indicator.setOnClickListener(indicatorClickListener);
        return indicator;
    }

    /**
     * Needs indicatorButtons built for the position; does nothing when the page is already
     * highlighted and skips the deselect while selectedPage is -1.
     */
    private void highlightIndicator(int position)
    {
        if(selectedPage != position)
        {
            if(selectedPage != -1)
                ViewUtils.setSelected(indicatorButtons[selectedPage], false);

            selectedPage = position;
            ViewUtils.setSelected(indicatorButtons[selectedPage], true);
        }
    }

    private final View.OnClickListener indicatorClickListener = new View.OnClickListener()
    {
        @Override public void onClick(View view)
        {
            // The tag was stored as an Integer in createIndicatorButton, so the cast unboxes it.
            int position = (int)view.getTag();
            if(position != selectedPage)
                linksGallery.selectItem(position, true);
        }
    };

    /**
     * Splits the indicator strip's width evenly among the buttons, capped at circleMaxSize; with
     * width 300 and 4 pages each gets 75, or the cap if smaller. It is only registered when
     * galleryCount is above 1, so the division never sees 0.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() 
    {
        private int lastWidth = 0;

        public void onGlobalLayout() 
        {
            // Acting only on a width change stops the loop where each setLayoutParams requests a
            // new layout and the listener runs again.
            if (imageIndicator.getWidth() != lastWidth)
            {
                lastWidth = imageIndicator.getWidth();

                int targetSize = lastWidth / galleryCount;
                if(targetSize > circleMaxSize)
                    targetSize = circleMaxSize;

                for(View view : indicatorButtons)
                {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = targetSize;
                    view.setLayoutParams(params);
                }

            }
        }
    };

    /**
     * Keeps the indicator highlight in step with the page the gallery shows.
     */
    private GalleryListener galleryListener = new SlideShowListener()
    {
        @Override
        public void onItemSelected(int position, Object data) { highlightIndicator(position); }
    };

    /**
     * Registers sessionListener for server and builds the grid for currentPackage. guideCount has
     * to be set before the SpacingDecoration is built, since the count is passed to it as a value.
     */
    protected void initGuideList(View view)
    {
        guideList = (RecyclerView)view.findViewById(R.id.guideList);
        if(guideList != null)
        {
            SessionManager.getInstance().addListener(sessionListener, server);

            ArrayList items = null;
            if(currentPackage != null)
                items = filterBlockedItems(currentPackage.getGuides());

            String footerId = Preferences.getInstance().getString("mainLinkGroup", "");
            String groupName = ZalvoVexManager.getInstance().getText(footerId);
            guideCount = (items != null) ? items.size() : 0;
            links = server.getProjectData().getLinks(groupName);

            guideList.setHasFixedSize(true);
            GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() 
            {
                @Override
                public int getSpanSize(int position)
                {
                    // With guideCount 3, positions 0 to 2 span both columns and each link item
                    // from position 3 on takes one column.
                    return (position < guideCount) ? 2 : 1;
                }
            });
            guideList.setLayoutManager(manager);
            guideList.addItemDecoration(new SpacingDecoration(getContext().getResources().getDimensionPixelSize(R.dimen.view_02_guide_separation_hor),
                getContext().getResources().getDimensionPixelSize(R.dimen.view_02_guide_separation_ver), guideCount, 2));

            GuideAdapter adapter = new GuideAdapter(items, links, server);
            adapter.setListener(guideItemListener);
            guideList.setAdapter(adapter);
        }
    }

    /**
     * groups must not be null, as its size is read; with one page or none the indicator strip is
     * hidden, though its buttons are still created.
     */
    protected void initLinksGallery(View view, List groups)
    {
        linksGallery = (JGGalleryView)view.findViewById(R.id.linksGallery);
        if(linksGallery != null) 
        {
            LinksGalleryAdapter adapter = new LinksGalleryAdapter(groups);
            adapter.setOnItemClickListener(linkClickListener);
            linksGallery.setAdapter(adapter);
            galleryCount = groups.size();
            // Reset to -1 so that highlightIndicator(0) below highlights page 0 and has nothing to
            // deselect.
            selectedPage = -1;

            imageIndicator = (LinearLayout)view.findViewById(R.id.imageIndicator);
            if(imageIndicator != null)
            {
                // Create button indicators
                if(galleryCount > 1)
                    imageIndicator.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                else
                    imageIndicator.setVisibility(View.GONE);

                indicatorButtons = new ImageButton[galleryCount];
                for(int i = 0; i < galleryCount; i++)
                {
                    indicatorButtons[i] = createIndicatorButton(i);
                    imageIndicator.addView(indicatorButtons[i]);
                }

                linksGallery.setGalleryListener(galleryListener);
                highlightIndicator(0);
            }
        }
    }

    /**
     * With a null entry only circleMaxSize is read and the view is returned unfilled. server,
     * confirmedIds and hideBlockedGuides are set before initPackageList, which reaches the guide
     * filtering and listener registration that use them.
     */
    protected View setupView(View inflated, NavEntry entry)
    {
        circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_link_circle_maxsize);

        if(entry != null)
        {
            ViewUtils.setSelected(inflated.findViewById(R.id.background_image_view), !provider.isEmpty());

            BaseBundle savedState = entry.getExtras();
            hideBlockedGuides = Preferences.getInstance().getBoolean("hideGuidesWhenBlocked", false);
            confirmedIds = new HashSet<Integer>();

            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            // Only the fade-out has a listener; the fade-in ends with no callback.
            fadeOutAnimation.setAnimationListener(new PageSwapAnimationListener());

            server = entry.getProject();
            guideGroup = entry.getGroup();
            if(guideGroup != null)
            {
                guideGroup.mark(2);
                // Without saved extras, AppConfig.serverIndex is used as the initial package id; a
                // missing "selectedPackage" key reads as 0, which selects the first package.
                initPackageList(inflated, (savedState != null) ? savedState.getInt("selectedPackage") : AppConfig.serverIndex);
            }

            // The gallery's link group name comes from the provider's "links_group_name", or else
            // the "mainLink" preference.
            String footerId = entry.getProvider().resolveOr("links_group_name", Preferences.getInstance().getString("mainLink", ""));
            String groupName = ZalvoVexManager.getInstance().getText(footerId);
            List links = server.getProjectData().getLinks(groupName);

            if(links != null)
                initLinksGallery(inflated, links);
        }

        return inflated;
    }

    @Override
    public boolean isRootScreen() { return true; }

    /**
     * Undoes the mark(2) applied when the package was shown.
     */
    void releaseCurrentPackage()
    {
        GuideBase pack = currentPackage;
        if(pack != null)
        {
            pack.unmark(2);
            currentPackage = null;
        }
    }

    /**
     * The same package is ignored. With a grid present, touches are blocked and the swap is left
     * to the fade-out's end; clearAnimation first drops any running animation so the fade starts
     * fresh.
     */
    void switchPackage(GuidePackage pack)
    {
        if(currentPackage != pack)
        {
            if(guideList != null)
            {
                setTouchEnabled(false);
                pendingPackage = pack;
                guideList.clearAnimation();
                guideList.startAnimation(fadeOutAnimation);
            }
            else
                showPackage(pack);
        }
    }

    /**
     * Toggles touchBlocker on both lists, so taps during a package fade do not reach stale
     * items.
     */
    void setTouchEnabled(boolean enabled) 
    {
        if(enabled)
        {
            if(packageList != null)
                packageList.removeOnItemTouchListener(touchBlocker);
            if(guideList != null)
                guideList.removeOnItemTouchListener(touchBlocker);
        }
        else
        {
            if(packageList != null)
                packageList.addOnItemTouchListener(touchBlocker);
            if(guideList != null)
                guideList.addOnItemTouchListener(touchBlocker);
        }
    }

    @Override
    public void onDestroyView()
    {
        // Teardown runs only when a group was loaded; each adapter is detached from its view
        // before being released.
        if(guideGroup != null)
        {
            if(packageList != null)
            {
                PackageAdapter adapter = (PackageAdapter)packageList.getAdapter();
                packageList.setAdapter(null);
                packageList.clearOnScrollListeners();
                if(adapter != null)
                {
                    adapter.release();
                }

                if(guideList != null)
                {
                    // Unregisters the listener added by initGuideList, which only runs when a
                    // package list exists.
                    SessionManager.getInstance().removeListener(sessionListener);

                    GuideAdapter guideAdapter = (GuideAdapter)guideList.getAdapter();
                    guideList.setAdapter(null);
                    if(guideAdapter != null)
                    {
                        guideAdapter.release();
                    }
                }
            }

            if(linksGallery != null)
            {
                if(imageIndicator != null)
                    imageIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                LinksGalleryAdapter adapter = (LinksGalleryAdapter)linksGallery.getAdapter();
                linksGallery.setAdapter(null);
                if(adapter != null)
                    adapter.release();
            }

            // Matches the mark(2) made on the group in setupView.
            guideGroup.unmark(2);
            guideGroup.release();
            guideGroup = null;
        }

        server = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        GuideBase pack = currentPackage;
        // Stores the current package id under "selectedPackage"; nothing is stored when no package
        // is shown.
        if(pack != null)
            outState.putInt("selectedPackage", pack.getId());
    }

    @Override
    public void onStart()
    {
        // The gallery's views are attached on start and detached on stop, keeping them tied to the
        // visible lifecycle.
        if(linksGallery != null)
            linksGallery.attachViews();

        super.onStart();
    }

    @Override
    public void onStop()
    {
        if(linksGallery != null)
            linksGallery.detachViews();

        super.onStop();
    }

    private class PageSwapAnimationListener implements Animation.AnimationListener
    {
        @Override 
        public void onAnimationStart(Animation animation)           {}

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Touches are enabled again before the fade-in starts, so the new items can be tapped
            // while they appear.
            showPackage(pendingPackage);
            setTouchEnabled(true);
            guideList.startAnimation(fadeInAnimation);
        }

        @Override 
        public void onAnimationRepeat(Animation animation)          {}
    }

}
