/*
 * Exercises the card screen of guide 102. setUp opens the main screen with that guide downloaded,
 * opens the guide as the home screen does, and polls until the CardFragment, its view and the
 * gallery's adapter exist, keeping the fragment in a field. The tests read views inside that
 * fragment and drive them with clicks, looper idling and direct calls. They check the texts, the
 * slide show counter, the gallery's child views, the full-screen image gallery and the stored font
 * size. tearDown stops the server and clears the singletons, so each test starts a fresh
 * Application.
 */
package app.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.JGView_05.CardFragment;
import com.meldetec.rutando.visitaTarazona.R;
import com.meldetec.rutando.visitaTarazona.SKGalleryActivity;
import com.meldetec.rutando.visitaTarazona.SKMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import app.MainScreen;
import app.TestSession;
import app.gallery.ImageItem;
import app.guides.GuideItem;
import app.intro.AppConfig;
import app.intro.ImageGalleryActivity;
import cards.CardImage;
import deeplink.DeepLink;
import gallery.ImageGalleryAdapter;

/**
 * The card screen, opened the way the home screen opens a card guide (guide 102 of the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class CardScreenTest {
    private SKMainActivity main;
    private CardFragment card;

    @Before
    public void setUp() throws Exception {
        main = MainScreen.open(102);
        GuideItem guide = MainScreen.guide(102);
        main.openGuide(guide, guide.getPackageId(), guide.getProgramId(), null, null, null);
        // until the card shows its images, so that the slide show has not moved on yet
        TestSession.waitFor(() -> {
            // The lookup repeats on every poll, because the fragment may not be attached yet when
            // the guide has just been opened.
            card = (CardFragment) main.getFragmentManager().findFragmentByTag("CardFragment");
            return card != null && card.getView() != null
                    && ((JGGalleryView) view(R.id.cardImageGallery)).getAdapter() != null;
        });
    }

    @After
    public void tearDown() {
        // Stops the server and then clears the singletons, so the next test's MainScreen.open
        // starts both afresh.
        TestSession.stopServer();
        TestSession.reset();
    }

    private <T extends android.view.View> T view(int id) {
        // The search runs inside the fragment's own view, so an equal id elsewhere in the activity
        // is never matched.
        return card.getView().findViewById(id);
    }

    private String progress() {
        // The counter reads "position / count", for example "1 / 2" on the first of two images.
        return ((TextView) view(R.id.slideshowProgress)).getText().toString();
    }

    @Test
    public void showsHtmlImagesWithCaptionsAndPlaysAudio() {
        // The WebView shadow keeps the last loadDataWithBaseURL call, so the HTML can be checked
        // without rendering it.
        assertTrue(shadowOf((WebView) view(R.id.headerContent)).getLastLoadDataWithBaseURL().data.contains("<h1>Welcome</h1>"));
        assertTrue(shadowOf((WebView) view(R.id.infoContent)).getLastLoadDataWithBaseURL().data.contains("long history"));
        assertEquals(2, ((JGGalleryView) view(R.id.cardImageGallery)).getAdapter().getCount());
        assertEquals("1 / 2", progress());
        assertEquals("The town", ((TextView) view(R.id.infoTitle)).getText().toString());
        // Audio starts as the card opens; the 10 s media info that MainScreen registered lets the
        // player reach the playing state.
        assertTrue(((JGAudioPlayer) view(R.id.audioPlayer)).getState().getBoolean("playing"));
    }

    @Test
    public void slideshowStepsAndPlayPauseResumes() {
        view(R.id.btnSlideshowNext).performClick();
        // 1500 ms of idling lets the step finish before the counter is read.
        TestSession.idle(1500);
        assertEquals("2 / 2", progress());
        assertEquals("The river", ((TextView) view(R.id.infoTitle)).getText().toString());
        view(R.id.btnSlideshowPrevious).performClick();
        TestSession.idle(1500);
        assertEquals("1 / 2", progress());

        // stepping stopped the show: play starts it, pause pauses it, play resumes it
        android.view.View playPause = view(R.id.btnSlideshowPlayPause);
        playPause.performClick();
        // The button's selected state tracks the play state and is true while the show runs.
        assertTrue(playPause.isSelected());
        playPause.performClick();
        assertFalse(playPause.isSelected());
        playPause.performClick();
        assertTrue(playPause.isSelected());
    }

    @Test
    public void galleryKeepsItsSlotsInStepWithTheItems() {
        JGGalleryView gallery = view(R.id.cardImageGallery);
        gallery.selectItem(0, false);
        // The position is in milliseconds: moving from item 0 to item 1 adds the first item's
        // length, which is 5000 here.
        long first = gallery.getSlideShowPosition();
        gallery.selectItem(1, false);
        // the first image has duration 0: the default 5 s
        assertEquals(first + 5000, gallery.getSlideShowPosition());

        ArrayList<CardImage> images = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            // Every image has duration 0, so each counts as 5 s.
            images.add(new CardImage(name, name, "", 0, null));
        }
        ImageGalleryAdapter adapter = new ImageGalleryAdapter(main, images, true);
        gallery.setAdapter(adapter);
        TestSession.idle(200);
        // a jump past the neighbour leaves only the shown view
        gallery.selectItem(2, false);
        TestSession.idle(200);
        // From item 0 to item 2 of three, only item 2's view is left as a child.
        assertEquals(1, gallery.getChildCount());

        // one item left: nothing beside it
        images.subList(1, 3).clear();
        adapter.notifyDataSetChanged();
        // With a single item and the gallery not circular, there is nothing to slide back to.
        assertFalse(gallery.canSlidePrevious());

        // circular and empty: no item, no view
        gallery.setCircular(true);
        images.clear();
        adapter.notifyDataSetChanged();
        TestSession.idle(200);
        // Idling lets the layout pass run before the child count is read.
        assertEquals(0, gallery.getChildCount());
    }

    @Test
    public void slideshowWaitsWhileTheGalleryIsOffTheWindow() {
        // the audio paused, so that its end does not stop the show, and the show played again
        view(R.id.btnPlayPause).performClick();
        view(R.id.btnSlideshowPlayPause).performClick();
        assertTrue(view(R.id.btnSlideshowPlayPause).isSelected());
        JGGalleryView gallery = view(R.id.cardImageGallery);
        ViewGroup parent = (ViewGroup) gallery.getParent();
        // The index is kept so the gallery returns to the same place among its siblings.
        int index = parent.indexOfChild(gallery);
        parent.removeView(gallery);
        // 7 s of looper time is more than the 5 s default, yet the counter must stay at "1 / 2"
        // while the gallery is detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("1 / 2", progress());
        parent.addView(gallery, index);
        // Back on the window, another 7 s moves the counter on to "2 / 2".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("2 / 2", progress());
    }

    @Test
    public void showImageLinkOpensFullScreenGalleryThatSwipes() {
        WebView body = view(R.id.infoContent);
        // The WebView client is called directly with a showImage link; true means the card handled
        // the URL and started the image gallery with a single item. That item's name is lower case
        // ("welcome_2") while the link reads "Welcome_2".
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "showImage://Welcome_2"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Parcelable[] images = intent.getParcelableArrayExtra(ImageGalleryActivity.EXTRA_IMAGES);
        assertEquals(1, images.length);
        assertEquals("welcome_2", ((ImageItem) images[0]).getName());

        card.openImage(0);
        // openImage(0) starts SKGalleryActivity; its intent is taken from the shadow to build it.
        Activity gallery = Robolectric.buildActivity(SKGalleryActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        LinearLayout indicator = gallery.findViewById(R.id.imageIndicator);
        assertTrue(indicator.getChildAt(0).isSelected());
        long now = SystemClock.uptimeMillis();
        // All three events share one down time; the pointer moves from x 600 to x 100 at y 300,
        // which must move the selection from the first indicator dot to the second.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 400, 300, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(indicator.getChildAt(1).isSelected());
        assertFalse(indicator.getChildAt(0).isSelected());

        // back while the second image still loads
        gallery.onBackPressed();
        TestSession.idle(1000);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cardLinkOfAnUnknownServerIsRefused() {
        // openLink returns false for a server name the session does not know.
        assertFalse(main.openLink(new DeepLink("showCard://welcome?guide=102&server=none"), null, false));
    }

    @Test
    public void fontSizeIsKept() {
        view(R.id.btnFontBigger).performClick();
        // Starting from the default 100, each click adds 10: one click stores 110.
        assertEquals(110, AppConfig.getPrefs().getInt("htmlFontSizePercentage", 100));
        main.onBackPressed();
        TestSession.idle(1500);
        GuideItem guide = MainScreen.guide(102);
        main.openGuide(guide, guide.getPackageId(), guide.getProgramId(), null, null, null);
        TestSession.idle(1500);
        // Reopening the guide builds a new fragment, so the field is refreshed; a click on it
        // giving 120 shows the stored 110 was kept.
        card = (CardFragment) main.getFragmentManager().findFragmentByTag("CardFragment");
        view(R.id.btnFontBigger).performClick();
        assertEquals(120, AppConfig.getPrefs().getInt("htmlFontSizePercentage", 100));
    }
}
