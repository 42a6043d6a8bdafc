/*
 * Shows a searchable, filterable list of POIs and reports the chosen one back to its host through
 * getSavedState. A PoiAdapter and filter groups come in through setData, and bindViews wires the
 * search box, one combo per filter group and a near-me toggle. When the adapter reports a
 * selection, a Bundle with the POI id and the GPS option is stored and the list closes via
 * host.goBack. If the keyboard is open, it is hidden first and the close is posted after focus is
 * lost. The near-me toggle switches gpsOption and starts or stops a LocationTracker, asking for
 * location permission or sending the user to app settings when needed.
 */
package app.poi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import a2.LocationListener;
import a2.LocationTracker;

import app.fragment.BaseFragment;
import listeners.ComboListener;

import com.meldetec.rutando.jg.JGView_00.JGComboView;
import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;
import java.util.List;

import app.intro.MainActivity;

import r1.FilterGroup;
import app.guides.GuideItem;
import guide.ItemData;

import app.zalvovex.ZalvoVexManager;
import app.zalvovex.ListUtils;
import app.zalvovex.ViewUtils;

import geo.GeoLocation;

import poiadapter.PoiAdapter;

@SuppressWarnings("ALL")
public class PoiListFragment extends BaseFragment {

    // Datos básicos

    private SearchView searchView;          // Caja de búsqueda en la parte superior
    private ImageButton hideKeyboardButton; // Botón para ocultar teclado en la parte superior
    private ListView listView;              // El ListView a presentar
    private List filterGroups;               // Filtros

    /**
     * Null until a POI is chosen or the list is closed. Whatever it holds is what the host reads
     * through getSavedState.
     */
    private Bundle state;                   // Qué POI ha sido seleccionado (si hay alguno)
    private boolean numericSearch;          // Si se usa un filtro de búsqueda tipo numérico
    /**
     * Guards against selection callbacks that arrive after the first one, so the Bundle and the
     * close happen only once per bindViews.
     */
    private boolean poiSelected;            // TRUE si se ha clicado algún POI
    /**
     * Set when a POI is chosen while the search box has focus; the focus listener then sends the
     * selection once focus is lost.
     */
    private boolean pendingHide;            // Esperando cerrar (para teclado)
    private boolean searchFocused;          // True si la búsqueda tiene foco

    // UI

    private LinearLayout filterPanel;       // Panel de ComboViews a presentar
    private View nearMeView;                // Botón de cerca de mí
    private TextView nearMeTitle;           // Etiqueta del botón de cerca de mí
    private View locatingView;              // Indicador de búsqueda local

    // Variables de control

    private PoiAdapter adapter;             // Adaptador a utilizar
    private LocationTracker locationTracker;// Rastreador de localización
    /**
     * 0 means near-me is off and any value above 0 means on, as updateNearMeState checks; the
     * value is stored in the Bundle as gpsOptionId.
     */
    private int gpsOption;                  // Valor de búsqueda local
    private int defaultGpsOption;           // Búsqueda local por defecto
    /**
     * Raw list that holds only JGComboView instances, cast on each iteration.
     */
    private ArrayList comboViews;           // Lista de mis ComboViews

    // Crear un fragment con sus datos

    public static PoiListFragment newInstance (PoiAdapter adapter, List filterGroups, GuideItem guide,
                                               boolean numericSearch) {
        // Usually called before any view exists, so setData only stores the data; bindViews
        // attaches it once the views are found.
        PoiListFragment fragment = new PoiListFragment();
        fragment.setData(adapter, filterGroups, guide, numericSearch);
        return fragment;
    }

    // Enviar el POI seleccionado a la aplicación (en caso que proceda)

    private void sendSelection () {
        // When nothing was selected, the Bundle carries only gpsOptionId so the host still gets
        // the near-me choice. A Bundle built by a selection is kept as it is.
        if (state == null) {
            state = new Bundle();
            state.putInt("gpsOptionId", gpsOption);
        }
        if (host != null)
            host.goBack();
    }

    // Quitar los ComboView

    private void clearComboViews () {

        // Quitarlos de la vista y de la lista auxiliar que tenemos

        if (filterPanel != null) {
            if (comboViews != null) {
                // Removes only the combos this fragment added, so other children of filterPanel
                // stay in place.
                for (JGComboView comboView : (ArrayList<JGComboView>) comboViews)
                    filterPanel.removeView(comboView);
                comboViews.clear();
            }
        }
    }

    // Desenganchar el adaptador

    private void resetAdapter () {
        // Detaching the listener stops a replaced or destroyed adapter from calling back into this
        // fragment.
        if (adapter != null) {
            adapter.setSelectionListener(null);
            adapter.reset();
        }
    }

    // Añadir un nuevo ComboView

    private void addComboView (FilterGroup filter) {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(filterPanel.getContext());
        // With attachToRoot true, inflate returns the parent rather than the new view, so the
        // combo is fetched as the panel's last child.
        inflater.inflate(R.layout.jgview_04_poi_list_combo, filterPanel, true);
        JGComboView comboView;
        comboView = (JGComboView) filterPanel.getChildAt(filterPanel.getChildCount() - 1);
        comboView.setListener(comboListener);
        comboView.setItem(filter);
        comboViews.add(comboView);
    }

    // Construir la lista de filtros

    private void rebuildFilterPanel () {
        if (filterGroups != null) {

            // Adaptar la lista a los filtros

            comboViews = ListUtils.ensureCapacity(comboViews, filterGroups.size());
            clearComboViews();

            // Crear cada filtro nuevo

           for (Object filterGroup : filterGroups)
                addComboView((FilterGroup) filterGroup);
        }
    }

    // Nombre del fragment

    @Override
    protected String getScreenName() { return "POIListFragment"; }

    public void setData(PoiAdapter adapter, List filterGroups, GuideItem guide,
                        boolean numericSearch) {
        // The previous adapter is detached before it is replaced, so only the new one reports
        // selections.
        resetAdapter();

        // Configurar los datos

        this.adapter = adapter;
        // setData may run before or after bindViews; each view-dependent step checks whether the
        // view exists yet.
        if (listView != null)
            listView.setAdapter(adapter);
        this.numericSearch = numericSearch;

        // Guardar los filtros

        this.filterGroups = filterGroups;
        if (filterPanel != null)
            rebuildFilterPanel();

        // Asegurarnos que se captura la selección de un POI

        if (this.adapter != null) {
            this.adapter.setSelectionListener(new PoiAdapter.SelectionListener() {

                @Override
                public void onSelected (PoiAdapter adapter, ItemData selectedItem) {
                    if (selectedItem != null) {
                        if (!poiSelected) {
                            poiSelected = true;
                            state = new Bundle();
                            state.putString("poiId", selectedItem.getId());
                            state.putInt("gpsOptionId", gpsOption);
                            // Keeps the current focus state: if the keyboard is up,
                            // hidePoiListListener only clears focus and the focus listener
                            // finishes the close.
                            pendingHide = searchFocused;
                            hidePoiListListener.onClick(null);
                        }
                    }
                }
            });

            // Provocar una asignación inicial del adaptador

            if (locationTracker != null)
                locationTracker.update();
            else
                this.adapter.filterByKey(null);
        }
    }

    // Vincular la UI

    protected View bindViews (View view, MainActivity.NavEntry entry) {
        // Reset on every view creation, so a selection from an earlier display is never returned
        // again.
        state = null;
        poiSelected = false;
        if (view != null) {
            // Distance-based behaviour stays off until the tracker reports a location in
            // onLocatingChanged.
            if (adapter != null)
                adapter.setLocationEnabled(false);

            // Botón de ocultar teclado

            hideKeyboardButton = (ImageButton) view.findViewById(R.id.btnHideKeyboard);
            ViewUtils.setVisibility(hideKeyboardButton, View.INVISIBLE);

            // Caja para la búsqueda

            searchView = (SearchView) view.findViewById(R.id.searchView);
            if (searchView != null) {

                // Cambiar las imágenes de la caja de búsqueda

                ViewUtils.setChildImage(searchView,
                        getContext().getResources().getIdentifier("android:id/search_button", null, null),
                        R.drawable.p4_btn_buscar);
                ViewUtils.setChildImage(searchView,
                        getContext().getResources().getIdentifier("android:id/search_close_btn", null, null),
                        R.drawable.p4_btn_cerrar_buscar);
                ViewUtils.setChildImage(searchView,
                        getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null),
                        R.drawable.p4_btn_buscar);

                // Cambiar el estilo y tamaño del EditText

                EditText editText = (EditText) ViewUtils.findView(searchView,
                        getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                if (editText != null) {

                    // Colores

                    editText.setTextColor(ViewUtils.getColor(getContext(), R.color.poi_search_selected));
                    editText.setHintTextColor(ViewUtils.getColor(getContext(), R.color.poi_search));

                    // Fuente

                    editText.setTypeface(ZalvoVexManager.getInstance().getTypeface(getContext().getString(R.string.fntDINCondBold)));

                    // Tamaño del texto

                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));

                    // Altura del texto

                    ViewGroup.LayoutParams params;
                    params = editText.getLayoutParams();
                    // The text field takes the height set in its parent's layout params.
                    params.height = ((View) editText.getParent()).getLayoutParams().height;
                    editText.setLayoutParams(params);
                }

                // Enganchar el listener

                searchView.setOnQueryTextListener(queryListener);
                if (numericSearch) {
                    searchView.setQueryHint(getString(R.string.search_name_poi_numeric));
                    searchView.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                }
                // Clears any earlier text without submitting; the change still goes through
                // queryListener.
                searchView.setQuery("", false);

                // Si se muestra el teclado, también mostramos el botón de
                // cerrar teclado

                if (hideKeyboardButton != null)
                    hideKeyboardButton.setOnClickListener(hideKeyboardListener);
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange (View v, boolean hasFocus) {
                        // Kept here so the close and stop paths can tell whether the keyboard
                        // needs hiding first.
                        searchFocused = hasFocus;
                        ViewUtils.setVisibility(hideKeyboardButton, hasFocus ? View.VISIBLE : View.INVISIBLE);
                        if (!hasFocus) {
                            InputMethodManager imm;
                            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }

                        // Ocultar la lista

                        if (pendingHide && !searchFocused) {
                            searchView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run () {
                                    sendSelection();
                                }
                            }, 400);
                        }
                    }
                });
            }

            // Botón de cerrar la vista de POIs

            ViewUtils.setOnClick(view.findViewById(R.id.btnHidePOIList),
                            hidePoiListListener);

            // Comprobar si hay un filtro por defecto

            gpsOption = entry.getLocationMode();

            // Usar por defecto para el botón de GPS un valor de búsqueda cercana
            // si no hay ninguno

            defaultGpsOption = (gpsOption != 0) ? gpsOption : 2;

            // Guardar la vista de búsqueda por ubicación y la etiqueta

            locatingView = view.findViewById(R.id.locatingView);

            // Botón de cerca de mí

            nearMeView = ViewUtils.setOnClick(view.findViewById(R.id.viewNearMe), nearMeClickListener);
            nearMeTitle = (TextView) view.findViewById(R.id.NearMeTitle);

            // Configuración inical de búsqueda cerca de mí

            updateNearMeState();

            // ListView a presentar

            listView = (ListView) view.findViewById(R.id.listView);

            // Panel con filtros

            filterPanel = (LinearLayout) view.findViewById(R.id.filterPanel);
            if (filterPanel != null)
                rebuildFilterPanel();

            // Enganchar el adaptador

            if (listView != null)
                listView.setAdapter(adapter);
        }
        return view;
    }

    // Devolver el estado guardado

    @Override
    public Bundle getSavedState () { return state;}

    // Crear la vista del fragment

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_poilist, container, false);
        // The nav entry registered under this fragment's screen name supplies the initial location
        // mode to bindViews.
        return bindViews(view, host.findNavEntry("POIListFragment"));
    }

    // Destruir la vista

    @Override
    public void onDestroyView () {
        // The tracker is released, and the ListView is detached from the adapter before the
        // adapter is reset and unhooked.
        if (locationTracker != null)
            locationTracker.release();
        if (listView != null)
            listView.setAdapter(null);
        resetAdapter();
        clearComboViews();
        super.onDestroyView();
    }

    // Reanudar la localización

    @Override
    public void onStart () {

        // Reanudar la búsqueda por localización si está activa

        if (locationTracker != null)
            locationTracker.resume();
        super.onStart();
    }

    @Override
    public void onStop () {

        // Ocultar el teclado si se está mostrando

        if (searchFocused)
            hideKeyboardListener.onClick(null);

        // Detener la localización

        if (locationTracker != null)
            locationTracker.pause();
        super.onStop();
    }

    // Listener para la caja de búsqueda

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener () {

        @Override
        public boolean onQueryTextChange (String newText) {
            // Each text change re-runs the adapter's Filter with the full current text; returning
            // true marks it as handled.
            if (adapter != null)
                adapter.getFilter().filter(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit (String query) {
            // Submitting only drops focus, which runs the focus listener and hides the keyboard;
            // there is no separate search action.
            searchView.clearFocus();
            return true;
        }
    };

    // Listener del botón de ocultar teclado

    View.OnClickListener hideKeyboardListener = new View.OnClickListener() {

        @Override
        public void onClick (View v) {
            if (searchView != null) {
                // The root view asks for focus first, then the search box is cleared, so its focus
                // listener sees false and hides the keyboard.
                getView().requestFocus();
                searchView.clearFocus();
            }
        }
    };

    // Listener del botón de cerrar ventana de POIs

    View.OnClickListener hidePoiListListener = new View.OnClickListener() {

        @Override
        public void onClick (View v) {

            // Si está el teclado presentado, ocultarlo

            if (searchFocused)
                hideKeyboardListener.onClick(v);
            else
              sendSelection();
        }
    };

    // Listener del botón de cerca de mí

    View.OnClickListener nearMeClickListener = new View.OnClickListener() {

        @Override
        @SuppressWarnings("all")
        public void onClick(View v) {
            // Toggle between off and the remembered default, e.g. 0 → 2 → 0 when the default is 2.
            gpsOption = (gpsOption == 0) ? defaultGpsOption : 0;
            updateNearMeState();
        }
    };

    // Listener para cada ComboView si cambia su selección

    private ComboListener comboListener = new ComboListener() {

        @Override
        public void onSelectionChanged(JGComboView view, String key) {

            // Deseleccionar cualquier otro combo

            for (JGComboView comboView : (ArrayList<JGComboView>) comboViews)
                if (comboView != view)
                    comboView.resetSelection();

            // Llamar al nuevo filtro

            if (adapter != null)
                adapter.filterByKey(key);
        }
    };

    private void requestLocation () {
        // Created on first need and reused until updateNearMeState turns near-me off and releases
        // it.
        if (locationTracker == null)
            locationTracker = new LocationTracker(getContext());
        ViewUtils.setVisibility(locatingView, View.VISIBLE);
        locationTracker.setThreshold(0.5f);
        locationTracker.start(new LocationListener () {

            @Override
            public void onLocatingChanged(LocationTracker tracker, boolean isLocating, boolean hasLocation) {
                if (adapter != null)
                    adapter.setLocationEnabled(hasLocation);
                // The searching indicator stays visible until the tracker has a location, and
                // returns if the location is lost.
                ViewUtils.setVisibility(locatingView, hasLocation ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onLocationUpdated(LocationTracker tracker, GeoLocation location, float moved) {
                if (adapter != null)
                    adapter.setLocation(location);
            }
        }, 2);
    }

    // Abrir los ajustes de la aplicación

    private void openAppSettings () {
        Intent intent = new Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        // Request code 2 is checked in onActivityResult to re-test the permission when the user
        // comes back from settings.
        startActivityForResult(intent, 2);
    }

    // Para activar o desactivar la búsqueda cerca de mí

    private void updateNearMeState () {
        // Below Android M, when the permission is missing, no runtime request is made and location
        // does not start.
        boolean locationChecked = (gpsOption > 0);
        if (locationChecked) {
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Está concedido

                requestLocation();
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        else {
            // The tracker is released and nulled, so turning near-me on again builds a new one.
            if (locationTracker != null)
                locationTracker.release();
            locationTracker = null;
            if (adapter != null)
                adapter.setLocationEnabled(false);
            ViewUtils.setVisibility(locatingView, View.INVISIBLE);
        }

        // Cerca de mí

        ViewUtils.setSelected(nearMeView, locationChecked);

        // Etiqueta de cerca de mí

        ViewUtils.setText(nearMeTitle,
                        ZalvoVexManager.getInstance().getText(locationChecked ?
                                    "guide_nearme_on" : "guide_nearme_off"));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return ;
        }
        switch (requestCode) {
            case 1:
                // Code 1 matches the requestPermissions call in updateNearMeState.
                if (grantResults.length == 0) {
                    // Solicitud interrumpida
                    break;
                }
                // On denial, the confirm dialog's positive button opens the app's system settings
                // page.
                if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    ZalvoVexManager.getInstance().showConfirmDialog("view_04_alert_gps_permission", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    },null, getActivity());
                } else {
                    requestLocation();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from settings the permission is checked again; location starts only if it is
        // now granted.
        if (requestCode == 2) {
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Está concedido

                requestLocation();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
