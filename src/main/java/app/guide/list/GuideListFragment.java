/*
 * Shows a guide's points of interest as a searchable, filterable list with an optional "near me"
 * location mode. setupView reads the navigation entry to fill the banner, styles the search box
 * and shows a loading overlay. It then asks the host for a repository and registers guideListener
 * before loading it. When the repository reports its config, controls are shown or hidden; when
 * items load, a sorted PoiListAdapter is built, combo filter buttons are rebuilt from a tag list
 * in the options, the adapter is bound and the overlay fades out. Search text, combo selection and
 * location updates all feed that same adapter, and onDestroyView releases the locator, repository,
 * adapter and combos.
 */
package app.guide.list;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import app.fragment.BaseFragment;
import listeners.ComboListener;

import com.meldetec.rutando.jg.JGView_00.JGComboView;
import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.intro.MainActivity;

import app.guides.GuideItem;
import app.guides.GuideRepository;
import guide.ItemData;
import model.Poi;
import guide.GuideListener;
import guide.GuideListenerAdapter;

import result.RepositoryResult;

import a2.LocationListener;
import a2.LocationTracker;

import poiadapter.PoiAdapter;

import poi.PoiListAdapter;

import app.template.ProviderConfig;

import geo.GeoLocation;

import app.config.Preferences;

import app.zalvovex.ZalvoVexManager;
import app.zalvovex.JsonObject;
import app.zalvovex.ListUtils;
import app.zalvovex.ViewUtils;

public class GuideListFragment extends BaseFragment {

    /**
     * Handed to each combo button in addComboView, so a selection on any of them goes through the
     * same single-selection logic.
     */
    private ComboListener comboListener;
    private GuideListener guideListener;
    private MainActivity.NavEntry guideInfo;
    /**
     * Obtained from host.createRepository in setupView and returned with host.releaseRepository in
     * onDestroyView, after which it is null.
     */
    private GuideRepository poiManager;
    private ProviderConfig provider;
    private PoiAdapter adapter;
    /**
     * Created lazily by requestLocation; refreshNearMeState releases it and sets it back to null
     * when near-me is switched off, while onStart and onStop only resume and pause it.
     */
    private LocationTracker locator;
    private int guideId;
    private ImageView logo;
    private ImageButton hideKeyboardButton;
    private ImageButton qrButton;
    private LinearLayout filterPanel = null;
    /**
     * Combo buttons currently added to filterPanel; it is allocated by ListUtils.ensureCapacity in
     * refreshComboViews, so it stays null until a tag list has been resolved.
     */
    private ArrayList comboViews;
    /**
     * Options key under which the comma-separated tag list for the combo buttons is stored; set to
     * combo_list when the config leaves it empty.
     */
    private String filterTag;
    private View loadingFrame;
    private ProgressBar loadingView;
    private View locatingView;
    private View nearMeView;
    /**
     * Current near-me radius, where 0 or less means off; defaultRadius is the value the toggle
     * switches back on to.
     */
    private int nearMeRadius;
    private int defaultRadius;
    private TextView nearMeTitle;
    private SearchView searchView;
    private ListView listView = null;
    /**
     * Mirrors the search box focus so clearSearchFocus only acts while the box is focused.
     */
    private boolean searchFocused = false;
    /**
     * Points resolved from the filterTag list; while null, refreshComboViews builds no combo
     * buttons.
     */
    private List pois = null;

    public static GuideListFragment newInstance() {
        GuideListFragment fragment = new GuideListFragment();
        return fragment;
    }

    /**
     * Both listeners are built here and read fields such as adapter and comboViews when called, so
     * they work once setupView and the load callbacks have assigned them.
     */
    public GuideListFragment() {
        comboListener = new ComboListener() {
            @Override
            public void onSelectionChanged(JGComboView comboView, String key) {
                // Desselecciona los demás (si los hay)
                for (JGComboView cb : (ArrayList<JGComboView>) comboViews)
                    if (cb != comboView)
                        cb.resetSelection();
                // Filters after resetting the other combos; before items have loaded there is no
                // adapter and the selection only changes the buttons.
                if (adapter != null)
                    adapter.filterByKey(key);
            }
        };

        guideListener = new GuideListenerAdapter() {
            // Runs when the repository's config is read; nearMeView is made invisible when the
            // simulated option is true.
            @Override
            public void onConfigLoaded(GuideRepository repository, JsonObject storeOptions) {
                // Ocultar controles según las opciones
                ViewUtils.setVisibility(nearMeView, storeOptions.getBoolean("simulated", false) ?
                        View.INVISIBLE : View.VISIBLE);
                // The qrreader store option decides, with the qrReader preference passed as its
                // default; the button is shown only when the result is true.
                ViewUtils.setVisibility(qrButton, !storeOptions.getBoolean("qrreader",
                        Preferences.getInstance().getBoolean("qrReader", false)) ?
                        View.INVISIBLE : View.VISIBLE);
                if (searchView != null) {
                    // Numeric repositories search by number, so the hint changes and the keyboard
                    // switches to digits.
                    if (poiManager.isNumeric()) {
                        // En modo númerico, eliminar información sobre búsqueda por nombre
                        searchView.setQueryHint(getContext().getString(R.string.search_name_poi_numeric));
                        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                }
                // No hay un segundo nivel de filtro definido
                if (ZalvoVexManager.isNullOrEmpty(filterTag))
                    filterTag = "combo_list";
            }
            // Runs when items finish loading; a null result leaves any previous adapter in place,
            // but the loading overlay still fades out.
            @Override
            public void onLoaded(GuideRepository repository, RepositoryResult result) {
                // Construir el adaptador con los elementos ordenados
                if (result != null) {
                    // Items come from getItems with options true and are sorted with radius 0; the
                    // empty filter that follows shows the full list before any query.
                    adapter = new PoiListAdapter(
                            sortByDistance(poiManager.getItems(new ItemData.Options(true)), 0),
                            0, getActivity());
                    adapter.getFilter().filter("");
                    if (!ZalvoVexManager.isNullOrEmpty(filterTag)) {
                        // Resolved before bindAdapter so refreshComboViews sees the new list.
                        pois = resolvePois(filterTag);
                    }
                    bindAdapter();
                }
                fadeOutLoading();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // provider must be set before setupView, which reads isRoot() from it. getNavEntry()
        // must be non-null here.
        provider = getNavEntry().getProvider();
        View v = inflater.inflate(R.layout.fragment_jgview_04_list, container, false);
        // Bind the interface
        return setupView(v, getNavEntry());
    }

    /**
     * Only sets the help section when the view or the entry is null. Otherwise it fills the
     * banner, configures search, the list and the loading overlay, then creates and loads the
     * repository and applies the near-me state.
     */
    protected View setupView(View view, MainActivity.NavEntry navInfo) {

        setHelpSection(4);

        if (view != null && navInfo != null) {

            // Evitar salir si no se puede
            View backBanner = view.findViewById(R.id.back_banner);
            // provider was assigned in onCreateView just before this call; back_banner is marked
            // selected when the provider is not the root one.
            ViewUtils.setSelected(backBanner, !provider.isRoot());

            guideInfo = navInfo;

            // Poner la imagen del producto
            logo = (ImageView)view.findViewById(R.id.logo);
            // guide_list_icons holds images separated by |; they become one animated drawable
            // timed by the logoDuration preference, 10000 when unset.
            ArrayList<String> icons = ZalvoVexManager.splitToStrings(ZalvoVexManager.getInstance().getText("guide_list_icons"), "\\|");
            ViewUtils.setDrawable(logo, ViewUtils.createAnimatedDrawable(getContext(), icons, Preferences.getInstance().getInt("logoDuration", 10000)));

            guideId = guideInfo.getGuideId();
            // Configurar los textos y botones
            if (guideInfo.hasBannerTexts()) {
                // Texts computed on an earlier visit are reused as stored in the entry.
                ViewUtils.setText((TextView) view.findViewById(R.id.bannerTitle), guideInfo.getBannerTitle());
                ViewUtils.setText((TextView) view.findViewById(R.id.bannerTitle2), guideInfo.getBannerTitle2());
                ViewUtils.setText((TextView) view.findViewById(R.id.bannerSubTitle), guideInfo.getBannerSubtitle());
            } else {
                // Obtener la guía
                GuideItem guideItem = guideInfo.getGuide();
                // Reemplazo en descripciones
                List<String> values = new ArrayList<String>();
                // Replacement values are appended as key then value, for example guide followed by
                // the guide name and guidePackage followed by its package, after the numbered
                // description lines.
                values = ZalvoVexManager.addNumberedLines("guide", guideItem.getDescription(), 2, values);
                values.add("guide");
                values.add(guideItem.getName());
                values.add("guidePackage");
                values.add(guideItem.getPackage());
                // Guardar los textos resultantes
                guideInfo.setBannerTitle(applyGuideText((TextView) view.findViewById(R.id.bannerTitle), values));
                guideInfo.setBannerTitle2(applyGuideText((TextView) view.findViewById(R.id.bannerTitle2), values));
                guideInfo.setBannerSubtitle(applyGuideText((TextView) view.findViewById(R.id.bannerSubTitle), values));
                // Liberar la guía
                guideItem.release();
            }
            // Ocultar controles
            hideKeyboardButton = (ImageButton)view.findViewById(R.id.btnHideKeyboard);
            // Hidden until the search box gains focus.
            ViewUtils.setVisibility(hideKeyboardButton, View.INVISIBLE);
            qrButton = (ImageButton)view.findViewById(R.id.btnQR);
            // Hidden until onConfigLoaded decides from the store options.
            ViewUtils.setVisibility(qrButton, View.INVISIBLE);
            // Configurar el widget de búsqueda
            searchView = (SearchView) view.findViewById(R.id.searchView);
            if (searchView != null) {
                // The search view's inner parts have no public ids, so they are looked up by name
                // at runtime; getIdentifier returns 0 for a name it cannot find.
                int buttonId = getContext().getResources().getIdentifier("android:id/search_button", null, null);
                ViewUtils.setChildImage(searchView, buttonId, R.drawable.p4_btn_buscar);
                buttonId = getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
                ViewUtils.setChildImage(searchView, buttonId, R.drawable.p4_btn_cerrar_buscar);
                buttonId = getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
                ViewUtils.setChildImage(searchView, buttonId, R.drawable.p4_btn_buscar);
                int srcTextId = getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                EditText src = (EditText) ViewUtils.findView(searchView, srcTextId);
                if (src != null) {
                    // Ajustar texto (si existe)
                    src.setTextColor(ViewUtils.getColor(getContext(), R.color.poi_search_selected));
                    src.setHintTextColor(ViewUtils.getColor(getContext(), R.color.poi_search));
                    src.setTypeface(ZalvoVexManager.getInstance().getTypeface(getContext().getString(R.string.fntDINCondMedium)));
                    src.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.view_04_search_title));
                    // Ajustar altura
                    ViewGroup.LayoutParams params = src.getLayoutParams();
                    // The text field takes its parent's layout height so it fills the row it sits
                    // in.
                    params.height = ((View) src.getParent()).getLayoutParams().height;
                    src.setLayoutParams(params);
                }
                // Query changes refilter the adapter as the user types; the box starts with an
                // empty query.
                searchView.setOnQueryTextListener(queryListener);
                searchView.setQuery("", false);
                if (hideKeyboardButton != null)
                    hideKeyboardButton.setOnClickListener(clearFocusListener);
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Focus drives the hide-keyboard button, and losing focus by any route
                        // also hides the soft keyboard.
                        searchFocused = hasFocus;
                        ViewUtils.setVisibility(hideKeyboardButton, hasFocus ? View.VISIBLE:View.INVISIBLE);
                        if (!hasFocus) {
                            // Para quitarlo en caso de que el foco se pierda de otra manera
                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }
                    }
                });
                // Configurar el resto (lista, panel de filtros, cargando)
                listView = (ListView) view.findViewById(R.id.listView);
                filterPanel = view.findViewById(R.id.filterPanel);
                loadingFrame = view.findViewById(R.id.loadingFrame);
                loadingView = view.findViewById(R.id.loadingView);
                // Mostrar el cargando
                fadeInLoading();
            }

            // Recuperar el repositorio
            poiManager = host.createRepository(guideId, guideInfo.getProject());
            // Recibir cambios
            poiManager.addListener(guideListener);
            // The listener is added before load so the config and load callbacks reach
            // guideListener.
            poiManager.load();
            // Mostrar mi posición si lo ha solicitado
            nearMeRadius = guideInfo.getLocationMode();
            // Example: a location mode of 0 starts with near-me off and a toggle radius of 2; a
            // mode of 5 starts on and toggles between 5 and 0.
            defaultRadius = nearMeRadius != 0 ? nearMeRadius : 2;
            locatingView = view.findViewById(R.id.locatingView);
            nearMeView = ViewUtils.setOnClick(view.findViewById(R.id.viewNearMe), nearMeClickListener);
            nearMeTitle = (TextView) view.findViewById(R.id.NearMeTitle);
            // Runs last because it reads nearMeView, nearMeTitle and locatingView; when near-me is
            // on it may start location or a permission request right away.
            refreshNearMeState();
        }
        return view;
    }

    /**
     * Link the adapter with list view and control view
     */
    public void bindAdapter() {
        // Can be called before the adapter exists; each step is skipped when its view or the
        // adapter is null.
        if (listView != null)
            listView.setAdapter(adapter);
        if (filterPanel != null)
            refreshComboViews();
        if (adapter != null) {
            // Only selectable points open, using their card and list mode.
            adapter.setSelectionListener(new PoiAdapter.SelectionListener() {
                @Override
                public void onSelected(PoiAdapter adapter, ItemData poi) {
                    if (poi != null && poi.isSelectable())
                        openPoi(poi.getCard(), poi.getListMode());
                }
            });
        }
    }

    @Override
    protected String getScreenName() {
        return "GuideListFragment";
    }

    /**
    * La vista va a esconderse o autodestruirse
    */
    @Override
    public void onDestroyView() {
        // The locator is released but not nulled; the repository goes back to the host and is
        // nulled, so a later view creates a new one.
        if (locator != null)
            locator.release();
        if (poiManager != null) {
            host.releaseRepository(poiManager);
            poiManager = null;
        }
        // The adapter is detached and reset, and the combos removed, before the base class tears
        // down the view.
        releaseAdapter();
        removeComboViews();
        super.onDestroyView();
    }

    /**
     * Goes through clearFocusListener with a null view, and does nothing when the box is not
     * focused.
     */
    private void clearSearchFocus() {
        if (searchFocused)
            clearFocusListener.onClick(null);
    }

    private void removeComboViews() {
        // Only the combos this fragment added are removed; the list object itself is kept for
        // reuse.
        if (filterPanel != null && comboViews != null) {
            for (JGComboView cb : (ArrayList<JGComboView>)comboViews)
                filterPanel.removeView(cb);
            comboViews.clear();
        }
    }

    private void releaseAdapter() {
        if (adapter != null) {
            // The selection listener is cleared before reset so the adapter stops calling back
            // into this fragment.
            adapter.setSelectionListener(null);
            adapter.reset();
        }
    }

    /**
     * Reads a comma-separated tag list from the repository options under tagId and looks up each
     * tag, skipping unknown ones; for example a list a,b,c where only a and c exist gives two
     * points. Returns null when splitToStrings yields null.
     */
    private ArrayList resolvePois(String tagId) {
        String tagsList = poiManager.getOptions() != null ? poiManager.getOptions().getString(tagId) : null;
        ArrayList tags = ZalvoVexManager.splitToStrings(tagsList, ",");
        if (tags != null) {
            ArrayList pois = new ArrayList(tags.size());
            for (String tag : (ArrayList<String>)tags) {
                Poi poi = poiManager.findPoi(tag);
                if (poi != null)
                    pois.add(poi);
            }
            return pois;
        }
        return null;
    }


    /**
     * Fades the overlay to transparent over 500 ms, then sets it and the progress bar to GONE so
     * they leave the layout.
     */
    private void fadeOutLoading() {
        if (loadingFrame != null) {
            loadingFrame.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingFrame.setVisibility(View.GONE);
                            ViewUtils.setVisibility(loadingView, View.GONE);
                        }
                    })
                    .start();
        }
    }

    /**
     * filterPanel and comboViews must be non-null. The layout is inflated straight into
     * filterPanel, so the new combo is its last child.
     */
    private void addComboView(Poi poi) {
        // Botones filtro superiores
        LayoutInflater.from(filterPanel.getContext())
                .inflate(R.layout.jgview_04_poi_list_combo, filterPanel, true);
        JGComboView comboView = (JGComboView)filterPanel.getChildAt(filterPanel.getChildCount() - 1);
        comboView.setListener(comboListener);
        comboView.setItem(poi);
        comboViews.add(comboView);
    }

    private void refreshComboViews() {
        // Reconstruir los combos de filtro
        if (pois != null) {
            // comboViews is created or grown to fit the points, old combos are removed, then one
            // combo is added per point in list order.
            comboViews = ListUtils.ensureCapacity(comboViews, pois.size());
            removeComboViews();
            for (Poi poi : (List<Poi>)pois)
                addComboView(poi);
        }
    }

    // Después de arrancar, mandar a ubicarme
    private void requestLocation() {
        // Reuses an existing locator, and the locating indicator stays visible until a position
        // arrives.
        if (locator == null)
            locator = new LocationTracker(getContext());
        ViewUtils.setVisibility(locatingView, View.VISIBLE);
        locator.setThreshold(0.5F);
        locator.start(new LocationListener() {
            @Override
            public void onLocatingChanged(LocationTracker tracker, boolean isLocating, boolean hasLocation) {
                // The adapter is told whether a position exists, and the indicator hides once one
                // does.
                if (adapter != null)
                    adapter.setLocationEnabled(hasLocation);
                ViewUtils.setVisibility(locatingView, hasLocation ? View.INVISIBLE : View.VISIBLE);
            }
            @Override
            public void onLocationUpdated(LocationTracker tracker, GeoLocation location, float moved) {
                if (adapter != null)
                    adapter.setLocation(location);
            }
        }, 2);
    }

    @Override
    public void onStart() {
        // Resumes a locator kept from before onStop; with near-me off it is null and nothing
        // resumes.
        if (locator != null)
            locator.resume();
        // Arrancar la animación del logo
        ViewUtils.startAnimation(logo, getContext(), android.R.anim.fade_in, 500, 500);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Detener el localizador (si funcionaba)
        clearSearchFocus();
        if (locator != null)
            locator.pause();
        ViewUtils.stopAnimation(logo);
        super.onStop();
    }

    /**
     * Submitting only clears the search focus and reports the event as handled; each text change
     * refilters the adapter.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Esconder el teclado (cerrar la operación)
            searchView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Filtrado al vuelo
            if (adapter != null)
                adapter.getFilter().filter(newText);
            return true;
        }
    };

    /**
     * Focus moves to the fragment's root view before the search box is cleared, and the focus
     * change then hides the keyboard and the hide button through the listener set in setupView.
     */
    View.OnClickListener clearFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cerrar el teclado
            if (searchView != null) {
                getView().requestFocus();
                searchView.clearFocus();
            }
        }
    };

    View.OnClickListener nearMeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Alternar entre el radio por defecto y desactivado
            nearMeRadius = nearMeRadius == 0 ? defaultRadius : 0;
            if (host != null) {
                host.setLocationMode(nearMeRadius, false);
            }
            refreshNearMeState();
        }
    };

    // Actualizar el estado de "cerca de mí"
    private void refreshNearMeState() {
        // A radius of 0 or less means off. Turning it off releases and clears locator, so the next
        // enable creates a new one.
        boolean enabled = nearMeRadius > 0;
        if (enabled) {
            // With permission the locator starts now; otherwise, on Android 6 and above, the
            // permission is requested with code 1 and onRequestPermissionsResult continues.
            if (ViewUtils.hasPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocation();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
        } else {
            if (locator != null)
                locator.release();
            locator = null;
            if (adapter != null)
                adapter.setLocationEnabled(false);
            ViewUtils.setVisibility(locatingView, View.INVISIBLE);
        }
        // Selection state and title text follow the toggle whether or not location actually
        // starts.
        ViewUtils.setSelected(nearMeView, enabled);
        ViewUtils.setText(nearMeTitle, ZalvoVexManager.getInstance().getText(enabled ? "guide_nearme_on" : "guide_nearme_off"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Only request code 1 from refreshNearMeState is handled; an empty result means the
        // request was interrupted.
        if (requestCode == 1) {
            if (grantResults.length == 0) {
                // Solicitud interrumpida
                return;
            }
            // A denial offers, through a confirm dialog, to open the app's settings; a grant
            // starts location.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ZalvoVexManager.getInstance().showConfirmDialog("view_04_alert_gps_permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                }, null, getActivity());
            } else {
                requestLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens this app's details page in system settings with request code 2, which onActivityResult
     * checks.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from settings, location starts only if the permission is now granted; the
        // result code is not checked.
        if (requestCode == 2)  {
            if (ViewUtils.hasPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocation();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sorts the given list in place and returns it. Points whose primary comparison is equal are
     * ordered by name; otherwise a nonzero secondary comparison wins. Example: primary puts a
     * before b but secondary puts b before a, so b comes first.
     */
    private List sortByDistance(List pois, int nearMeRadius) {
        Collections.sort(pois, new Comparator() {
            public int compareItems(final ItemData poi1, final ItemData poi2) {
                int primary = poi1.comparePrimary(poi2, nearMeRadius);
                if (primary == 0) {
                    // Si tienen los mismos datos, se ordena por nombre
                    return poi1.getName().compareTo(poi2.getName());
                } else {
                    int secondary = poi1.compareSecondary(poi2, nearMeRadius);
                    // Si difieren en el segundo criterio, se usa éste ...
                    if (secondary != 0)
                        return secondary;
                    // ... y si no, el primero
                    return primary;
                }
            }
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((ItemData)o1, (ItemData)o2);
            }
        });
        return pois;
    }

    private void openPoi(String poiId, int listMode) {
        // Needs both the host and the nav entry, and clears the search focus before showing the
        // point.
        if (host != null && guideInfo != null) {
            clearSearchFocus();
            showPoi(poiId, listMode, guideInfo, null, null, false);
        }
    }

    /**
     * Returns null and changes nothing when the view is missing; otherwise the view's current text
     * is the template whose placeholders are replaced with values.
     */
    private String applyGuideText(TextView control, List values) {
        String value = null;
        if (control != null) {
            CharSequence text = control.getText();
            value = ZalvoVexManager.replacePlaceholders(text.toString(), values);
            control.setText(value);
        }
        return value;
    }

    // Mostrar el cargando
    private void fadeInLoading() {
            // Starts transparent but visible and fades in over 500 ms; setListener(null) drops the
            // end listener a previous fadeOutLoading left on the view's animator, which would
            // otherwise hide the overlay when this fade ends.
            if (loadingFrame != null) {
                // Mandar animar el cargando al ejecutar
                loadingFrame.setAlpha(0f);
                loadingFrame.setVisibility(View.VISIBLE);
                ViewUtils.setVisibility(loadingView, View.VISIBLE);
                loadingFrame.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .setListener(null)
                        .start();
        }
    }

}
