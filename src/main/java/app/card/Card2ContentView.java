/*
 * A ContentView that inflates the jgview_05 content layout into itself and then sets the inherited
 * syncGallery flag, so its gallery keeps in step with the audio.
 */
package app.card;

import android.content.Context;
import android.util.AttributeSet;

import com.meldetec.rutando.jg.JGView_05.ContentView;
import com.meldetec.rutando.visitaTarazona.R;

/**
 * Card body whose gallery always follows the audio.
 */
public class Card2ContentView extends ContentView {

    public Card2ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.jgview_05_contentview, this);
        syncGallery = true;
    }
}
