/*
 * Empty implementations of every minicard callback, so a listener can extend this class and
 * override only the actions it handles.
 */
package base;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import guide.ItemData;

/**
 * MinicardListener whose methods do nothing.
 */
public class MinicardListenerAdapter implements MinicardListener {

    @Override
    public void onClose(PoiMinicardView minicard) {
    }

    @Override
    public void onNavigate(PoiMinicardView minicard, String poiId) {
    }

    @Override
    public void onAudioRequested(PoiMinicardView minicard, ItemData poi) {
    }
}
