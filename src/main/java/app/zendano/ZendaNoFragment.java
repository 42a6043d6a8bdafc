package app.zendano;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.List;

import app.guides.GuideItem;
import app.poi.PoiListFragment;

public class ZendaNoFragment extends PoiListFragment {

    /**
     * Passes adapter, filter groups, guide and the numeric search setting straight to setData.
     */
    public static ZendaNoFragment newInstance(ZendaNoAdapter adapter, List filterGroups, GuideItem guide, boolean numericSearch) {
        ZendaNoFragment fragment = new ZendaNoFragment();
        fragment.setData(adapter, filterGroups, guide, numericSearch);
        return fragment;
    }

    @Override
    protected String getScreenName() {
        return "ZendaNoFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle unused) {
        // Inflated without attaching to container; the analytics screen name matches the string
        // from getScreenName.
        return bindViews(inflater.inflate(R.layout.fragment_zendano, container, false), getNavEntry());
    }
}
