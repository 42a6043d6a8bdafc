package com.meldetec.rutando.visitaTarazona;

import app.intro.ImageGalleryActivity;

/**
 * The app's full-screen image gallery.
 */
public class SKGalleryActivity extends ImageGalleryActivity {
}
