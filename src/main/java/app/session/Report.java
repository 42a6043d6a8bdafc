/*
 * Holds a channel's account in memory: built from stored login data, refreshed from server answers
 * by update and written back by save. The filter and extras texts are kept beside their parsed
 * forms. An identical text is then not parsed again and does not raise its changed flag, and the
 * flags stay set until clearChanges.
 */
package app.session;

import android.content.ContentValues;

import java.util.HashSet;
import java.util.Set;

import app.db.DbFile;
import app.net.Response;

/**
 * The user account of a channel: login data, the install code the server gave, purchases,
 * favourites, and the filter and extras of the user's packages.
 */
public class Report {
    private long userId;
    private String login, password, code, installCode;
    private boolean validated, filterChanged, extrasChanged;
    private int[] purchases = new int[0];
    private String filterText = "", extrasText = "";
    private Filter filter;
    private Extras extras;
    private final Set<Integer> favorites = new HashSet<>();
    private ServerHost host;

    public Report(long userId, String login, String password, String code, String installCode, boolean validated) {
        this.userId = userId;
        this.login = login;
        this.password = password;
        this.code = code;
        this.installCode = installCode;
        this.validated = validated;
    }

    public void setHost(ServerHost host) {
        this.host = host;
    }

    public long getUserId() {
        return userId;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null until the server has accepted a login.
     */
    public String getInstallCode() {
        return installCode;
    }

    public boolean isValidated() {
        return validated;
    }

    public int[] getPurchases() {
        return purchases;
    }

    /**
     * "3, 5,8" gives {3, 5, 8}, and null or empty gives an empty array. A part that is not a
     * number makes parseInt throw before purchases is assigned, so the old list stays.
     */
    void setPurchases(String text) {
        String[] parts = text == null || text.isEmpty() ? new String[0] : text.split(",");
        int[] values = new int[parts.length];

        for (int i = 0; i < parts.length; i++)
            values[i] = Integer.parseInt(parts[i].trim());
        purchases = values;
    }

    /**
     * Inverse of setPurchases: {3, 5} gives "3,5". It is used by save and as update's default, so
     * a missing field keeps the same list.
     */
    private String purchasesText() {
        StringBuilder text = new StringBuilder();

        for (int purchase : purchases) {
            if (text.length() > 0)
                text.append(',');
            text.append(purchase);
        }
        return text.toString();
    }

    void setFilter(String text) {
        text = text != null ? text : "";
        // The first call always parses, even for empty text, so getFilter is non-null after any
        // update; later calls parse only when the text differs.
        if (filter == null || !text.equals(filterText)) {
            filterText = text;
            filter = new Filter(text);
            filterChanged = true;
        }
    }

    void setExtras(String text) {
        text = text != null ? text : "";
        // Follows the same rule as setFilter: the first call always parses, and later calls only
        // on a changed text.
        if (extras == null || !text.equals(extrasText)) {
            extrasText = text;
            extras = new Extras(text);
            extrasChanged = true;
        }
    }

    public boolean hasFilterChanged() {
        return filterChanged;
    }

    public Filter getFilter() {
        return filter;
    }

    public boolean hasExtrasChanged() {
        return extrasChanged;
    }

    public Extras getExtras() {
        return extras;
    }

    public void clearChanges() {
        filterChanged = false;
        extrasChanged = false;
    }

    /**
     * Takes the account fields of a login or redeem answer.
     */
    public void update(Response response) {
        // Each field falls back to its current value when the answer lacks it, so a partial answer
        // changes only what it carries; idUser arrives as a string and is parsed to a long.
        userId = Long.parseLong(response.getString("idUser", String.valueOf(userId)));
        code = response.getString("cod", code);
        installCode = response.getString("install_code", installCode);
        validated = response.getBoolean("validated", validated);
        setPurchases(response.getString("purchases", purchasesText()));
        setFilter(response.getString("filter", filterText));
        setExtras(response.getString("extras", extrasText));
    }

    /**
     * Writes the account to the server database and makes it the one loaded at the next start.
     */
    public void save(DbFile database) {
        if (database != null && database.open()) {
            ContentValues values = new ContentValues();

            // Only the login fields and purchases are written; filter, extras and favourites stay
            // in memory.
            values.put("id_user", userId);
            values.put("login", login);
            values.put("pass", password);
            values.put("code", code);
            values.put("installCode", installCode);
            values.put("validated", validated ? 1 : 0);
            values.put("purchases", purchasesText());
            database.insertOrReplace("users", values);
            database.setInfo("idUser", String.valueOf(userId));
            database.close();
        }
    }

    /**
     * Returns true when the guide was not a favourite before.
     */
    public boolean addFavorite(int guideId) {
        return favorites.add(guideId);
    }

    /**
     * Returns true when the guide was a favourite.
     */
    public boolean removeFavorite(int guideId) {
        return favorites.remove(guideId);
    }
}
