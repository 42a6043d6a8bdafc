/*
 * Wraps common view, resource and animation calls so callers can pass a view that may be null.
 * Most setters just skip the call on null; findView, setChildImage and setDrawable also check the
 * view's type. The animation helpers work as a set: createAnimatedDrawable builds a looping
 * drawable, startAnimation starts it along with a view animation, and stopAnimation stops both.
 */
package app.zalvovex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * View helpers that do nothing when the view is null.
 */
public class ViewUtils {

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public static void setSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public static void setActivated(View view, boolean activated) {
        if (view != null) {
            view.setActivated(activated);
        }
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            view.setBackground(background);
        }
    }

    public static void setBackgroundColorRes(View view, Context context, int colorId) {
        if (view != null) {
            view.setBackgroundColor(getColor(context, colorId));
        }
    }

    /**
     * An ImageView shows the drawable as its image, any other view as its background.
     */
    public static void setDrawable(View view, Drawable drawable) {
        // instanceof is false for null, so a null view falls through to the second test and
        // nothing happens.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Sets the image of the child with the given id, when there is one.
     */
    public static void setChildImage(View parent, int childId, int drawableId) {
        View child = findView(parent, childId);
        // The child may be missing or not an ImageView; then nothing is set.
        if (child instanceof ImageView) {
            ((ImageView) child).setImageResource(drawableId);
        }
    }

    public static View findView(View parent, int id) {
        // An id of 0 is treated as no id and gives null without a lookup.
        return parent != null && id != 0 ? parent.findViewById(id) : null;
    }

    /**
     * Returns the view, so it can be kept while the listener is set.
     */
    public static View setOnClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        // The view is returned even when null, so the caller can keep it in one expression.
        return view;
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted.
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Cycles through the drawables named in the list, each shown for the given milliseconds.
     * Names without a drawable are skipped; with none left the result is null.
     */
    public static Drawable createAnimatedDrawable(Context context, List<String> names, int frameDuration) {
        AnimationDrawable animation = new AnimationDrawable();
        for (String name : names) {
            // getIdentifier returns 0 for a name with no drawable. Names are trimmed, so " logo"
            // finds logo.
            int id = context.getResources().getIdentifier(name.trim(), "drawable", context.getPackageName());
            if (id != 0) {
                animation.addFrame(getDrawable(context, id), frameDuration);
            }
        }
        // With names a, b and a missing one at 200 ms each, two frames loop every 400 ms; with no
        // frames found, the result is null.
        if (animation.getNumberOfFrames() == 0) {
            return null;
        }
        // Loops until stopped. Nothing here starts it; startAnimation does when it is the
        // ImageView's drawable.
        animation.setOneShot(false);
        return animation;
    }

    /**
     * Plays the animation resource on the view after the offset and starts its animated
     * drawable, if it shows one.
     */
    public static void startAnimation(ImageView view, Context context, int animationId, int duration, int startOffset) {
        if (view != null) {
            Animation animation = AnimationUtils.loadAnimation(context, animationId);
            // The arguments override the duration and offset set in the animation resource.
            animation.setDuration(duration);
            animation.setStartOffset(startOffset);
            view.startAnimation(animation);
            // The drawable's frames start at once, not after startOffset.
            if (view.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) view.getDrawable()).start();
            }
        }
    }

    public static void stopAnimation(ImageView view) {
        if (view != null) {
            // Clears the view animation first, then stops a frame animation started by
            // startAnimation.
            view.clearAnimation();
            if (view.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) view.getDrawable()).stop();
            }
        }
    }

    /**
     * One scrolling line: a title too long for the view scrolls instead of being cut.
     */
    public static void prepareText(TextView view) {
        if (view != null) {
            // A marquee only scrolls on a single line that is selected; a repeat limit of -1
            // repeats forever.
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            view.setMarqueeRepeatLimit(-1);
            view.setSelected(true);
        }
    }

    /**
     * Loads the html into the web view unless the view already holds it. Returns true when a
     * page load was started, so the caller can wait for it to finish.
     */
    public static boolean loadHtmlIfChanged(WebView view, String html) {
        // The view's tag holds the last html loaded, so the tag must not be used for anything
        // else. Passing the same html again does nothing.
        if (view == null || html == null || html.equals(view.getTag())) {
            return false;
        }
        view.setTag(html);
        // The asset base URL makes relative paths in the html load from the app's assets.
        view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        return true;
    }
}
