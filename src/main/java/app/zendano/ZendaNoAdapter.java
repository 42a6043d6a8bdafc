/*
 * An adapter that adds nothing to PoiListAdapter and passes items, resource and context straight
 * through.
 */
package app.zendano;

import android.content.Context;

import java.util.List;

import poi.PoiListAdapter;

public class ZendaNoAdapter extends PoiListAdapter {

    public ZendaNoAdapter(List items, int resource, Context context) {
        super(items, resource, context);
    }
}
