/*
 * Shows one POI as a small icon view on a map and implements MapItemView so the map can place,
 * measure, remove and hit-test it. setItem releases any earlier icon, loads the item's first image
 * and shows its bitmap. Placement is anchored so that the given point sits at half the width and
 * 0.9324324 of the height. addTo hides the view until it has a real size; onMeasure then applies
 * the anchor offset, fills the shared bounds and runs the completion callback once. Clicks on the
 * inner button are forwarded to the listener with this view as the source.
 */
package app.poi;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.rutando.visitaTarazona.R;

import d1.MapItemView;

import app.intro.AppConfig;

import guide.ItemData;
import guide.ItemImage;

import app.zalvovex.ViewUtils;

import geo.GeoPoint;

/*
 Pequeña vista que representa un POI en mapa con un icono
 */
public class PoiInfoView extends RelativeLayout implements MapItemView {

    // Datos básicos

    private ItemData item;
    /**
     * Loader for the item's first image; set in setItem and released in releaseIcon and
     * removeFrom.
     */
    private ItemImage iconLoader;
    private boolean animated;

    // UI

    private ImageView iconView;
    /**
     * Stored by setOnClickListener and called from the inner button's click, not by the View's own
     * click handling.
     */
    private View.OnClickListener clickListener;

    // Tareas pendientes de completar la vista

    private Runnable pendingAction;

    // Propiedades geometrías de la vista

    private RectF bounds;

    // Inicializador

    private void initViews (Context context) {
        // Inflates into this RelativeLayout, so the layout's views become its children and can be
        // found with findViewById below.
        inflate(context, R.layout.jgview_04_poi_infoview, this);

        pendingAction = null;
        bounds = new RectF ();

        // Viewa para la imagen

        iconView =(ImageView) findViewById(R.id.imgIcon);

        // Botón pasivo para recibir clicks

        ViewUtils.setOnClick(findViewById(R.id.btnIcon), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The source passed on is the whole PoiInfoView, not the inner button, so
                // listeners can reach getItem from it.
                if (clickListener != null)
                    clickListener.onClick(PoiInfoView.this);
            }
        });
    }

    public PoiInfoView (Context context) {
        super(context);
        initViews(context);
    }

    // Liberar el icono

    private void releaseIcon () {
        if (iconLoader != null) {
            // Releases with the same argument that setItem passed to load, and nulls the field so
            // a second release does nothing.
            iconLoader.release(2);
            iconLoader = null;
        }
    }

    // Ejecutar las tareas pendientes

    private void runPendingAction () {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a later measure pass cannot fire the same callback again.
            pendingAction = null;
        }
    }

    // Asignar los límites

    private void setBounds (int width, int height) {
        bounds.set(0, 0, width, height);
    }

    // Propiedades del MapItemView

    // Poner la posición (la punta queda en el punto indicado)

    @Override
    public void setPosition(PointF position) {
        // Example: with width 40, height 100 and position (200, 300), X becomes 180 and Y becomes
        // 206.76. Before the first measure both sizes are 0, so X/Y hold the point itself.
        setX(position.x - (getWidth() * 0.5f));
        setY(position.y - (getHeight() * 0.9324324f));

        // Recolocar el globo

        AppConfig.refreshLayout(this);
    }

    // Añadir a una vista

    @Override
    public void addTo (ViewGroup target, int z, Runnable completed) {
        // The callback is stored before addView so that onMeasure can run it if measurement
        // happens first.
        pendingAction = completed;
        target.addView(this, z, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 means the view has not been measured yet; it stays invisible until onMeasure can
        // apply the offset.
        if (getWidth() == 0)
            setVisibility(View.INVISIBLE);
        else {
            setBounds(getWidth(), getHeight());
            runPendingAction();
        }
    }

    // Devolver los límites

    @Override
    public RectF getBoundsAt(PointF position) {
        // Same anchor arithmetic as setPosition, using the size stored at the last setBounds, so
        // hit-tests match the drawn position.
        bounds.offsetTo(position.x - (bounds.width() * 0.5f),
                position.y - (bounds.height() * 0.9324324f));
        return bounds;
    }

    // Eliminar de la vista

    @Override
    public void removeFrom(ViewGroup target) {
        releaseIcon();
        target.removeView(this);
    }

    // Localización geográfica

    @Override
    public GeoPoint getGeoCenter() {
        // Null while no item has been set.
        return (item != null) ? item.getLocation()
                             : null;
    }

    // Animación del POI

    @Override
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public ItemData getItem () {
        return item;
    }

    public void setItem(ItemData item) {

        // Liberar la imagen

        releaseIcon();

        // Usar el item

        this.item = item;

        // Solicitar su imagen

        if (item != null) {
            // Only image index 0 is used; an item without one leaves iconLoader null and the icon
            // unchanged.
            iconLoader = item.getImage(0);
            if (iconLoader != null)
                iconLoader.load(2);
        }

        // Indicar la imagen

        BitmapDrawable drawable;
        // The bitmap is taken right after load is called; when getBitmapDrawable gives null, the
        // ImageView keeps whatever it showed before.
        drawable = (iconView != null) && (iconLoader != null) ? iconLoader.getBitmapDrawable() : null;
        if (drawable != null)
            iconView.setImageBitmap(drawable.getBitmap());
    }

    // Tamaño

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Si está con visibilidad invisible, ya puede adquirir el tamaño real y
        // posicionarlo

        if ((getVisibility() == View.INVISIBLE) && (getMeasuredWidth() > 0)) {
            setX(getX() - (getMeasuredWidth() * 0.5f));
            setY(getY() - (getMeasuredHeight() * 0.9324324f));
            setVisibility(View.VISIBLE);
            setBounds(getMeasuredWidth(), getMeasuredHeight());
            runPendingAction();
        }
    }

    // Escuchar clicks

    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        // Overridden without calling super, so the listener is only reached through the btnIcon
        // button set up in initViews.
        this.clickListener = clickListener;
    }
}
