/*
 * Looks up a card's type in a guide database the caller has already opened. It returns -1 rather
 * than failing when the guide lacks the cards table or the card.
 */
package app.cards;

import app.db.DbCursor;
import app.db.DbFile;

/**
 * Card types as the guide database's "cards" table gives them.
 */
public class CardResolver {

    /**
     * The type of the card in an open guide database, -1 when it has no such card.
     */
    public static int resolveType(String card, DbFile guide) {
        int type = -1;

        // Checking the table first keeps a guide without a cards table from causing a query error.
        // Only the first matching row is read.
        if (guide.tableExists("cards")) {
            DbCursor row = guide.query("SELECT type FROM cards WHERE id_card = ?", new String[]{card});

            if (row.moveToNext()) {
                type = row.getInt(0);
            }
            row.close();
        }
        return type;
    }
}
