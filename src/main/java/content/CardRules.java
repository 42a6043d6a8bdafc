/*
 * Answers card questions by opening a guide's database, asking CardResolver and closing the guide
 * again; hasCard is findCardType compared with -1.
 */
package content;

import app.cards.CardResolver;
import app.db.DbFile;
import app.db.DbHandle;

/**
 * Card look-ups in an installed guide.
 */
public class CardRules {

    /**
     * The card's type, -1 when the guide is not installed or has no such card.
     */
    public static int findCardType(String card, int guideId, DbHandle storage) {
        DbFile guide = storage.guideFile(guideId);
        int type = -1;

        // A guide that is missing or fails to open gives -1, the same as a missing card.
        if (guide != null && guide.open()) {
            type = CardResolver.resolveType(card, guide);
            guide.close();
        }
        return type;
    }

    public static boolean hasCard(String card, int guideId, DbHandle storage) {
        return findCardType(card, guideId, storage) != -1;
    }
}
