/*
 * Fills in the view fields that IntroActivity works with, after calling its initViews, so the
 * shared intro logic drives this app's layout. The default icon is loaded with the activity's
 * theme.
 */
package com.meldetec.rutando.visitaTarazona;

import app.intro.IntroActivity;

/**
 * The launcher: the intro screen with the views of activity_skintro bound.
 */
public class SKIntroActivity extends IntroActivity {

    @Override
    protected void initViews() {
        super.initViews();

        // findViewById gives null for any id this layout lacks, and that null is what the field
        // then holds.
        statusText = findViewById(R.id.downloadStatus);
        progressBar = findViewById(R.id.downloadProgress);
        cancelButton = findViewById(R.id.btnCancelDownload);
        controlsBar = findViewById(R.id.introControls);
        prevButton = findViewById(R.id.btnPrevious);
        nextButton = findViewById(R.id.btnNext);
        primaryLabelView = findViewById(R.id.introLabel);
        titleView = findViewById(R.id.introTitle);
        subtitleView = findViewById(R.id.introSubtitle);
        overlayView = findViewById(R.id.introOverlay);
        secondaryLabelView = findViewById(R.id.introCaption);
        iconView = findViewById(R.id.introIcon);
        defaultIcon = getResources().getDrawable(R.drawable.intro_default_icon, getTheme());
    }
}
