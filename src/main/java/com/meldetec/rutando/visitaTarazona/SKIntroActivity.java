package com.meldetec.rutando.visitaTarazona;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.intro.IntroActivity;

/**
 * The launcher: the intro screen with the views of activity_skintro bound.
 */
public class SKIntroActivity extends IntroActivity {

    @Override
    protected void initViews() {
        super.initViews();

        statusText = (TextView) findViewById(R.id.downloadStatus);
        progressBar = (ProgressBar) findViewById(R.id.downloadProgress);
        retryButton = (Button) findViewById(R.id.btnCancelDownload);
        controlsBar = findViewById(R.id.introControls);
        prevButton = (ImageButton) findViewById(R.id.btnPrevious);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        primaryLabelView = findViewById(R.id.introLabel);
        titleView = (TextView) findViewById(R.id.introTitle);
        subtitleView = (TextView) findViewById(R.id.introSubtitle);
        overlayView = findViewById(R.id.introOverlay);
        secondaryLabelView = (TextView) findViewById(R.id.introCaption);
        iconView = findViewById(R.id.introIcon);
        defaultIcon = getResources().getDrawable(R.drawable.intro_default_icon, getTheme());
    }
}
