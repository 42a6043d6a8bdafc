/*
 * A ConstraintLayout that inflates a title and description layout into itself and shows the text
 * of either a CardInfo or an ImageInfo. Each setter fills both text views and makes the view
 * visible when there is something to show; otherwise it sets the view to GONE so it takes no
 * space. In the layout editor only the layout is inflated, and the text views stay null.
 */
package com.meldetec.rutando.visitaTarazona.SKView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.visitaTarazona.R;

import app.zalvovex.ViewUtils;

import card.CardInfo;
import image.ImageInfo;

public class CardImageInfo extends ConstraintLayout {
    private TextView titleView;
    private TextView subtitleView;

    private void initViews() {
        inflateLayout();
        if (isInEditMode()) return;
        titleView = findViewById(R.id.infoTitle);
        subtitleView = findViewById(R.id.infoDescription);
        ViewUtils.prepareText(titleView);
    }

    /**
     * Overridable so a subclass can inflate another layout into this view; initViews then looks up
     * infoTitle and infoDescription in it.
     */
    protected void inflateLayout() { inflate(getContext(), R.layout.jgview_05_card_image_info, this); }

    public CardImageInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal measure pass the title's current text is set again; skipped when the
        // title view is null, as in edit mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (titleView != null) {
            titleView.setText(titleView.getText());
        }
    }

    public void setImageInfo(CardInfo cardInfo) {
        // A null card counts as empty, so the view is hidden. Example: an empty title with a
        // non-empty description still shows the view, with a blank title.
        String titleStr = cardInfo != null ? cardInfo.getTitle() : "";
        String subtitleStr = cardInfo != null ? cardInfo.getDescription() : "";
        if (titleStr.length() > 0 || subtitleStr.length() > 0) {
            setVisibility(View.VISIBLE);
            ViewUtils.setText(titleView, titleStr);
            ViewUtils.setText(subtitleView, subtitleStr);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setImageInfo(ImageInfo imageInfo) {
        // imageInfo must not be null; hasInfo alone decides visibility.
        if (imageInfo.hasInfo()) {
            ViewUtils.setVisibility(this, View.VISIBLE);
            ViewUtils.setText(titleView, imageInfo.getTitle());
            ViewUtils.setText(subtitleView, imageInfo.getDescription());
        } else {
            ViewUtils.setVisibility(this, View.GONE);
        }
    }
}
