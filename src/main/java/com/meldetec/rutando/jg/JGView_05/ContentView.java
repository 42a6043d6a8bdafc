/*
 * Shows one card as a scrollable page: an image gallery with slideshow controls, header and body
 * HTML in two WebViews, and an optional audio player. bind stores the card, loads its HTML and
 * audio and enables the controls. The gallery adapter is built later, from onMeasure, once the
 * gallery has a width. A shared WebViewClient handles links in both pages: image links open the
 * fragment's image view or jump the gallery, route links become map addresses, and the rest go to
 * the parent fragment as deep links. When syncGallery is set, audio events keep the slideshow in
 * step with the track.
 */
package com.meldetec.rutando.jg.JGView_05;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import listeners.AudioListener;
import listeners.PositionSource;

import cards.Card;
import cards.CardHtml;
import cards.CardImage;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKView_05.CardImageInfo;

import app.zalvovex.ZalvoVexManager;
import app.zalvovex.ViewUtils;
import app.intro.AppConfig;
import deeplink.DeepLink;
import gallery.ImageGalleryAdapter;
import gallery.SlideShowListener;
import app.config.Preferences;
import app.template.ProviderConfig;

import java.io.File;
import java.util.ArrayList;

public class ContentView extends FrameLayout {

    /**
     * The prefix is matched on the lowercased URL but cut from the original one, so only its
     * length is needed here.
     */
    private static final int SHOW_IMAGE_PREFIX_LENGTH = "showImage://".length();

    private ImageButton playPauseButton;
    private WebView headerWebView;
    private WebView infoWebView;
    private TextView progressText;
    private ScrollView scrollView;
    protected View audioFrame;

    private Card currentSlide;

    private String progressFormat;
    private int slideCount;

    /**
     * Read from preferences in inflateLayout; when true, pausing or stopping the audio arms a
     * slideshow restart, and seeks move the slideshow position.
     */
    protected boolean syncGallery;

    /**
     * Sent to the page's calculateMenu script after every page load; cleared in initViews and
     * replaced by bind from the provider config.
     */
    private String queryString;
    private int fontSizePercentage;
    /**
     * Set by restoreState and applied each time a page finishes loading, but only when it is above
     * 0.
     */
    private int scrollPosition;

    /**
     * Set by the audio pause and stop callbacks to the value of syncGallery, and consumed by the
     * next start callback, which restarts the slideshow at the track position.
     */
    private boolean resumeSlideshowOnStart;

    /**
     * The gallery's slide show state as last reported: 0 stopped, 1 paused, 2 running.
     */
    private int slideshowState;

    protected JGGalleryView galleryView = null;
    private CardImageInfo cardInfo;
    protected JGAudioPlayer audioPlayer;

    private CardFragment parentFragment;

    /**
     * Number of WebViews whose HTML bind actually reloaded (0 to 2), counted down as pages finish;
     * font-size scripts are sent directly only when it is 0.
     */
    private int pendingPages = 0;

    /**
     * The adapter argument is not used; a null item or an unset fragment drops the selection.
     */
    private void onImageSelected(Adapter adapter, Object item, int pos){
         if (parentFragment != null && item != null) {
            parentFragment.openImage(pos);
        }
    }

    private WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {

            // Guarded so pages loaded outside bind cannot push the count below zero.
            if (pendingPages > 0) {
                pendingPages--;
            }

            if (scrollView != null && scrollPosition > 0) {
                scrollView.setScrollY(scrollPosition);
            }

            // Runs after every load with the current settings, e.g. calculateMenu(100,'' ) on the
            // defaults, so a font size changed during loading is still applied.
            view.loadUrl("javascript:calculateMenu(" + fontSizePercentage + ",'" + queryString + "' )");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String lowerCaseUrl = url.toLowerCase();

            if (lowerCaseUrl.startsWith("showimage://")) {

                String imgList = url.substring(SHOW_IMAGE_PREFIX_LENGTH);

                ContentView.this.showImages(ZalvoVexManager.splitToStrings(imgList.toLowerCase(), ","));

                return true;

            }

            if (lowerCaseUrl.startsWith("routeto://")) {
                // The scheme is 10 characters long, so everything after it is appended to the maps
                // address as its path and query.
                url = "https://maps.google.com/maps" + url.substring(10);
            }

            // True when the fragment handles the deep link; otherwise the default WebViewClient
            // decides.
            return (parentFragment != null && parentFragment.openLink(new DeepLink(url), false))
                    || super.shouldOverrideUrlLoading(view, url);

        }

    };

    SlideShowListener galleryListener = new SlideShowListener() {

        @Override
        public void onStateChanged(int newState) {

            slideshowState = newState;
            // The play/pause button shows as selected only while the slideshow runs (state 2).
            ViewUtils.setSelected(playPauseButton, newState == 2);

            super.onStateChanged(newState);
        }

        @Override
        public void onSlideChanged(int idx, Object item) {

            if (progressText != null) {
                // progressFormat takes a 1-based index and the total, e.g. index 0 of 5 slides
                // gives 1 and 5.
                progressText.setText(String.format(progressFormat, idx + 1, slideCount));
            }

            if (cardInfo != null) {
                cardInfo.setImageInfo((CardImage) item);
            }

        }

    };

    private void showNextImage() {
        if (galleryView != null) {
            // Manual navigation stops the slideshow first, so the timer does not advance right
            // after the user's step.
            stopSlideshow();
            galleryView.slideNext();
        }
    }

    private void showPreviousImage() {
        if (galleryView != null) {
            stopSlideshow();
            galleryView.slidePrevious();
        }
    }

    private void pauseSlideshow() {
        galleryView.pauseSlideShow();
    }

    private void startSlideshow() {
        galleryView.startSlideShow();
    }

    private void togglePlayPause() {

        if (galleryView != null) {
            // Running pauses; paused or stopped starts.
            if (slideshowState == 2) {
                pauseSlideshow();
            } else {
                startSlideshow();
            }
        }

    }

    private void showImages(ArrayList<String> images){

        if (images == null){
            return;
        }

        // With a fragment, each name is looked up in the gallery adapter, unknown names are
        // dropped, and the matched images go to the fragment. Without one, the page scrolls to the
        // top and the gallery selects the first named image.
        if (parentFragment != null) {

            ImageGalleryAdapter adapter = (ImageGalleryAdapter) galleryView.getAdapter();
            ArrayList<CardImage> list = new ArrayList<>(images.size());

            for (String name : images) {
                CardImage img = (CardImage) adapter.getItem(adapter.findPosition(name));
                if (img != null) {
                    list.add(img);
                }
            }

            parentFragment.showImages(list);
        } else if (galleryView != null && scrollView != null && images.size() > 0) {
            scrollView.smoothScrollTo(0, 0);
            galleryView.selectItem(((ImageGalleryAdapter) galleryView.getAdapter()).findPosition(images.get(0)), true);
        }

    }

    private void stopSlideshow() {
        galleryView.stopSlideShow();
    }

    private final OnClickListener restartClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {

            if (galleryView != null) {
                // Restarts the card: first image, slideshow on, audio from the beginning (stop,
                // then start) and scroll to the top.
                galleryView.selectItem(0, true);
                galleryView.startSlideShow();
            }

            if (audioPlayer != null) {
                audioPlayer.stopPlayback();
                audioPlayer.startPlayback();
            }

            if (scrollView != null) {
                scrollView.smoothScrollTo(0, 0);
            }

        }

    };

    protected void initViews() {

        if (isInEditMode()) {
            return;
        }

        // Must run before the lookups below; subclasses override it to supply another layout and
        // to set syncGallery.
        inflateLayout();

        queryString = "";
        fontSizePercentage = AppConfig.getPrefs().getInt("htmlFontSizePercentage", 100);

        audioPlayer = findViewById(R.id.audioPlayer);
        audioFrame = findViewById(R.id.frameAudioPlayer);

        galleryView = findViewById(R.id.cardImageGallery);
        headerWebView = findViewById(R.id.headerContent);
        infoWebView = findViewById(R.id.infoContent);
        scrollView = findViewById(R.id.scrollView);
        cardInfo = findViewById(R.id.cardImageInfo);
        progressText = findViewById(R.id.slideshowProgress);

        ViewUtils.setOnClick(findViewById(R.id.btnRestart), restartClickListener);

        // The layout's initial text doubles as the format string for the progress label.
        progressFormat = progressText != null ? (String) progressText.getText() : "";

        if (audioPlayer != null && galleryView != null) {

            resumeSlideshowOnStart = false;

            audioPlayer.setListener(new AudioListener(){

                @Override
                public void onStarted(PositionSource track) {

                    // Only a start that follows a synced pause or stop resumes the slideshow; the
                    // flag is then cleared either way.
                    if (resumeSlideshowOnStart) {
                        startSlideshow();

                        galleryView.setSlideShowPosition(track.getPosition());

                    }

                    resumeSlideshowOnStart = false;

                }

                @Override
                public void onPaused(PositionSource track) {

                    pauseSlideshow();

                    // Arms the resume only when gallery sync is enabled.
                    resumeSlideshowOnStart = syncGallery;

                }

                @Override
                public void onStopped(PositionSource track) {

                    stopSlideshow();

                    resumeSlideshowOnStart = syncGallery;

                }

                @Override
                public void onSeeked(PositionSource track, int position) {
                    // Seeks only move a slideshow that is already running.
                    if (syncGallery && galleryView.isSlideShowStarted()) {
                        galleryView.setSlideShowPosition(position);
                    }
                }

            });

        }

        if (galleryView != null) {
            galleryView.setGalleryListener(galleryListener);
        }

        if (headerWebView != null) {

            ViewUtils.setBackgroundColorRes(headerWebView, getContext(), R.color.background_view_05);

            if (!isInEditMode()) {
                headerWebView.getSettings().setJavaScriptEnabled(true);
            }

            headerWebView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming every touch keeps the header WebView from reacting to touch at
                    // all.
                    return true;
                }

            });

            headerWebView.setVerticalScrollBarEnabled(false);
            headerWebView.setHorizontalScrollBarEnabled(false);
            headerWebView.setWebViewClient(pageClient);

        }

        if (infoWebView != null) {

            infoWebView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only move events are swallowed, so the body WebView does not scroll itself,
                    // while taps still reach it for links.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }

            });

            infoWebView.setVerticalScrollBarEnabled(false);
            infoWebView.setHorizontalScrollBarEnabled(false);
            ViewUtils.setBackgroundColorRes(infoWebView, getContext(), R.color.background_view_05);

            if (!isInEditMode()) {
                infoWebView.getSettings().setJavaScriptEnabled(true);
            }

            infoWebView.setWebViewClient(pageClient);

        }

    }

    protected void updateGalleryLayout() {

        if (galleryView != null && !isInEditMode()) {
            // Width is 0 before the first layout pass; the adapter needs a real item size.
            int w = galleryView.getMeasuredWidth();
            if (w > 0){
                setupGalleryAdapter(w, galleryView.getMeasuredHeight());
            }
        }

    }

    public void clearGalleryAdapter(){

        if (galleryView != null){
            // With no adapter left, the next measure pass builds a fresh one through
            // setupGalleryAdapter.
            galleryView.setAdapter(null);
        }

    }

    public void onResume() {

        if (galleryView != null) {
            galleryView.attachViews();
            if (audioPlayer != null && syncGallery) {
                // Puts the slideshow back at the audio position, since playback may have moved on
                // while paused.
                galleryView.setSlideShowPosition(audioPlayer.getPosition());
            }
        }

    }

    public void stopGallery(){

        if (galleryView != null) {
            galleryView.detachViews();
        }

    }

    protected void releaseAudio(boolean discardPosition){
        if (audioPlayer != null){
            audioPlayer.releaseKeepingState(discardPosition);
        }
    }

    protected void startAudio() {
        if (audioPlayer != null) {
            audioPlayer.restorePlayback();
        }
    }

    public void bind(Card slide, boolean autoStartAudio, ProviderConfig config) {

        // Replaces the query cleared in initViews before the pages load and call calculateMenu.
        queryString = config.resolveOr("queryString", "");

        currentSlide = slide;

        slideCount = slide.getImageCount();
        // Slideshow controls are enabled only for more than one image, and click listeners are
        // attached only then.
        boolean haveMultipleSlides = slideCount > 1;

        ImageButton btnPrev = findViewById(R.id.btnSlideshowPrevious);
        if (btnPrev != null) {
            btnPrev.setEnabled(haveMultipleSlides);
            if (haveMultipleSlides) {
                btnPrev.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPreviousImage();
                    }
                });
            }
        }

        ImageButton btnNext = findViewById(R.id.btnSlideshowNext);
        if (btnNext != null) {
            btnNext.setEnabled(haveMultipleSlides);
            if (haveMultipleSlides) {
                btnNext.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNextImage();
                    }
                });
            }
        }

        playPauseButton = findViewById(R.id.btnSlideshowPlayPause);
        if (playPauseButton != null) {

            playPauseButton.setEnabled(haveMultipleSlides);
            if (haveMultipleSlides) {
                playPauseButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePlayPause();
                    }
                });
            }

        }

        if (galleryView != null && haveMultipleSlides) {
            galleryView.setParentScroll(scrollView);
        }

        CardHtml info = slide.getHtml();
        if (info != null) {

            info.setTemplate(config.loadTemplate(getContext()));

            // Counts only the WebViews whose content changed, since only those will report a
            // finished load.
            pendingPages = (ViewUtils.loadHtmlIfChanged(headerWebView, info.getHeader()) ? 1 : 0) +
                    (ViewUtils.loadHtmlIfChanged(infoWebView, info.getBody()) ? 1 : 0);

            // Released once both loads have been issued.
            info.release();

        }

        // Visibility goes to the surrounding audio frame when there is one, otherwise to the
        // player itself.
        View audioView = audioPlayer;
        if (audioView != null) {

            if (audioFrame != null) {
                audioView = audioFrame;
            }

            File audioFile = slide.getAudioFile();

            if (audioFile != null) {
                audioView.setVisibility(View.VISIBLE);
                audioPlayer.loadFile(audioFile, autoStartAudio);
            } else {
                audioView.setVisibility(View.GONE);
            }

        }

    }

    protected void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
        }
    }

    protected void setupGalleryAdapter(int width, int height) {

        // Builds only when no adapter exists, so a new card needs clearGalleryAdapter first to get
        // its images shown.
        if (currentSlide != null && galleryView != null && galleryView.getAdapter() == null) {

            ImageGalleryAdapter adapter = createAdapter(currentSlide.getImages());
            adapter.setOnItemSelectedListener((source, selectedImage, pos) ->onImageSelected(source, selectedImage, pos));

            adapter.setItemSize(width, height);

            galleryView.setAdapter(adapter);

            // A card without images hides the gallery.
            galleryView.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);

        }

    }

    public void restoreState(Bundle data) {

        // Reset first, so a null bundle clears a position left from an earlier card.
        scrollPosition = 0;

        if (data != null) {
            scrollPosition = data.getInt("scrollPosition", 0);
        }

    }

    protected ImageGalleryAdapter createAdapter(ArrayList<CardImage> images) {
        return new ImageGalleryAdapter(getContext(), images, true);
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected void inflateLayout() {
        inflate(getContext(), R.layout.jgview_05_contentview, this);
        this.syncGallery = Preferences.getInstance().getBoolean("syncGalleryCard", false);
    }

    public int getFontSizePercentage() {
        return fontSizePercentage;
    }

    public Bundle getSavedData() {

        Bundle data = new Bundle();

        if (scrollView != null) {
            data.putInt("scrollPosition", scrollView.getScrollY());
        }

        return data;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        updateGalleryLayout();

    }

    public void setFontSizePercentage(int fontSizePercentage) {

        if (this.fontSizePercentage != fontSizePercentage) {

            this.fontSizePercentage = fontSizePercentage;
            // Persisted under the same key initViews reads, so new views start at this size.
            AppConfig.getPrefs().edit().putInt("htmlFontSizePercentage", fontSizePercentage).apply();

            // While pages are still loading the script is skipped; their onPageFinished passes the
            // new percentage to calculateMenu instead.
            if (pendingPages == 0) {
                if (infoWebView != null) {
                    infoWebView.loadUrl("javascript:changeFontSize(" + fontSizePercentage + ")");
                }
                if (headerWebView != null) {
                    headerWebView.loadUrl("javascript:changeFontSize(" + fontSizePercentage + ")");
                }
            }

        }

    }

    public void setParentFragment(CardFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

}
