/*
 * Full-screen image viewer: onCreate() reads the images from the intent, builds one indicator
 * button per image, sets up a ViewSwitcher of ZoomImageView children and shows the starting image.
 * Indicator taps and swipes call applyAnimations() and then selectImage(), which takes the
 * drawable from imageCache or starts an ImageLoadTask that fills the cache and the view. The
 * activity is registered with CacheManager from onCreate() to onDestroy(), which lets it have its
 * cache trimmed or cleared. currentIndex is saved in the instance state so a recreated activity
 * reopens the same image.
 */
package app.intro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.visitaTarazona.R;

import java.util.ArrayList;

import app.core.AutoRotation;

import app.core.CacheManager;

import app.download.SessionManager;

import app.viewtools.GestureListeners;

import app.zalvovex.ViewUtils;

import app.db.DbFile;

import app.gallery.ImageItem;

import gallery.ImageLoadListener;

import gallery.ImageLoadTask;

import gallery.ZoomImageView;

/**
 * Activity that shows a set of images one at a time, with an indicator
 * button per image and swipe gestures to move between them.
 *
 * The images come in the extra EXTRA_IMAGES, the DbFile they are loaded from
 * in EXTRA_SOURCE and the index of the first image in EXTRA_DEFAULT.
 */

public abstract class ImageGalleryActivity extends BaseActivity implements ViewSwitcher.ViewFactory, CacheManager.CacheListener {
    /**
     * EXTRA_SOURCE is read as a DbFile.ImageSourceBundle, EXTRA_IMAGES as a Parcelable array whose
     * items are cast to ImageItem, and EXTRA_DEFAULT as an int.
     */
    public static final String EXTRA_SOURCE = "com.example.rutando.JGGalleryActivity.source";
    public static final String EXTRA_IMAGES = "com.example.rutando.JGGalleryActivity.images";
    public static final String EXTRA_DEFAULT = "com.example.rutando.JGGalleryActivity.default";

    /**
     * Bundle key under which onSaveInstanceState() stores currentIndex.
     */
    private static final String IMAGE_KEY = "image";

    /**
     * -1 until the first image is shown; selectImage() treats -1 as the first call.
     */
    private int currentIndex;
    private int imageCount;
    /**
     * Largest width in pixels of an indicator button, read from a dimension resource.
     */
    private int circleMaxSize;
    /**
     * Direction the switcher's animations are currently loaded for; applyAnimations() compares
     * against it to avoid reloading them.
     */
    private boolean slideRight;

    private DbFile source;
    /**
     * Holds ImageItem objects in the same order as indicatorButtons.
     */
    private ArrayList images;
    private ImageButton[] indicatorButtons;
    /**
     * The newest load only; the callback clears it only when it is this same task.
     */
    private ImageLoadTask loadTask;
    private LinearLayout indicatorLayout;
    private ViewSwitcher imageSwitcher;
    private GestureDetector gestureDetector;
    /**
     * Set to null by onBackPressed(), after which selectImage() and trimCache() do nothing.
     */
    private AutoRotation.ImageCache imageCache;

    // Fits the indicator buttons to the width of the indicator bar,
    // up to circleMaxSize each.
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                // Skips layout passes that did not change the bar width.
                private int lastWidth = 0;

                @Override
                public void onGlobalLayout() {
                    if (indicatorLayout.getWidth() != lastWidth) {
                        lastWidth = indicatorLayout.getWidth();
                        // With a 600 px bar and 4 images each button gets 150 px, capped at
                        // circleMaxSize. The listener is only added when there are more than one
                        // image, so imageCount is never zero here.
                        int imageWidth = lastWidth / imageCount;
                        if (imageWidth > circleMaxSize) {
                            imageWidth = circleMaxSize;
                        }
                        for (ImageButton button : indicatorButtons) {
                            ViewGroup.LayoutParams lparams = button.getLayoutParams();
                            lparams.width = imageWidth;
                            button.setLayoutParams(lparams);
                        }
                    }
                }
            };

    // Shows the image of the pressed indicator button.
    private final View.OnClickListener indicatorClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Integer index stored by createIndicatorButton().
                    int index = (int) v.getTag();
                    if (index != currentIndex) {
                        applyAnimations(index > currentIndex);
                        selectImage(index);
                        // Reports code 66 to the session with the chosen index as text.
                        SessionManager.getInstance().report(66, String.valueOf(index));
                    }
                }
            };

    /**
     * Starts at circleMaxSize wide; layoutListener narrows it once the bar width is known.
     */
    private ImageButton createIndicatorButton(int index) {
        ImageButton button = new ImageButton(getApplicationContext());
        button.setImageResource(R.drawable.view_help_button);
        button.setTag(index);
        ViewUtils.setBackground(button, null);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                circleMaxSize,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(lparams);
        button.setOnClickListener(indicatorClickListener);
        return button;
    }

    /**
     * For true, the new image slides in from the right and the old one leaves to the left; false
     * mirrors that.
     */
    private void applyAnimations(boolean right) {
        if (slideRight != right) {
            slideRight = right;
            imageSwitcher.setInAnimation(this,
                    slideRight ? R.anim.slide_in_right : R.anim.slide_in_left);
            imageSwitcher.setOutAnimation(this,
                    slideRight ? R.anim.slide_out_left : R.anim.slide_out_right);
        }
    }

    /**
     * Out-of-range indices and a released cache are ignored. Otherwise it stops any pending load,
     * deselects the old button and keeps the outgoing drawable, fills the switcher's other view
     * from the cache or a new load, switches views, marks the outgoing drawable pinned and selects
     * the new button. On the first call the current view is filled and no switch happens.
     */
    private void selectImage(final int index) {
        if (index >= imageCount || index < 0 || imageCache == null) {
            return;
        }
        boolean firstTime = (currentIndex == -1);
        AutoRotation.ImageDrawable current = null;
        if (!firstTime) {
            cancelLoad();
            ViewUtils.setSelected(indicatorButtons[currentIndex], false);
            current = ((ZoomImageView) imageSwitcher.getCurrentView()).getImageDrawable();
        }
        currentIndex = index;
        if (imageSwitcher != null) {
            final ZoomImageView next = (ZoomImageView) (firstTime
                    ? imageSwitcher.getCurrentView()
                    : imageSwitcher.getNextView());
            final ImageItem img = (ImageItem) images.get(currentIndex);
            AutoRotation.ImageDrawable prev = imageCache.get(index);
            if (prev != null) {
                // Image is already pre-loaded.
                next.setImageDrawable(prev);
            } else {
                loadTask = new ImageLoadTask(img.hasSource() ? source : null,
                        new ImageLoadListener() {
                            @Override
                            public void onLoaded(ImageLoadTask task, AutoRotation.ImageDrawable d) {
                                // Stops a late callback from an older task from clearing a newer
                                // loadTask.
                                if (task == loadTask) {
                                    loadTask = null;
                                }
                                // A null drawable leaves the view and cache unchanged.
                                if (d != null) {
                                    imageCache.put(index, d);
                                    next.setImageDrawable(d);
                                }
                            }
                        });
                loadTask.execute(img);
            }
            // Set at once, without waiting for an asynchronous load to finish.
            next.setImageInfo(img);
            if (!firstTime) {
                imageSwitcher.showNext();
            }
        }
        if (current != null) {
            current.setPinned(true);
        }
        ViewUtils.setSelected(indicatorButtons[currentIndex], true);
    }

    /**
     * cancel(false) does not interrupt work already running.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    /**
     * Every touch goes to the gesture detector first, but its result is ignored, so children still
     * receive the full event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns 0 once the cache has been released.
     */
    @Override
    public long trimCache(long now) {
        if (imageCache != null) {
            // The now argument is ignored. The result is the bytes held before the trim minus the
            // bytes held after it.
            now = imageCache.getSize();
            imageCache.removeUnpinned();
            return now - imageCache.getSize();
        }
        return 0;
    }

    @Override
    public void clearCache() {
        // Only the trim matters here; the result is discarded.
        trimCache(0);
    }

    /**
     * Called by the ViewSwitcher, after setFactory(), for each child view it needs.
     */
    @Override
    public View makeView() {
        ZoomImageView view = new ZoomImageView(this);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * The cache is emptied and released before reporting code 6 and finishing.
     */
    @Override
    public void onBackPressed() {
        // A load still running would otherwise deliver its image into the cleared imageCache.
        cancelLoad();
        if (imageCache != null) {
            imageCache.clear();
        }
        imageCache = null;
        SessionManager.getInstance().report(6);
        super.onBackPressed();
    }

    /**
     * The cache is created and the listener registered before super.onCreate(). 52428800 is 50 ×
     * 1024 × 1024.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_gallery_circle_maxsize);
        if (imageCache == null) {
            imageCache = new AutoRotation.ImageCache(
                    CacheManager.getInstance().createCache(0.25f, 52428800));
        }
        CacheManager.getInstance().addListener(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cagallery);
        Intent intent = getIntent();
        if (intent != null) {
            DbFile.ImageSourceBundle bundle =
                    intent.getParcelableExtra(EXTRA_SOURCE);
            source = bundle != null ? bundle.getSource() : null;

            Parcelable[] parcelables = intent.getParcelableArrayExtra(EXTRA_IMAGES);
            // With no images extra the count is 0, so selectImage(0) returns at once and no
            // gestures are set up.
            imageCount = parcelables != null ? parcelables.length : 0;
            images = new ArrayList(imageCount);
            indicatorButtons = new ImageButton[imageCount];
            indicatorLayout = findViewById(R.id.imageIndicator);
            if (indicatorLayout != null) {
                // A single image hides the bar and gets no width listener.
                if (imageCount > 1) {
                    indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                } else {
                    indicatorLayout.setVisibility(View.GONE);
                }
            }
            if (parcelables != null) {
                for (int i = 0; i < imageCount; i++) {
                    images.add((ImageItem) parcelables[i]);
                    indicatorButtons[i] = createIndicatorButton(i);
                    if (indicatorLayout != null) {
                        indicatorLayout.addView(indicatorButtons[i]);
                    }
                }
            }
            // Set before the first selectImage() so that call is handled as the first one.
            currentIndex = -1;
            imageSwitcher = findViewById(R.id.imageSwitcher);
            if (imageSwitcher != null) {
                imageSwitcher.setFactory(this);
                slideRight = false;
                // slideRight was just set to false, so passing true forces the animations to load.
                applyAnimations(true);
            }
            // A saved index wins over EXTRA_DEFAULT when the activity is recreated.
            int index = savedInstanceState == null
                    ? intent.getIntExtra(EXTRA_DEFAULT, 0)
                    : savedInstanceState.getInt(IMAGE_KEY, intent.getIntExtra(EXTRA_DEFAULT, 0));
            selectImage(index);

            // Swipe gestures move to the next or previous image.
            float density = getApplicationContext().
                    getResources().getDisplayMetrics().density;
            if (imageCount > 1) {
                gestureDetector = new GestureDetector(
                        this,
                        new GestureListeners.SwipeListener(
                                (int) (90 * density),
                                (int) (140 * density), 350) {
                            @Override
                            public void onNext() {
                                applyAnimations(true);
                                // Wraps around: from the last image, (last + 1) % imageCount is 0.
                                selectImage((currentIndex + 1) % imageCount);
                                SessionManager.getInstance().
                                        report(65, String.valueOf(currentIndex));
                            }

                            @Override
                            public void onPrevious() {
                                applyAnimations(false);
                                // Wraps from the first image to the last.
                                selectImage(currentIndex == 0
                                        ? imageCount - 1 : currentIndex - 1);
                                SessionManager.getInstance().
                                        report(65, String.valueOf(currentIndex));
                            }
                        }
                );
            } else {
                gestureDetector = null;
            }
        }
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Stops the pending load and unregisters from CacheManager and the layout observer, so neither
     * calls back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        cancelLoad();
        CacheManager.getInstance().removeListener(this);
        ViewUtils.removeOnGlobalLayoutListener(indicatorLayout, layoutListener);
        super.onDestroy();
    }

    /**
     * The session's running time is paused and resumed with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SessionManager.getInstance().pauseRunningTime();
    }

    /**
     * Takes a View so it can be used as a click handler; it acts like the back key.
     */
    public void onPressBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager.getInstance().resumeRunningTime();
    }

    /**
     * Stores -1 if no image was shown yet, which selectImage() ignores on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(IMAGE_KEY, currentIndex);
    }
}
