/*
 * Draws the current gallery item's link as an image and reports taps on it to a LinkClickListener.
 * setLink changes both what a tap opens and how the view looks: a null link hides the view, and a
 * link shows it, with a pressed variant when one is given.
 */
package com.meldetec.rutando.jg.JGView_Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.gallery.LinkClickListener;
import deeplink.LayoutDeepLink;

/**
 * Tappable image over the intro gallery that stands for the visible item's link. It is hidden
 * while there is no link, and a link with a position places it inside its ConstraintLayout parent.
 */
public class BackgroundLinkView extends ImageView {

    private LinkClickListener listener;
    private LayoutDeepLink link;

    public BackgroundLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
        // A click is ignored until both a listener and a link are set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((listener != null) && (link != null)) {
                    listener.onLinkClicked(link);
                }
            }
        });
    }

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    public void setLink(LayoutDeepLink link, Drawable image, Drawable pressedImage) {
        this.link = link;
        if (link == null) {
            setImageDrawable(null);
            setVisibility(View.GONE);
            return;
        }
        if ((image != null) && (pressedImage != null)) {
            StateListDrawable states = new StateListDrawable();
            // The pressed state goes first because a StateListDrawable uses the first matching
            // entry, and the empty state set that follows matches every state.
            states.addState(new int[]{android.R.attr.state_pressed}, pressedImage);
            states.addState(new int[0], image);
            setImageDrawable(states);
        } else {
            setImageDrawable(image);
        }
        if (link.hasPosition()) {
            // Without a position, the view keeps its current layout.
            link.applyLayout(this);
        }
        setVisibility(View.VISIBLE);
    }
}
