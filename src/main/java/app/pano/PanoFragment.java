/*
 * Shows a panorama viewer: it builds the views, loads a panorama catalogue and a guide repository,
 * and feeds the current panorama's points of interest into a JGARView as markers. Control runs
 * from setupView into loadPanorama and refreshItems. refreshItems builds markers only after the
 * repository callbacks have set imageReady without imageFailed, so loadPanorama and those
 * callbacks both call it. Selection changes arrive through arViewListener.onTargetsChanged, which
 * updates selectedItem, slides the minicard in or out and starts or releases audio through a
 * minicard JGAudioPlayer or a plain MediaPlayer. Lifecycle callbacks pause and resume the AR view
 * and audio, and onSaveInstanceState writes the keys that setupView and loadPanorama read back.
 */
package app.pano;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.fragment.BaseFragment;
import base.MinicardListener;
import base.MinicardListenerAdapter;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.ARTargetLocation;
import com.meldetec.library.extensions.ar.JGARView;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;
import com.meldetec.rutando.visitaTarazona.R;

import texture.ImageList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.guides.GuideItem;
import guide.GuideListener;
import guide.GuideListenerAdapter;
import app.guides.GuideRepository;
import guide.ItemData;

import app.zalvovex.ZalvoVexManager;
import app.zalvovex.JsonObject;
import app.zalvovex.ViewUtils;

import app.download.SessionManager;
import app.intro.AppConfig;
import app.intro.MainActivity;
import app.sensor.SensorHub;
import app.core.AutoRotation;
import app.config.Preferences;
import error.LoadError;
import arview.ARViewListener;
import geo.GeoLocation;
import geo.GeoPoint;
import panoramas.Panorama;
import panoramas.PanoramaCatalog;

public class PanoFragment extends BaseFragment {

	/**
	 * One static instance is shared by every slide animation of the minicard and the item list, so
	 * they all use the same easing.
	 */
	private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	
    /**
     * Raw list of Panorama objects from PanoramaCatalog.load, indexed by panoIndex and cast to
     * Panorama at each use.
     */
    private ArrayList panoramaList;

    /**
     * Views
     */
    private PoiMinicardView activeMinicard, minicardView;
    private JGARView arView;
	/**
	 * itemListFrame is set from listViewFrame only while the list sheet is in use;
	 * hideListAnimListener sets it back to null when the slide-out ends.
	 */
	private View listViewFrame, itemListFrame;
    private ImageButton nextButton, prevButton, audioButton, showListButton;
    private TextView progressText, subTitleView;
	private View loadingFrame;
    private ProgressBar loadingView;
    private ListView listView;
    private ImageView logoView;

	/**
	 * State variables
	 */
    private boolean imageReady;
    /**
     * Set by the repository's load-error callback; while it is true refreshItems does nothing,
     * even after imageReady becomes true.
     */
    private boolean imageFailed;
    /**
     * Index into panoramaList of the panorama on screen; -1 until the first loadPanorama, which
     * makes loadPanorama treat index 0 as a change and keeps refreshItems from running before
     * then.
     */
    private int panoIndex;
	private ArItemAdapter itemAdapter;
    private String progressFormat, subtitleText;
    private MainActivity.NavEntry panoInfo;
    private GuideRepository panoSession;
    private ARItem selectedItem;
    private JGAudioPlayer audioPlayer;
    /**
     * Player state read from the bundle under "audioguide"; refreshItems applies it once to the
     * minicard's player and then clears it.
     */
    private Bundle pendingAudioState;
	/**
	 * Used only when no minicard player is involved; created in startAudioFile and torn down in
	 * releaseAudio.
	 */
	private MediaPlayer mediaPlayer;
    private GeoPoint savedLocation;
    /**
     * Seek position used when the MediaPlayer finishes preparing: 0 after startAudioFile, -1 while
     * no MediaPlayer exists.
     */
    private int mediaPosition;
    private float compassOrientation;
    /**
     * Pixel sizes from resources. When the parent is wider than threshold times the AutoRotation
     * scale, the minicard or list gets width max times that scale; e.g. threshold 600, max 400,
     * scale 1.5: a 1000 px parent exceeds 900, so the width becomes 600.
     */
    private float minicardThresholdWidth, minicardMaxWidth;
	private int guideId;
    /**
     * Id of the item to reselect once markers exist, read from the bundle; cleared at the end of
     * each full refreshItems pass.
     */
    private String pendingSelectedId;
    /**
     * True when setupView got a bundle from saved state or from the navigation extras; it stops
     * refreshItems from auto-opening the first item.
     */
    private boolean hasSavedState;
    private boolean autoOpen;
    /**
     * Set when a navigation-list refresh was asked for while no minicard was active, so the next
     * bindMinicard pushes the list.
     */
    private boolean navigationListStale;
    /**
     * The localized navigation titles are pushed only once, on the first refresh that finds an
     * active minicard.
     */
    private boolean navigationTextPending;
    private boolean audioEnabled;
    /**
     * Result of showPoi in loadAudioFor; when true, onStart and onStop handle audio even if
     * background audio is enabled.
     */
    private boolean audioPrepared;
    private boolean minicardWidthSet;
    private boolean listWidthAdjusted;
	private boolean itemListShown;
	/**
	 * Set when refreshItems selects a restored or auto-opened item, so the target change this
	 * causes does not show the minicard a second time or report a selection.
	 */
	private boolean itemSelectPending;
    /**
     * Read from preferences; when true and no POI audio is prepared, onStart and onStop leave
     * playback alone.
     */
    private boolean audioBackground;
	
	/**
	 * onImagesLoaded hands the image list to the AR view and sets imageReady before retrying
	 * refreshItems; onLoadError sets imageFailed, so the retry does nothing.
	 */
	private GuideListener arListener = new GuideListenerAdapter() {
	    @Override
	    public void onImagesLoaded(GuideRepository repository, ImageList imageList) {
	        if (arView != null) {
	            arView.setImageListGL(imageList);
	        }
	        imageReady = true;
	        refreshItems();
	    }

		@Override
		public void onLoadError(GuideRepository repository, LoadError error) {
			imageFailed = true;
            refreshItems();
		}

        @Override
        public void onConfigLoaded(GuideRepository repository, JsonObject options) {
            // The config value wins; the panoAutoOpen preference is the fallback, and false is
            // used when neither is present.
            autoOpen = options.getBoolean("panoAutoOpen", Preferences.getInstance().getBoolean("panoAutoOpen", false));
        }
	};
		
	/**
	 * Refreshes the list frame's layout once it has slid up; the null check covers a hide that
	 * cleared the frame before this ran.
	 */
	private final Animator.AnimatorListener showListAnimListener = new AnimatorListenerAdapter() {
		
		@Override
		public void onAnimationEnd(Animator animation) {
			if (itemListFrame != null) {
				AppConfig.refreshLayout(itemListFrame);
			}
		}
	};

	/**
	 * Updates are posted to the minicard's view queue. activeMinicard is checked again inside the
	 * Runnable because hideMinicardAnimListener or onDestroyView may clear it before the Runnable
	 * runs.
	 */
	private ARItem.DistanceListener arItemListener = new ARItem.DistanceListenerAdapter() {
		@Override
		public void onDistanceChanged(final ARItem item, final float distance) {
			if (activeMinicard != null) {
			    activeMinicard.post(new Runnable() {

                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setDistance(distance);
                        }
                    }
			    });
			}
		}
	};
    
	/**
	 * Tapping a row only selects the item in the AR view; showing the minicard and hiding the list
	 * happen in onTargetsChanged.
	 */
	private ArItemAdapter.Listener adapterListener = new ArItemAdapter.Listener() {
		@Override
		public void onItemClick(ArItemAdapter adapter, ARItem item) {
			if (arView != null) {
				arView.selectItem(item);
				ItemData itemData = (ItemData) item.getData();
				// Items without ItemData are reported with an empty id.
				SessionManager.getInstance().report(76, (itemData!=null)?itemData.getId():"");
			}
		}
	};
    
	/**
	 * When the slide-out ends the frame is hidden and its reference dropped, so the next
	 * showItemListSheet calls initItemList and parks it below the parent again.
	 */
	private final Animator.AnimatorListener hideListAnimListener = new AnimatorListenerAdapter() {

		@Override
		public void onAnimationEnd(Animator animation) {
			itemListShown = false;
			ViewUtils.setVisibility(itemListFrame, View.INVISIBLE);
			itemListFrame = null;
		}
	};
	
	private View.OnClickListener showListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showItemListSheet();
			SessionManager.getInstance().report(50);
		}
	};
	
	private View.OnClickListener hideListClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideItemList();
			SessionManager.getInstance().report(51);
		}
	};

	/**
	 * Clearing activeMinicard makes the next showMinicard call initMinicard, which places the card
	 * below the parent before it slides in.
	 */
	private final Animator.AnimatorListener hideMinicardAnimListener = new AnimatorListenerAdapter() {
		
		@Override
		public void onAnimationEnd(Animator animation) {
			ViewUtils.setVisibility(activeMinicard, View.INVISIBLE);
			activeMinicard = null;
		}
	};
    
	private final Animator.AnimatorListener showMinicardAnimListener = new AnimatorListenerAdapter() {
		
		@Override
		public void onAnimationEnd(Animator animation) {
			if (activeMinicard != null) {
				AppConfig.refreshLayout(activeMinicard);
			}
		}
	};
	
	/**
	 * Closing only asks the AR view to clear its selection; this listener does not hide the card
	 * itself.
	 */
	private final MinicardListener minicardListener = new MinicardListenerAdapter() {
		@Override
		public void onClose(PoiMinicardView minicard) {
			if (arView != null) {
				arView.selectItem(null);
			}
		}

		@Override
		public void onNavigate(PoiMinicardView minicard, String poiId) {
			if (arView != null) {
				// A POI id that is not among the adapter's current items gives a negative index
				// and is ignored.
				int itemPosition = itemAdapter.indexOf(poiId);
				if (itemPosition >= 0) {
					arView.selectItem((ARItem) itemAdapter.getItem(itemPosition));
				}
			}
		}

		@Override
		public void onAudioRequested(PoiMinicardView minicard, ItemData poi) {
			playPoiAudio(poi);
			SessionManager.getInstance().report(34, (poi != null) ? poi.getTitle() : "");
		}
	};
    
	/**
	 * One listener serves both buttons: next adds 1 to panoIndex, previous subtracts 1.
	 * loadPanorama disables each button at its end of the list. The loading frame fades in here
	 * and is hidden again by onPanoramaReady.
	 */
	private View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            showLoadingFrame();
            loadPanorama(panoIndex + ((v == nextButton) ? 1 : -1), null);
            SessionManager.getInstance().report((v == nextButton) ? 56 : 57);
		}
	};
    
	private final ARViewListener arViewListener = new ARViewListener() {
		@Override
		public void onPanoramaReady(JGARView view) {
		    hideLoadingFrame();
		}

		@Override
		public void onLocationChanged(final JGARView view, final GeoLocation location) {
		    // Kept so a minicard created later, in initMinicard or showMinicardFor, and
		    // onSaveInstanceState can use the last known location.
		    savedLocation = location.getPoint();
		    if (activeMinicard != null) {
		        activeMinicard.post(new Runnable() {

		            @Override
		            public void run() {
		                if (activeMinicard != null) {
		                    activeMinicard.setLocation(savedLocation, false);
		                }
		            }
		        });
		    }
		}
		
        @Override
        public void onTargetsChanged(JGARView view, ArrayList<ARItem> targets) {
		    ItemData itemData;
		    if (targets.size() > 0) {
		        ARItem targetItem = targets.get(0);
		        boolean changed = setSelectedItem(targetItem);
		        if (changed) {
		            itemData = (selectedItem == null) ? null : (ItemData) selectedItem.getData();
		            if (audioEnabled && itemData != null && (!itemData.hasAudio())) {
		                startAudioFile(itemData.getTargetAudioFile());
		            }
		            // Swallows the first change after refreshItems selects an item, because
		            // refreshItems already showed the minicard through showMinicardFor.
		            if (itemSelectPending) {
		                itemSelectPending = false;
		            } else {
		                view.setItemHighlighted(selectedItem, true);
		                showMinicard(selectedItem);
		                hideItemList();
			            SessionManager.getInstance().report(41,
					            (itemData != null) ? itemData.getId() : "");
		            }
		        } else if (selectedItem.hasDetails()) {
		            // The same item was targeted again, so a repeat selection of an item with
		            // details plays its audio guide.
		            itemData = (ItemData) selectedItem.getData();
		            playPoiAudio(itemData);
					SessionManager.getInstance().report(49, (itemData != null) ? itemData.getTitle() : "");
		        }
		    } else if (selectedItem != null) {
		        // Hide and release come first; clearing the selection last also removes the item's
		        // distance listener.
		        hideMinicard();
		        releaseAudio();
		        setSelectedItem(null);
		    }
        }

        @Override
        public void onVisibleItemsChanged(JGARView view, ArrayList<ARItem> items) {
            // The adapter mirrors the AR view's visible items. The minicard's navigation list is
            // pushed from it, or marked stale when no minicard is open.
            itemAdapter.setItems(items);
            updateNavigationList(true);
        }

        @Override
        public boolean isSelectable(JGARView view, ARItem item) {
            // Only markers carrying ItemData can be selected.
            return item.getData() != null;
        }

        @Override
        public void onOrientationChanged(JGARView view, final float heading, float range) {
            // Stored so that a minicard created later gets the current heading in initMinicard.
            compassOrientation = heading;
            if (activeMinicard != null) {
                activeMinicard.post(new Runnable() {

                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setCompassOrientation(compassOrientation);
                        }
                    }
                });
            }
        }
    };

	private final View.OnClickListener audioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The report reads audioEnabled after the toggle, so it records the new state.
            setAudioEnabled(!audioEnabled);
            SessionManager.getInstance().report(audioEnabled ? 30 : 31);
		}
	};

 	/**
 	 * Starts fully transparent and fades to opaque over 500 ms. The null listener means a
 	 * GONE-on-end listener set by hideLoadingFrame is not run again for this animation.
 	 */
 	private void showLoadingFrame() {
 	    if (loadingFrame != null) {
 	        loadingFrame.setAlpha(0.0f);
 	        loadingFrame.setVisibility(View.VISIBLE);
        	ViewUtils.setVisibility(loadingView, View.VISIBLE);
 	        loadingFrame.animate().alpha(1.0f).setDuration(500).setListener(null).start();
 	    }
 	}

	/**
	 * An item with details gets the minicard, created on first use, which is bound and slid up. An
	 * item without details hides the card. In both cases the audio controls are updated; player
	 * stays null when no card is shown, so any audio then goes through MediaPlayer.
	 */
	private void showMinicard(ARItem item) {
	    if (item != null) {
	    	JGAudioPlayer player = null;
	    	if (item.hasDetails()) {
	    		if (activeMinicard == null) {
		    		initMinicard();
	    		}
	    	    if (activeMinicard != null) {
	    	    	player = activeMinicard.getAudioPlayer();
	                View parentView = (View) activeMinicard.getParent();
	    	    	bindMinicard(item);
	    	        // Clearing the listener before cancel stops a running hide from hiding and
	    	        // dropping the card that is about to be shown, since cancel also ends the
	    	        // animation.
	    	        activeMinicard.animate().setListener(null);
	    	        activeMinicard.animate().cancel();
	    	        // Slides the card until its bottom meets the parent's bottom, e.g. parent 1200
	    	        // and card 400 give y 800. When the list sheet is open the slide waits 500 ms
	    	        // while the list moves out.
	    	        activeMinicard.animate().y(parentView.getHeight() - activeMinicard.getHeight()).
	    	                setStartDelay(itemListShown ? 500 : 0).
	    	                setDuration(400).setInterpolator(interpolator).
	    	                setListener(showMinicardAnimListener).start();
	    	    }
	    	} else {
	    		hideMinicard();
	    	}
		    updateAudioControls(player, (ItemData)item.getData());
	    }
	}

    /**
     * The player is shown only for items with audio, and only when a player exists or audio is on.
     * With no player and audio off nothing plays; otherwise the item's audio file goes to
     * playAudio.
     */
    private void updateAudioControls(JGAudioPlayer audioPlayer, ItemData itemData) {
        if (itemData != null) {
            boolean showAudioPlayer = itemData.hasAudio() && (audioPlayer != null || audioEnabled);
            ViewUtils.setVisibility(audioPlayer, showAudioPlayer ? View.VISIBLE : View.INVISIBLE);
	        if (showAudioPlayer) {
	            playAudio(itemData.getAudioFile(), audioPlayer);
	        }
        }
    }

	/**
	 * The player starts hidden and updateAudioControls decides later whether to show it. Items
	 * without a distance get -1. A stale navigation list is pushed now that a card exists.
	 */
	private void bindMinicard(ARItem item) {
		ViewUtils.setVisibility(activeMinicard.getAudioPlayer(), View.INVISIBLE);
		activeMinicard.setPoi((ItemData) item.getData());
		activeMinicard.setDistance(item.hasDistance() ? item.getDistance() : -1);
		updateNavigationList(navigationListStale);
	}
	
	/**
	 * Pushes the adapter items to the active minicard when asked. Otherwise it records whether a
	 * push is owed: a true request with no card sets the flag, and a false request clears it.
	 */
	private void updateNavigationList(boolean refreshList) {
        if (refreshList && activeMinicard != null) {
			if (navigationTextPending) {
		        activeMinicard.setNavigationListTitle(ZalvoVexManager.getInstance().getText("view_05_poi_list_nav"));
		        activeMinicard.setNavigationCatFormat(ZalvoVexManager.getInstance().getText("view_05_poi_list_cat"));
		        navigationTextPending = false;
			}
			activeMinicard.setNavigationList(itemAdapter.getItems());
			navigationListStale = false;
        } else {
			navigationListStale = refreshList;
        }
	}
	
	/**
	 * Runs only when images are loaded without error, a panorama is chosen and a repository
	 * exists. Markers are built once per panorama and cached on it. Filter type 1 takes every
	 * repository item the panorama does not exclude. Other types take the panorama's id list and
	 * skip ids the repository cannot find. The sorted list goes to the AR view, then a pending or
	 * auto-open target is selected.
	 */
	private void refreshItems() {
		ImageList imageList;
		// Process items.
		if (!imageFailed && imageReady && panoIndex != -1 && panoSession != null) {
		    Panorama panorama = ((Panorama) panoramaList.get(panoIndex));
		    ArrayList<ARItem> markerList;
		    // Markers are cached on the Panorama, so returning to a panorama reuses its list.
		    if (!panorama.isItemListReady()) {
		        List<ItemData> poiList;
		        imageList = panoSession.getImageList();
	            
		        if (panorama.getFilterType() == 1) {
	                markerList = new ArrayList<ARItem>();
	                poiList = panoSession.getItems(null);
                    for(ItemData poi : poiList) {
                        if (!panorama.isExcluded(poi.getId())) {
                            ARTargetLocation targetLocation = panorama.getTargetLocation(poi.getId());
                            // Both images come from the repository's loaded image list, which is
                            // why this waits for imageReady.
                            ARItem marker = new ARItem(poi.getName(),
                            		poi.getSubtitle(),
                            		imageList.get(poi.getImageName(6)),
                            		imageList.get(poi.getImageName(7)),
                            		targetLocation,
                            		resolvePoiPosition(poi, targetLocation));
                            markerList.add(marker);
                        }
                    }
		        } else {
	                List<String> idList = panorama.getPoiIds();
	                // Presized to the id count; ids the repository cannot resolve are skipped, so
	                // the list may end up shorter.
	                markerList = new ArrayList<ARItem>(idList.size());
                    for (String poiId : idList) {
                        ItemData poi = panoSession.findPoi(poiId);
                        if (poi != null) {
                        	ARTargetLocation targetLocation = panorama.getTargetLocation(poi.getId());
                            ARItem marker = new ARItem(poi.getName(), poi.getSubtitle(), imageList.get(poi.getImageName(6)),
                                    imageList.get(poi.getImageName(7)), targetLocation, resolvePoiPosition(poi, targetLocation));
                            markerList.add(marker);
                        }
                    }
		        }
	            // Sorts by group, then by label within a group; e.g. groups 2, 1, 1 become 1, 1,
	            // 2, with the two group-1 items ordered by label.
	            Collections.sort(markerList, (lhs, rhs) -> compareItems(lhs, rhs));
				panorama.setItems(markerList);
			}
            // Search target in updated item set.
		    ARItem targetItem = null;
            // A restored selection takes priority; auto-open picks the first sorted item only when
            // there was no bundle.
            if (pendingSelectedId != null) {
                for (ARItem item : panorama.getItems()) {
                    ItemData itemData = (ItemData) item.getData();
                    if (itemData != null && pendingSelectedId.equals(itemData.getId())) {
                        targetItem = item;
                        break;
                    }
                }
            } else if (autoOpen && !hasSavedState) {
        	    List<ARItem> list = panorama.getItems();
        	    if (list.size() > 0) {
                    targetItem = list.get(0);
        	    }
            }
		    
		    // With no markers the show-list button is removed from the layout, while an open list
		    // frame is only made invisible.
		    boolean hasItems = panorama.getItems().size() > 0;
            ViewUtils.setVisibility(showListButton, hasItems ? View.VISIBLE : View.GONE);
            if (itemListShown && itemListFrame != null) {
            	ViewUtils.setVisibility(itemListFrame, hasItems ? View.VISIBLE : View.INVISIBLE);
            }
                 
            if (arView != null) {
                // Show markers.
                arView.setItems(panorama.getItems());
                {
                    if (targetItem != null) {
                    	// Flags the selection about to be made so that onTargetsChanged does not
                    	// show the minicard again.
                    	itemSelectPending = true;
                    	if (autoOpen) {
                    	    final ARItem finalItem = targetItem;
                    	    // With auto-open the item is centred in the view after 500 ms instead
                    	    // of being selected directly.
                    	    arView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    focusItem(finalItem);
                                }
                    	        
                    	    }, 500L);
                    	    
                    	} else {
                        	arView.selectItem(targetItem);
                    	}
                        // Shows the card in place, without sliding, and then applies any saved
                        // player state to its player.
                        showMinicardFor(targetItem);
                        if (pendingAudioState != null) {
                        	ViewUtils.setVisibility(activeMinicard.getAudioPlayer(), View.VISIBLE);
                        	audioPlayer = activeMinicard.getAudioPlayer();
                        	activeMinicard.getAudioPlayer().setState(pendingAudioState);
                        	pendingAudioState = null;
                        }
                    }
                }
            }
            
            // Cleared after every full pass, so a restored selection is applied once; a pass
            // stopped by the guard keeps it for the next try.
            pendingSelectedId = null;
		}
	}
	
    /**
     * Fills the placeholders in the view's current text with the given tokens.
     */
    private void setTextWithTokens(TextView view, List tokens) {
        if (view != null) {
            view.setText(ZalvoVexManager.replacePlaceholders(view.getText().toString(), tokens));
        }
    }
    
	
	/**
	 * Resets the per-view state, reads the bundle or the navigation extras, wires views and
	 * listeners, starts the repository load and loads the first or the restored panorama. The
	 * other methods rely on the fields set here. With a null rootView or navEntry only the flags
	 * are reset, and rootView is returned either way.
	 */
	private View setupView(View rootView, final MainActivity.NavEntry navEntry, Bundle savedInstanceState) {

        minicardThresholdWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        minicardMaxWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);
        // Default audio playback policy
        audioBackground = Preferences.getInstance().getBoolean("audioBackground", false);
        audioPrepared = false;
        setHelpSection(6);
    	panoInfo = navEntry;
		imageReady = false;
		imageFailed = false;
        // Goes through setSelectedItem so that a previous selection's distance listener is
        // removed.
        setSelectedItem(null);
        minicardWidthSet = false;
        listWidthAdjusted = false;
        mediaPosition = -1;
        // Defaults to on; the setAudioEnabled call at the end applies the navigation entry's sound
        // setting.
        audioEnabled = true;
        itemSelectPending = false;
        itemListShown = false;
        navigationListStale = true;
        navigationTextPending = true;
    	
    	if (rootView != null && navEntry != null) {
    	    
			logoView = (ImageView) rootView.findViewById(R.id.logo);
			// The pano_icons text is split on a literal '|' into image names for an animated logo;
			// logoDuration defaults to 10000 ms.
			ArrayList<String> images = ZalvoVexManager.splitToStrings(ZalvoVexManager.getInstance().getText("pano_icons"), "\\|");
			int transitionDuration = Preferences.getInstance().getInt("logoDuration", 10000);
			ViewUtils.setDrawable(logoView, ViewUtils.createAnimatedDrawable(getContext(), images, transitionDuration));
	    	guideId = navEntry.getGuideId();
	        panoSession = host.createRepository(guideId, panoInfo.getProject());
    		itemAdapter = new ArItemAdapter(rootView.getContext());
    		itemAdapter.setListener(adapterListener);
    		
    		// Without a saved bundle the navigation extras are read with the same keys, so a
    		// caller can preset panorama, selection and view angles.
    		if (savedInstanceState == null) {
    		    savedInstanceState = navEntry.getExtras();
    		}
    		
    		hasSavedState = savedInstanceState != null;
    		if (hasSavedState) {
    		    pendingSelectedId = savedInstanceState.getString("selected");
    		    // Missing location keys read as 0.0, the Bundle.getDouble default.
    		    savedLocation = new GeoPoint(savedInstanceState.getDouble("location_x"),
    		            savedInstanceState.getDouble("location_y"));
    		    pendingAudioState = savedInstanceState.getBundle("audioguide");
    		} else {
    			pendingSelectedId = null;
    		}
    		
    		minicardView = (PoiMinicardView) rootView.findViewById(R.id.minicardView);
    		if (minicardView != null) {
    		    minicardView.setForcedShowDistance(true);
    		    minicardView.setListener(minicardListener);
    		    minicardView.setUsingMercatorRepresentation(true);
    		    minicardView.setNavigationGroupType(0);
    		}

	    	listViewFrame = rootView.findViewById(R.id.listViewFrame);
    		listView = (ListView) rootView.findViewById(R.id.listView);
    		if (listView != null) {
    			listView.setAdapter(itemAdapter);
    		}
    		
    		TextView titleView = (TextView) rootView.findViewById(R.id.bannerTitle);
    		boolean supportsMapLink = navEntry.hasMapLink();
    		
    		// With a map link the title shows the navigation path. Otherwise the title, or the
    		// pano banner title when the first is absent, is filled from name/value token pairs:
    		// numbered description lines, the guide name and the package.
    		if (supportsMapLink && titleView != null) {
    			ViewUtils.setText(titleView, navEntry.getNavPath());
    		} else {
        		if (titleView == null) {
        			titleView = (TextView) rootView.findViewById(R.id.bannerTitlePano);			
        		}
    			GuideItem guideItem = navEntry.getGuide();
    			List<String> tokenList = ZalvoVexManager.addNumberedLines("guide", guideItem.getDescription(), 2, new ArrayList<String>());
    			tokenList.add("guide");
    			tokenList.add(guideItem.getName());
    			tokenList.add("guidePackage");
    			tokenList.add(guideItem.getPackage());
    			setTextWithTokens(titleView, tokenList);
    			guideItem.release();
    		}

    		subTitleView = (TextView) rootView.findViewById(R.id.bannerSubTitle);
    		// The subtitle's layout text is kept as a template that loadPanorama fills for each
    		// panorama.
    		subtitleText = (subTitleView != null) ? subTitleView.getText().toString() : null;

    		loadingFrame = rootView.findViewById(R.id.loadingFrame);
    		loadingView = (ProgressBar) rootView.findViewById(R.id.loadingView);
    		showListButton = (ImageButton) ViewUtils.setOnClick(rootView.findViewById(R.id.btnShowItemList), showListClickListener);
            ViewUtils.setOnClick(rootView.findViewById(R.id.btnHideItemList), hideListClickListener);
    		
            arView = (JGARView) rootView.findViewById(R.id.arView);
            nextButton = (ImageButton) rootView.findViewById(R.id.btnNext);
			prevButton = (ImageButton) rootView.findViewById(R.id.btnPrevious);
			progressText = (TextView) rootView.findViewById(R.id.progressText);

            // Format template given the 1-based index and the total by loadPanorama.
            progressFormat = (progressText != null) ? (String) progressText.getText() : "";
            
            if (AppConfig.debugEnabled) {
                View refresh = rootView.findViewById(R.id.refreshGL);
                if (refresh != null) {
                	ViewUtils.setVisibility(refresh, View.VISIBLE);
                }
            }
            
			// Reset so that loadPanorama treats the first requested index as a change.
			panoIndex = -1;
			if (arView != null) {
		        SensorHub.init(rootView.getContext());
		        arView.setBitmapLoader(AutoRotation.getInstance());
		        // Cancels any earlier load and adds the listener before starting, so this load's
		        // callbacks reach arListener.
		        panoSession.cancelLoad();
		        panoSession.addListener(arListener);
		        panoSession.load();
				arView.setListener(arViewListener);
	            // Marker label sizes scale with the pano_scale fraction: near is 1.5 by 40, far is
	            // 2.5 by 20, each times that fraction; e.g. 0.5 gives 0.75 by 20 near and 1.25 by
	            // 10 far.
	            float labelScale = getResources().getFraction(R.fraction.pano_scale, 1, 1);
	            arView.setHeightNearARItem(1.5f * labelScale);
	            arView.setHeightFarARItem(2.5f * labelScale);
	            arView.setWidthNearARItem(40.0f * labelScale);
	            arView.setWidthFarARItem(labelScale * 20.0f);
                arView.setInteractive(true);
                
                // Prepare POV list
           	    panoramaList = PanoramaCatalog.load(navEntry.getCategory(), guideId, navEntry.getDatabase());
                // An empty catalogue leaves panoIndex at -1, so refreshItems never builds markers
                // and the page buttons get no listener.
                if (panoramaList.size() > 0) {
                	if (nextButton != null) {
                		nextButton.setOnClickListener(pageClickListener);
                	}
                	if (prevButton != null) {
                		prevButton.setOnClickListener(pageClickListener);
                	}
                	// The restored index is read under "pano" with a default of 0; the same bundle
                	// supplies zoom and angles in loadPanorama.
                	loadPanorama((savedInstanceState != null) ? savedInstanceState.getInt("pano", 0) : 0, savedInstanceState);
                }
				
				// Paging controls are visible only when there is more than one panorama.
				ViewUtils.setVisibility(nextButton, (panoramaList.size() > 1) ? View.VISIBLE : View.GONE);
				ViewUtils.setVisibility(prevButton, (panoramaList.size() > 1) ? View.VISIBLE : View.GONE);
				ViewUtils.setVisibility(progressText, (panoramaList.size() > 1) ? View.VISIBLE : View.GONE);
			}

			audioButton = (ImageButton) ViewUtils.setOnClick(rootView.findViewById(R.id.btnAudio), audioClickListener);
			// Called after audioButton is found so the button's selected state matches the entry's
			// sound setting.
			setAudioEnabled(navEntry.isSoundOn());
			
    	}
    	return rootView;
	}

	/**
	 * Slides the list frame down to the parent's bottom edge over 500 ms; hideListAnimListener
	 * then hides it and drops the reference. Does nothing once the fragment has no view.
	 */
	private void hideItemList() {
	    if (itemListFrame != null) {
	        View rootView = getView();
	    	if (rootView == null) {
	    		return;
	    	}
		    itemListFrame.animate().setListener(null);
		    itemListFrame.animate().cancel();
		    itemListFrame.animate().y(((View) itemListFrame.getParent()).getHeight()).setDuration(500).
		    setInterpolator(interpolator).setListener(hideListAnimListener).start();
		}
	}

	/**
	 * Fades out over 500 ms and sets the frame and spinner to GONE only when the fade ends.
	 */
	private void hideLoadingFrame() {
 	    if (loadingFrame != null) {
 	        loadingFrame.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					loadingFrame.setVisibility(View.GONE);
					ViewUtils.setVisibility(loadingView, View.GONE);
				}
 	        	
 	        }).start();
 	    }
	}
    
	/**
	 * Slides the card below the parent over 400 ms with no delay; hideMinicardAnimListener then
	 * hides it and clears activeMinicard. Does nothing once the fragment has no view.
	 */
	private void hideMinicard() {
	    if (activeMinicard != null) {
	        View rootView = getView();
	    	if (rootView == null) {
	    		return;
	    	}
	        activeMinicard.animate().setListener(null);
	        activeMinicard.animate().cancel();
	        activeMinicard.animate().y(((View) activeMinicard.getParent()).getHeight()).
	                setStartDelay(0).
	                setDuration(400).setInterpolator(interpolator).
	                setListener(hideMinicardAnimListener).start();
	    }
	}

	/**
	 * Makes listViewFrame the active frame, scrolls the list to the top and parks the frame just
	 * below the parent so that showItemListSheet can slide it up. On wide parents the width is
	 * capped the same way as the minicard's.
	 */
	private void initItemList() {
		itemListFrame = listViewFrame;
		if (itemListFrame != null) {
			if (listView != null) {
				listView.setSelectionFromTop(0, 0);	
			}
	        View parentView = (View) itemListFrame.getParent();
	        itemListFrame.setY(parentView.getHeight());
	        itemListFrame.setVisibility(View.VISIBLE);
    		if (!listWidthAdjusted && parentView.getWidth() > AutoRotation.getInstance().getScale() * minicardThresholdWidth) {
    		    RelativeLayout.LayoutParams listFrameParams = (RelativeLayout.LayoutParams) itemListFrame.getLayoutParams();
    		    listFrameParams.width = (int) (AutoRotation.getInstance().getScale() * minicardMaxWidth);
    		    itemListFrame.setLayoutParams(listFrameParams);
    		}
		}
	}
	
	/**
	 * Makes minicardView the active card, gives it the last heading and location, parks it below
	 * the parent for the slide-in and widens it on wide parents.
	 */
	private void initMinicard() {
		activeMinicard = minicardView;
		if (activeMinicard != null) {
	        View parentView = (View) activeMinicard.getParent();
	        activeMinicard.setCompassOrientation(compassOrientation);
            if (savedLocation != null) {
                activeMinicard.setLocation(savedLocation, false);
            }
	        activeMinicard.setY(parentView.getHeight());
	        activeMinicard.setVisibility(View.VISIBLE);
    		if (!minicardWidthSet && parentView.getWidth() > AutoRotation.getInstance().getScale() * minicardThresholdWidth) {
    		    RelativeLayout.LayoutParams minicardParams = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
    		    minicardParams.width = (int) (AutoRotation.getInstance().getScale() * minicardMaxWidth);
    		    activeMinicard.setLayoutParams(minicardParams);
    		}
		}
	}
	
	/**
	 * Centres the item in the AR view, passing true for both flags.
	 */
	private void focusItem(ARItem item) {
		arView.centerItem(item, true, true);
	}
    
	/**
	 * Does nothing when index equals panoIndex. Otherwise it sets the subtitle, image, north
	 * offset, field of view and limits, and the orientation (from the bundle when one is given,
	 * else the panorama's initial angles). It then updates the paging controls and rebuilds the
	 * markers.
	 */
	private void loadPanorama(int index, Bundle savedInstanceState) {
	    if (panoIndex != index) {
	        panoIndex = index;
	        if (arView != null) {
	            Panorama panorama = ((Panorama) panoramaList.get(panoIndex));
	            String text = panorama.getTitle();
	            List<String> tokenList = ZalvoVexManager.addNumberedLines("panoTitle", text, 2, new ArrayList<String>());
	            tokenList.add("panoTitle");
	            tokenList.add(text);
	            ViewUtils.setText(subTitleView, ZalvoVexManager.replacePlaceholders(subtitleText, tokenList));
	            ViewUtils.setSelected(subTitleView, true);
				arView.setPanorama(panorama.getImage());
	            arView.setOffsetNorth(panorama.getOffsetNorth());
	            arView.setFOV(panorama.getFov());
	            arView.setHorizontalLimits(panorama.getMinHorizontal(), panorama.getMaxHorizontal());
	            arView.setVerticalLimits(panorama.getMinVertical(), panorama.getMaxVertical());
	            arView.setZoomLimits(panorama.getMinZoom(), panorama.getMaxZoom());
	            if (savedInstanceState != null) {
	            	// Zoom is only set from a bundle; without one this code leaves the view's
	            	// current zoom unchanged.
	            	arView.setZoom(savedInstanceState.getFloat("zoom", 1.0f), false);
		            arView.setOrientation(savedInstanceState.getFloat("hAngle", panorama.getInitialHorizontalAngle()), savedInstanceState.getFloat("vAngle", panorama.getInitialVerticalAngle()));
	            } else {
	                arView.setOrientation(panorama.getInitialHorizontalAngle(), panorama.getInitialVerticalAngle());
	            }
		        arView.setCameraPoint(panorama.getCameraPoint());
	            arView.setRangeVision(panorama.getRangeVision());
	        }
	        // E.g. with 3 panoramas at index 2, next is disabled, previous is enabled, and the
	        // text is formatted with 3 and 3.
	        ViewUtils.setEnabled(nextButton, panoIndex < panoramaList.size() - 1);
			ViewUtils.setEnabled(prevButton, panoIndex > 0);
			ViewUtils.setText(progressText, String.format(progressFormat, panoIndex + 1, panoramaList.size()));
	        refreshItems();
	    }
	}
    
	/**
	 * Shows the card in place, without the slide used by showMinicard, for a selection made by
	 * refreshItems. Width is adjusted on the next layout pass, after which the listener removes
	 * itself. A running animation is cancelled with its listener cleared first, so a pending hide
	 * cannot hide the card again.
	 */
	private void showMinicardFor(final ARItem item) {
		activeMinicard = minicardView;
		if (activeMinicard != null) {
			ViewUtils.setVisibility(activeMinicard, View.VISIBLE);
			if (!minicardWidthSet) {
				activeMinicard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
		        		if (((View) activeMinicard.getParent()).getWidth() > AutoRotation.getInstance().getScale() * minicardThresholdWidth) {
		        		    RelativeLayout.LayoutParams minicardParams = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
		        		    minicardParams.width = (int) (AutoRotation.getInstance().getScale() * minicardMaxWidth);
		        		    activeMinicard.setLayoutParams(minicardParams);
		        		}
		        		ViewUtils.removeOnGlobalLayoutListener(minicardView, this);
					}
				});
			}
            if (savedLocation != null) {
                activeMinicard.setLocation(savedLocation, false);
            }
			bindMinicard(item);
			updateAudioControls(activeMinicard.getAudioPlayer(), (ItemData) item.getData());
		    activeMinicard.animate().setListener(null);
	        activeMinicard.animate().cancel();
		}
	}
	
	/**
	 * Creates the fragment with no arguments; setupView reads its data from getNavEntry.
	 */
	public static PanoFragment newInstance() {
		PanoFragment fragment = new PanoFragment();
		return fragment;
	}

	/**
	 * Releases current audio, then plays a local file through a new MediaPlayer. Preparation is
	 * asynchronous; once prepared the player seeks to mediaPosition (0 here) and starts, and it
	 * releases itself on completion. Returns false for a null or missing file or an IOException
	 * while opening it or setting the source.
	 */
	private boolean startAudioFile(File file) {
		releaseAudio();
        if (file != null && file.exists()) {
        	try (FileInputStream inputStream = new FileInputStream(file)) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(inputStream.getFD());
				mediaPosition = 0;
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						synchronized(this) {
							// Reads the field rather than the callback argument, so a player
							// released in the meantime, with the field now null, is not started.
							if (PanoFragment.this.mediaPlayer != null) {
								PanoFragment.this.mediaPlayer.seekTo(PanoFragment.this.mediaPosition);
								PanoFragment.this.mediaPlayer.start();
							}
						}
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						PanoFragment.this.releaseAudio();
					}
				});
				mediaPlayer.prepareAsync();
				return true;
			} catch (IOException e) {
			}
        }
        return false;
	}
	
	/**
	 * Without a minicard player the file goes to startAudioFile. With one, current audio is
	 * released and the file is loaded into that player, which becomes this.audioPlayer, with
	 * audioEnabled passed along. Returns true only when a load was started.
	 */
	private boolean playAudio(File file, JGAudioPlayer audioPlayer) {
		if (audioPlayer == null) {
			return startAudioFile(file);
		} else {
			releaseAudio();
	        if (file != null && file.exists()) {
				this.audioPlayer = audioPlayer;
				audioPlayer.loadFile(file, audioEnabled);
				return true;
			}
		}
		
        return false;
	}
	
    /**
     * Offsets within 0.001 on both axes count as none and keep the original ItemData; otherwise a
     * new ItemData carries them. E.g. offsets 0.0005 and -0.0002 keep the original, while 0.01 and
     * 0 produce a new one.
     */
    private ItemData resolvePoiPosition(ItemData poiData, ARTargetLocation position) {
        if (position == null || (Math.abs(position.getOffsetX()) <= 0.001 && Math.abs(position.getOffsetY()) <= 0.001)) {
            return poiData;
        }
        return new ItemData(poiData, position.getOffsetX(), position.getOffsetY());
    }

    /**
     * Stores the flag, mirrors it on the button and the host, and stops current audio when turned
     * off; turning audio on does not start playback here.
     */
    private void setAudioEnabled(boolean audioEnabled) {
    	this.audioEnabled = audioEnabled;
    	ViewUtils.setSelected(audioButton, audioEnabled);
        if (host != null) {
        	host.setSoundEnabled(audioEnabled, false);
        }
        if (!audioEnabled) {
        	releaseAudio();
        }
	}

	/**
	 * Orders markers by ascending group, and by compareLabel within the same group.
	 */
	private static int compareItems(ARItem item1, ARItem item2) {
    	int result;
        if (item1.getGroup() == item2.getGroup()) {
            result = item1.compareLabel(item2);
        } else {
            result = Integer.compare(item1.getGroup(), item2.getGroup());
        }
        return result;

    }
	
	/**
	 * Moves the distance listener from the old selection to the new one, so only the selected item
	 * sends distance updates to the minicard. Returns true when the selection changed, including
	 * to or from null; passing the current item does nothing and returns false.
	 */
	private boolean setSelectedItem(ARItem item) {
	    final ARItem current = selectedItem;
	    boolean same = current == item;
	    if (!same) {
	        if (current != null) {
	            if (current.hasDistance()) {
	                // selectedItem is still the old item here, the same object as current.
	                selectedItem.removeDistanceListener(arItemListener);
	            }
	        }
	        if (item != null) {
	            if (item.hasDistance()) {
	                item.addDistanceListener(arItemListener);
	            }
	        }
	        selectedItem = item;
	    }
        return !same;
	}
	
    @Override
    protected String getScreenName() {
        return "PanoFragment";
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container; setupView fills in the views and returns
		// the same root.
		View rootView = inflater.inflate(R.layout.fragment_jgview_05_pano, container, false);
		return setupView(rootView, getNavEntry(), savedInstanceState);
	}
    
    /**
     * Releases audio, then detaches and releases the adapter, the AR view, the repository and the
     * minicard. Clearing activeMinicard and itemListFrame makes pending posts and animation
     * callbacks skip their work.
     */
    @Override
	public void onDestroyView() {
		releaseAudio();
	    if (listView != null) {
		    listView.setAdapter(null);    	
		}
        itemAdapter.release();
        if (arView != null) {
        	arView.release();
        }
		activeMinicard = null;
		itemListFrame = null;
		if (panoSession != null) {
			host.releaseRepository(panoSession); 
			panoSession = null;
		}
		if (minicardView != null) {
    	    minicardView.release();
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are read back by setupView and loadPanorama. Values tied to the view are
		// saved only when the AR view exists, and no selection is stored as an empty string.
		outState.putInt("pano", panoIndex);
		
        if (arView != null) {
    		outState.putFloat("hAngle", arView.getHorizontalOrientation());
            outState.putFloat("vAngle", arView.getVerticalOrientation());
    		outState.putString("selected", (selectedItem != null) ? ((ItemData) selectedItem.getData()).getId() : "" );
            outState.putFloat("zoom", arView.getZoom());
            if (savedLocation != null) {
                outState.putDouble("location_x", savedLocation.x);
                outState.putDouble("location_y", savedLocation.y);
            }
            if (audioPlayer != null) {
            	outState.putBundle("audioguide", audioPlayer.getState());
            }
        }
	}

	@Override
	public void onStart() {
        // Starts the logo fade-in and resumes AR rendering.
        ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        if (arView != null) {
        	arView.onResume();
        }
        // Audio resumes when POI audio was prepared through showPoi or when background audio is
        // off; audioPrepared is then cleared.
        if (audioPrepared || (audioBackground == false)) {
        	startAudio();
        	audioPrepared = false;
        }
        
		super.onStart();
	}

	@Override
	public void onStop() {
        ViewUtils.stopAnimation(logoView);
		if (arView != null) {
		    arView.onPause();
		}
		// Same condition as onStart, so audio is stopped only where onStart would restart it.
		if (audioPrepared || (audioBackground == false)) {
			stopAudio();
		}
		super.onStop();
	}
	
	@Override
	protected void stopAudio() {
        if (audioPlayer == null) {
        	releaseAudio();
        } else {
        	audioPlayer.releaseKeepingState(audioPrepared);
        }
	}

	@Override
	protected void startAudio() {
        if (audioPlayer != null) {
        	audioPlayer.restorePlayback();
        }
	}
	
	@Override
	protected void releaseAudio() {
        if (audioPlayer != null) {
            synchronized(this) {
                audioPlayer.stopPlayback();
                audioPlayer = null;
            }
        } else if (mediaPlayer != null) {
	    	synchronized(PanoFragment.this) {
	    		mediaPlayer.stop();
	    		mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				mediaPosition = -1;
			}
	    }
	}

	/**
	 * Only items flagged with an audio guide reach loadAudioFor; null does nothing.
	 */
	private void playPoiAudio(ItemData poiData) {
        if (poiData != null) {
            if (poiData.hasAudioGuide()) {
            	loadAudioFor(poiData.getTitle(), poiData.getRange());
            }
        }
    }
    
	/**
	 * Passes the title, range, navigation entry, path and map target to the base class's showPoi;
	 * its result decides whether onStart and onStop treat audio as prepared.
	 */
	private void loadAudioFor(String title, int rangeMeters) {
        final MainActivity.NavEntry navEntry = panoInfo;
        if (navEntry != null) {
        	audioPrepared = super.showPoi(title, rangeMeters, navEntry, navEntry.getNavPath(), panoInfo.getMapTarget(), false);
        }
    }

    /**
     * The flag is set first, so further taps do nothing until hideListAnimListener clears it. The
     * frame is created on first use and slides up over 800 ms until its bottom meets the parent's;
     * e.g. parent 1000 and frame 600 give y 400.
     */
    private void showItemListSheet() {
        if (!itemListShown) {
	        itemListShown = true;

        	if (itemListFrame == null) {
        		initItemList();
        	}
        	if (itemListFrame != null) {
		        View parentView = (View) itemListFrame.getParent();
		        itemListFrame.animate().setListener(null);
		        itemListFrame.animate().cancel();
		        itemListFrame.animate().y(parentView.getHeight() - itemListFrame.getHeight()).
		        setDuration(800).setInterpolator(interpolator).
		        setListener(showListAnimListener).start();
        	}
	   }
	}
	
	@Override
	public boolean isFullScreen() {
		// The screen always asks for full-screen mode.
		return true;
	}
	
    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        // Only delegates to the base class.
        super.onVisibilityChanged(isVisible);
    }
}
