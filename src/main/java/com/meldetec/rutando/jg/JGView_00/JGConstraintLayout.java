/*
 * Positions a layout by fractions of the screen size, converting between fraction and pixel X/Y.
 * The display size is read at construction into static fields shared by every instance. For
 * example, with width 1080 a fraction of 0.5 puts X at 540. Each setter then calls
 * AppConfig.refreshLayout on the view.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.intro.AppConfig;

public class JGConstraintLayout extends ConstraintLayout {
    /**
     * Static, so the most recently constructed instance sets the size every instance uses.
     */
    public static float screenWidth, screenHeight;
    private void readScreenSize() {
	    screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
	    screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public JGConstraintLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    readScreenSize();
    }

    public float getXFraction() {
	    // A zero size gives 0 rather than dividing by zero.
	    return screenWidth != 0 ? getX() / screenWidth : 0;
    }
    public float getYFraction() {
	    return screenHeight != 0 ? getY() / screenHeight : 0;
    }
    public void setXFraction(float fraction) {
	    // An unknown size pins the view at 0 instead of scaling.
	    if (screenWidth > 0) {
		    setX(screenWidth * fraction);
	    } else {
		    setX(0);
	    }
        AppConfig.refreshLayout(this);
    }

    public void setYFraction(float fraction) {
	    if (screenHeight > 0) {
		    setY(screenHeight * fraction);
	    } else {
		    setY(0);
	    }
        AppConfig.refreshLayout(this);
    }
}
