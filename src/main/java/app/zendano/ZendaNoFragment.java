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
     * Passes adapter, layers, current item and the flag setting straight to setData.
     */
    public static ZendaNoFragment newInstance(ZendaNoAdapter adapter, List layers, GuideItem current, boolean showFlags) {
        ZendaNoFragment fragment = new ZendaNoFragment();
        fragment.setData(adapter, layers, current, showFlags);
        return fragment;
    }

    @Override
    protected String getScreenName() {
        return "ZendaNoFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle unused) {
        // Inflated without attaching to container; the analytics screen name matches the string
        // from getFragmentName.
        return bindViews(inflater.inflate(R.layout.fragment_zendano, container, false), getNavEntry());
    }
}
