package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.intro.AppConfig;

/**
 * Exposes its position as a fraction of the screen size in pixels, e.g. 0.5 on a 1080-pixel-wide
 * screen gives x = 540.
 */
public class JGConstraintLayout extends ConstraintLayout {
    /**
     * Static, so all instances share one size, overwritten by each constructor.
     */
    public static float viewWidth, viewHeight;
    private void readScreenSize() {
	    viewHeight = getContext().getResources().getDisplayMetrics().heightPixels;
	    viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public JGConstraintLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    readScreenSize();
    }

    public float getXFraction() {
	    // A zero size gives 0 instead of dividing by zero.
	    return viewWidth != 0 ? getX() / viewWidth : 0;
    }
    public float getYFraction() {
	    return viewHeight != 0 ? getY() / viewHeight : 0;
    }
    public void setXFraction(float fraction) {
	    if (viewWidth > 0) {
		    setX(viewWidth * fraction);
	    } else {
		    setX(0);
	    }
        AppConfig.refreshLayout(this);
    }

    public void setYFraction(float fraction) {
	    if (viewHeight > 0) {
		    setY(viewHeight * fraction);
	    } else {
		    setY(0);
	    }
        AppConfig.refreshLayout(this);
    }
}
