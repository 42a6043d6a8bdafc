/*
 * Shows one guide card for the navigation entry the fragment was opened with, and runs the
 * ContentView's audio and gallery through the fragment lifecycle. onCreateView loads the card,
 * restores the view's state and binds it. onStop releases the player but keeps its place, and
 * onStart prepares it again; the audioStopped flag links the two. onSaveInstanceState stores the
 * view's data so the next onCreateView can restore it. Image taps come back through openImage and
 * showImages, which hand the images to the host's gallery.
 */
package com.meldetec.rutando.jg.JGView_05;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;

import app.fragment.BaseFragment;
import app.gallery.ImageItem;
import app.intro.MainActivity;
import app.zalvovex.ViewUtils;
import cards.Card;
import cards.CardImage;
import deeplink.DeepLink;

/**
 * Card screen: the card its entry names (category) in the entry's guide, shown by a ContentView,
 * with a font size control. Images open in the full-screen gallery.
 */
public class CardFragment extends BaseFragment {

    private static final int FONT_STEP = 10;
    private static final int FONT_MIN = 50;
    private static final int FONT_MAX = 200;

    protected ContentView contentView;
    private Card card;
    private boolean audioStopped;

    public static CardFragment newInstance() {
        return new CardFragment();
    }

    @Override
    protected String getScreenName() {
        return "CardFragment";
    }

    /**
     * The views are found by id, so a subclass returning another layout needs the same ids for
     * them to be bound.
     */
    protected int getLayoutId() {
        return R.layout.fragment_jgview_05_card;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        MainActivity.NavEntry entry = getNavEntry();
        contentView = rootView.findViewById(R.id.contentView);
        // Without an entry or a contentView, the layout is returned unbound and no buttons are
        // wired.
        if (entry != null && contentView != null) {
            card = Card.load(entry.getCategory(), entry.getGuideId(), entry.getDatabase());
            String title = entry.getTitle();
            ViewUtils.setText(rootView.findViewById(R.id.bannerTitle),
                    title.isEmpty() && card != null ? card.getTitle() : title);
            contentView.setParentFragment(this);
            // After recreation the saved state wins; on the first show the entry's extras seed the
            // view instead.
            contentView.restoreState(savedInstanceState != null ? savedInstanceState : entry.getExtras());
            // A card missing from the guide leaves the view unbound, but the font buttons are
            // still wired below.
            if (card != null) {
                contentView.bind(card, entry.isSoundOn(), entry.getProvider());
            }
            ViewUtils.setOnClick(rootView.findViewById(R.id.btnFontSmaller), v -> changeFontSize(-FONT_STEP));
            ViewUtils.setOnClick(rootView.findViewById(R.id.btnFontBigger), v -> changeFontSize(FONT_STEP));
        }
        return rootView;
    }

    private void changeFontSize(int step) {
        // The step is added first and the sum clamped: at 195 a bigger step gives 205, stored as
        // 200, and at 55 a smaller step gives 45, stored as 50.
        int size = contentView.getFontSizePercentage() + step;
        contentView.setFontSizePercentage(Math.max(FONT_MIN, Math.min(FONT_MAX, size)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a player stopped by onStop resumes: the first start is the one bind asked for.
        if (audioStopped) {
            audioStopped = false;
            startAudio();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentView != null) {
            contentView.onResume();
        }
    }

    @Override
    public void onStop() {
        if (contentView != null) {
            contentView.stopGallery();
            // The player is released but keeps its position, and the flag makes the next onStart
            // prepare it again.
            stopAudio();
            audioStopped = true;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (contentView != null) {
            // Passes true where stopAudio passes false, then clears the parent fragment set in
            // onCreateView.
            contentView.releaseAudio(true);
            contentView.setParentFragment(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contentView != null) {
            // These keys come back through restoreState in onCreateView when the fragment is
            // recreated.
            outState.putAll(contentView.getSavedData());
        }
    }

    /**
     * Releases the player, keeping its position and playing state.
     */
    @Override
    protected void stopAudio() {
        if (contentView != null) {
            contentView.releaseAudio(false);
        }
    }

    /**
     * Prepares the player again where stopAudio left it.
     */
    @Override
    protected void startAudio() {
        if (contentView != null) {
            contentView.startAudio();
        }
    }

    @Override
    protected void releaseAudio() {
        // Delegates to the view's stopAudio; the release used by onStop and onDestroyView is the
        // view's releaseAudio.
        if (contentView != null) {
            contentView.stopAudio();
        }
    }

    /**
     * Opens the card's images full screen at the given one.
     */
    public void openImage(int position) {
        if (card != null) {
            showImages(card.getImages(), position);
        }
    }

    public void showImages(ArrayList<CardImage> images) {
        showImages(images, 0);
    }

    private void showImages(ArrayList<CardImage> images, int start) {
        // The host opens the gallery and the card supplies its source, so without either the call
        // does nothing.
        if (host != null && card != null && images != null) {
            ImageItem[] items = new ImageItem[images.size()];
            for (int i = 0; i < items.length; i++) {
                // Each CardImage becomes an ImageItem in the same order, so start indexes both
                // lists alike.
                items[i] = images.get(i).toImageItem();
            }
            host.openGallery(items, card.getSource(), start);
        }
    }

    public boolean openLink(DeepLink link, boolean single) {
        return navigateTo(link, single);
    }
}
