/*
 * Draws the rows of PoiAdapter's filtered list, inflating the layout only when no recycled row is
 * offered. Each row shows the POI name, and shows its distance only while PoiAdapter says the
 * location is enabled and known. A tap passes the row's item to select, which reports it to the
 * selection listener.
 */
package poi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.List;

import app.zalvovex.ViewUtils;
import app.zalvovex.ZalvoVexManager;

import guide.ItemData;

import poiadapter.PoiAdapter;

/**
 * Rows of a POI list: the name and, while known, the distance. resource is the row layout
 * (0 for the default one); a tap on a row selects its POI.
 */
public class PoiListAdapter extends PoiAdapter {

    private final int resource;
    private final LayoutInflater inflater;

    public PoiListAdapter(List items, int resource, Context context) {
        super(items);
        this.resource = resource != 0 ? resource : R.layout.jgview_04_poi_list_item;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in full, including its click listener, so nothing of the POI
        // it showed before remains.
        View row = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        final ItemData item = getItem(position);
        ViewUtils.setText((TextView) row.findViewById(R.id.descripTitle), item.getName());
        TextView distanceView = (TextView) row.findViewById(R.id.distanceLabel);
        ViewUtils.setText(distanceView, isShowingDistance()
                ? ZalvoVexManager.getInstance().formatDistanceWithUnit(item.getDistance()) : "");
        // Without a distance the label is emptied and removed from the layout.
        ViewUtils.setVisibility(distanceView, isShowingDistance() ? View.VISIBLE : View.GONE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select(item);
            }
        });
        return row;
    }
}
