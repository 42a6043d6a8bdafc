/*
 * Keeps one channel's account and tells whether a new account switches user. setAccount compares
 * the account's user id with the id it last stored. load builds the account from the users row and
 * the favorites rows of a DbFile but leaves that stored id alone, so a setAccount after load still
 * reports a change unless that user was set before.
 */
package app.session;

import app.db.DbCursor;
import app.db.DbFile;

/**
 * Holds a channel's current account.
 */
public class SessionState {
    private Report account;
    /**
     * Stays -1 until the first setAccount, so that first call returns true for any other user id.
     */
    private long activeUserId = -1L;

    public Report getAccount() {
        return account;
    }

    /**
     * Returns true when the account belongs to another user than the last one set, so that
     * the user's downloads have to be loaded.
     */
    public boolean setAccount(Report report) {
        account = report;
        boolean changed = report.getUserId() != activeUserId;
        activeUserId = report.getUserId();
        return changed;
    }

    /**
     * Loads the stored account of userId with its favourites; with none stored, an empty account
     * that logs in with login and password.
     */
    public void load(DbFile database, long userId) {
        String[] args = {String.valueOf(userId)};
        DbCursor cursor = database.query("SELECT login, pass, code, installCode, validated, purchases"
                + " FROM users WHERE id_user = ?", args);

        if (cursor != null && cursor.moveToNext()) {
            account = new Report(userId, cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4) != 0);
            account.setPurchases(cursor.getString(5));
        } else {
            account = new Report(userId, "", "", "", null, false);
        }

        if (cursor != null)
            cursor.close();

        // Favourites go into whichever account was built above, the stored one or the empty one,
        // with the same id argument.
        cursor = database.query("SELECT id_guia FROM favorites WHERE id_user = ?", args);
        if (cursor != null) {
            while (cursor.moveToNext())
                account.addFavorite(cursor.getInt(0));
            cursor.close();
        }
    }
}
