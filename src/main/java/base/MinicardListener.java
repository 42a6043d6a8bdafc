/*
 * Callbacks a POI minicard sends for closing, navigating to a POI id and requesting audio.
 */
package base;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import guide.ItemData;

/**
 * Receives the actions of a POI minicard.
 */
public interface MinicardListener {

    void onClose(PoiMinicardView minicard);

    void onNavigate(PoiMinicardView minicard, String poiId);

    void onAudioRequested(PoiMinicardView minicard, ItemData poi);
}
