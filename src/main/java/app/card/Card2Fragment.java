/*
 * A CardFragment that only supplies its own layout and a fixed screen name string; all card
 * behaviour comes from the parent class.
 */
package app.card;

import com.meldetec.rutando.jg.JGView_05.CardFragment;
import com.meldetec.rutando.visitaTarazona.R;

/**
 * Card screen whose gallery follows the card's audio (Card2ContentView).
 */
public class Card2Fragment extends CardFragment {

    public static Card2Fragment newInstance() {
        return new Card2Fragment();
    }

    @Override
    protected String getScreenName() {
        return "Card2Fragment";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_jgview_05_card2;
    }
}
