/*
 * Builds its help screen in code: one padded, scrollable TextView whose text depends on the
 * section passed in the intent.
 */
package com.meldetec.rutando.visitaTarazona;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.intro.BaseActivity;

/**
 * Shows the help of one section: 0 is the intro screen, any other the main screen.
 */
public class SKHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_title);

        // A missing extra gives 1, so the main help is shown.
        int section = getIntent().getIntExtra("com.example.rutando.JGHelpActivity.default", 1);
        TextView text = new TextView(this);
        // Converts 16 dp to pixels: at density 2 the padding is 32 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(18);
        text.setText(section == 0 ? R.string.help_intro : R.string.help_main);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
