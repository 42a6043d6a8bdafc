/*
 * Draws a distance scale bar whose two labelled marks fall on rounded distance values. onMeasure
 * splits the measured width of the image's parent into `divisions` equal pixel steps, and setScale
 * supplies the distance per pixel. updateScale multiplies one step by the scale, rounds it down
 * with niceStep, then stretches the image and moves the separators and labels to one and three
 * rounded steps. It does nothing until onMeasure has recorded a positive width.
 */
package com.meldetec.rutando.jg.JGView_04;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.visitaTarazona.R;

import app.zalvovex.ZalvoVexManager;
import app.zalvovex.ViewUtils;

public class ScaleView extends FrameLayout {

    private View[] separators;
    private TextView[] scaleTexts;
    private ImageView scaleImage;

    /**
     * Number of equal pixel steps in the measured width; the second mark sits at three rounded
     * steps, so it falls inside the bar only while this stays 3.
     */
    private int divisions = 3;
    private int lastWidth = 0;
    private int stepWidth;

    private float currentValue = 0f;
    private float lastValue = 0f;

    /**
     * Distance per pixel; multiplied by a pixel step to get the distance shown, and divided into a
     * distance to get back to pixels.
     */
    private float scale = 1.0f;

    private String formatScale(float scale){

        // Yields empty label text while ZalvoVexManager has no instance.
        return ZalvoVexManager.getInstance() != null ? ZalvoVexManager.getInstance().formatDistanceWithUnit(scale) : "";

    }

    private void init(Context context) {

        // The layout is inflated even in the editor, but the child lookups below are skipped
        // there, so the arrays stay null and onMeasure must keep its edit-mode guard.
        inflate(context, R.layout.jgview_04_scale_view, this);

        if (this.isInEditMode()) {
            return;
        }

        separators = new View[2];
        separators[0] = findViewById(R.id.separator_1);
        separators[1] = findViewById(R.id.separator_2);

        scaleTexts = new TextView[2];
        scaleTexts[0] = findViewById(R.id.scaleText_1);
        scaleTexts[1] = findViewById(R.id.scaleText_2);

        scaleImage = findViewById(R.id.imgScale);
        if (scaleImage != null) {
            // Pivot at the left edge makes setScaleX shrink the image toward its start, keeping it
            // aligned with marks measured from x = 0.
            scaleImage.setPivotX(0f);
        }

    }

    // Rounds down to the nearest 1, 2, 2.5 or 5 step of the value's power of ten
    private static float niceStep(float f) {

        if (f >= 20.0f)
            return 10.0f * niceStep(f * 0.1f);

        return f <  1.0f ?  0.5f :
               f <  2.0f ?  1.0f :
               f <  2.5f ?  2.0f :
               f <  5.0f ?  2.5f :
               f < 10.0f ?  5.0f :
                              10.0f;

    }

    private void placeView(View view, float x) {
        if (view != null) {
            view.setX(x);
        }
    }

    private void centerView(View view, float x) {
        if (view != null) {
            view.setX(x - view.getWidth() * 0.5f);
        }
    }

    private void updateScale() {

        if (lastWidth <= 0) {
            return;
        }

        // Distance covered by one pixel step; e.g. stepWidth 100 and scale 0.37 give 37.
        float startValue = stepWidth * scale;

        // Changes of 0.1 or less in that distance are ignored, so tiny zoom jitter leaves the bar
        // as it is.
        if (Math.abs(startValue - lastValue) <= 0.1) {

            // No change, do nothing

        } else {

            lastValue = startValue;

            // Worked through niceStep: 37 is at least 20, so the result is 10 × niceStep(3.7) = 10
            // × 2.5 = 25.
            float newValue = niceStep(startValue);

            if (Math.abs(currentValue - newValue) > 0.1) {
                currentValue = newValue;
                ViewUtils.setText(scaleTexts[0], formatScale(currentValue));
                ViewUtils.setText(scaleTexts[1], formatScale(currentValue * 3));
            }

            if (scaleImage != null) {
                // With 25 against 37 the image is scaled to about 0.676 of its width, matching one
                // rounded step.
                scaleImage.setScaleX(currentValue / startValue);
            }

            // Back to pixels: 25 / 0.37 ≈ 67.6 px for the first mark, and 75 / 0.37 ≈ 202.7 px for
            // the second.
            float x = currentValue / scale;
            placeView(separators[0], x);
            centerView(scaleTexts[0], x);

            x = currentValue * 3 / scale;
            placeView(separators[1], x);
            centerView(scaleTexts[1], x);

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isInEditMode() && (getMeasuredWidth() != lastWidth)) {
            lastWidth = getMeasuredWidth();

            int w = scaleImage != null ? ((View)scaleImage.getParent()).getMeasuredWidth() : getMeasuredWidth();

            // Integer division; e.g. a parent width of 301 gives steps of 100 px.
            stepWidth = (w - 1) / divisions;

            updateScale();
        }

    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setScale(float scale){

        if (this.scale != scale) {
            this.scale = scale;
            updateScale();
        }

    }

}
