/*
 * Loads a card by id from a guide's DbFile. One row of cards gives its title, HTML and audio name,
 * and the rows of card_images, in position order, give its CardImage list. The DbFile is closed
 * once both queries are read. The card keeps it as the source its images and its audio copy are
 * read from later.
 */
package cards;

import java.io.File;
import java.util.ArrayList;

import app.db.DbCursor;
import app.db.DbFile;
import app.db.DbHandle;

import guide.ItemData;

/**
 * A card of a guide: its HTML, its gallery images and its audio, read from the guide's database.
 */
public class Card {

    private final String title;
    private final CardHtml html;
    private final ArrayList<CardImage> images = new ArrayList<>();
    private final String audio;
    private final DbFile source;

    private Card(DbCursor c, DbFile source) {
        // Column 0, the id, is skipped; title, header, html and audio follow the order of the
        // SELECT in load.
        title = c.getString(1);
        html = new CardHtml(c.getString(2), c.getString(3));
        audio = c.getString(4);
        this.source = source;
    }

    /**
     * The card of the guide, or null when the guide or the card is missing.
     */
    public static Card load(String cardId, int guideId, DbHandle handle) {
        DbFile db = handle != null ? handle.guideFile(guideId) : null;
        // A missing handle, database or card id, or a database that fails to open, gives null
        // before anything is queried.
        if (db == null || cardId == null || !db.open()) {
            return null;
        }
        Card card = null;
        DbCursor c = db.query("SELECT id_card, title, header, html, audio FROM cards WHERE id_card = ?",
                new String[] {cardId});
        if (c.moveToNext()) {
            card = new Card(c, db);
        }
        c.close();
        // Images are read only when the card row exists.
        if (card != null) {
            c = db.query("SELECT image, title, description, duration FROM card_images WHERE id_card = ?"
                    + " ORDER BY position", new String[] {cardId});
            while (c.moveToNext()) {
                card.images.add(new CardImage(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), db));
            }
            c.close();
        }
        db.close();
        return card;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public CardHtml getHtml() {
        return html;
    }

    public ArrayList<CardImage> getImages() {
        return images;
    }

    public int getImageCount() {
        return images.size();
    }

    /**
     * The database the images are read from.
     */
    public DbFile getSource() {
        return source;
    }

    /**
     * The card's audio file; null when it has none.
     */
    public File getAudioFile() {
        return audio == null || audio.isEmpty() ? null : ItemData.copyAudio(source, audio);
    }
}
