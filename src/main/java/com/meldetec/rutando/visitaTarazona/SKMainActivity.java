package com.meldetec.rutando.visitaTarazona;

import app.intro.MainActivity;

/**
 * The app's main screen.
 */
public class SKMainActivity extends MainActivity {
}
