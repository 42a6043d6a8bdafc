/*
 * Parses a link URL, classifies it by scheme and checks on demand that the program, package,
 * guide, card, images, point or filter it names can be resolved, collecting the resolved ids into
 * a parameter object. Construction replaces the language token, parses the URI and derives the
 * type; validate then runs dispatch once and caches the result until invalidate or a forced call.
 * The apply methods form a chain in which each level first resolves its parent, all writing into
 * the shared params and server fields: card, images, poi and filter call the guide, which calls
 * the package, which calls the program, which resolves the server. At each level the value comes
 * from the host and path, then a query parameter, then the LinkContext. Instances are parcelable
 * and carry the type, the cached result, the link and the params.
 */
package deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.group.GuideGroup;
import catalog.GuidePackage;
import content.CardRules;
import content.ImageRules;
import app.download.ServerManager;
import app.download.SessionManager;
import app.guides.GuideItem;
import guide.ItemData;
import app.template.ProviderConfig;
import app.zalvovex.JsonObject;
import app.zalvovex.ZalvoVexManager;

public class DeepLink implements Parcelable {

    private static final String[] spanishTypes = {"programa", "area", "guia", "ficha", "imagen", "poi", "show", "info", "video", "doc", "map", "route", "categoria", "lista", "code"};
    private static final String[] showActions = {"showprogram", "showpackage", "showguide", "showcard", "showimage", "showpoi", "show", "showinfo", "showvideo", "showdoc", "showmap", "showroute", "showcategory", "showlist", "applycode"};
    private static final String[] englishTypes = {"program", "package", "guide", "card", "image", "poi", "code", "info", "video", "document", "map", "route", "category", "list", "localcode"};
    private static final String encodedSlash = TextUtils.htmlEncode("/");

    public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>() {
        public DeepLink createFromParcel(Parcel in) {
            return new DeepLink(in);
        }

        public DeepLink[] newArray(int size) {
            return new DeepLink[size];
        }
    };

    /**
     * The URL after language substitution; the parcel carries only this, and the URI is parsed
     * again from it when unparcelling.
     */
    private String link;
    private Uri uri;
    /**
     * Link type from typeOf, or -1 when there is no URI; dispatch chooses its checks from it.
     */
    private int type;
    /**
     * Together with valid this caches the last dispatch result, so validate runs the lookups at
     * most once until invalidate or a forced call.
     */
    private boolean evaluated;
    private boolean valid;
    /**
     * Set by applyGuide when the guide state is 1; dispatch clears it first so it reflects only
     * the latest run.
     */
    private boolean needsRedirect;
    /**
     * Resolved values under keys such as "server", "provider", "program", "package", "guide" and
     * the type-specific keys; dispatch replaces it with a fresh object for the looked-up types.
     */
    private JsonObject params;
    /**
     * Channel chosen by the last applyServer call; the card, image and poi checks read their
     * database from it, so applyServer must have run earlier in the same chain.
     */
    private ServerManager server;
    /**
     * Fallback provider used by applyProvider when neither the context nor the query names one.
     */
    private String providerName;

    @Override
    public int describeContents() {
        return 0;
    }

    public JsonObject getParams() {
        return params;
    }

    public String getHostPath() {
        String path = uri.getPath();
        return path != null ? uri.getHost() + path : uri.getHost();
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public String getLink() {
        return link;
    }

    public boolean isNeedsRedirect() {
        return needsRedirect;
    }

    /**
     * Runs the lookup for the current type and returns whether it succeeded. Types 10 to 15 match
     * no case and give false, and a type of -1 (no URI) fails at once. Every looked-up type first
     * records the provider, then passes the query parameters and the host path to its apply
     * method.
     */
    private boolean dispatch(LinkContext context) {
        boolean result = false;

        needsRedirect = false;

        if (type == -1)
            return false;

        // These link types are accepted without any lookup.
        if (type == 1 || type == 2 || type == 0 || type == 17) {
            result = true;
        } else {
            // A fresh object keeps values from an earlier run from leaking into this one.
            params = new JsonObject();
            String hostPath = getHostPath();
            switch (type) {
                case 3:
                    // These apply methods return ids, with 0 meaning not resolved, hence the
                    // comparison.
                    result = applyProgram(applyProvider(JsonObject.fromUri(uri), context), hostPath, context) != 0;
                    break;
                case 4:
                    result = applyPackage(applyProvider(JsonObject.fromUri(uri), context), hostPath, context) != 0;
                    break;
                case 5:
                    result = applyGuide(applyProvider(JsonObject.fromUri(uri), context), hostPath, context) != 0;
                    break;
                case 6:
                    result = applyCard(applyProvider(JsonObject.fromUri(uri), context), hostPath, context);
                    break;
                case 7:
                    result = applyImages(applyProvider(JsonObject.fromUri(uri), context), hostPath, context);
                    break;
                case 8:
                    result = applyPoi(applyProvider(JsonObject.fromUri(uri), context), hostPath, context);
                    break;
                case 9:
                    result = applyServer(applyProvider(JsonObject.fromUri(uri), context), context);
                    break;
                case 16:
                    result = applyFilter(applyProvider(JsonObject.fromUri(uri), context), hostPath, context);
                    break;
            }
        }

        return result;
    }

    /**
     * Resolves the guide first, then takes the card from the host path or the "card" query
     * parameter. Without a "type" parameter the type is looked up in the server database, and -1
     * means not found. With one, the card must exist in that guide and the given type is kept. In
     * both cases "type" and "card" are written to params before the result is returned.
     */
    private boolean applyCard(JsonObject json, String card, LinkContext context) {
        int guideId = applyGuide(json, null, context);
        if (guideId != 0 && server != null) {
            if (ZalvoVexManager.isNullOrEmpty(card))
                card = json.getString("card", null);

            if (ZalvoVexManager.isNullOrEmpty(card))
                return false;

            int cardType = json.getInt("type", -1);
            if (!ZalvoVexManager.isNullOrEmpty(card)) {

                if (cardType == -1)
                    cardType = CardRules.findCardType(card, guideId, server.getDatabase());
                else {
                    if (!CardRules.hasCard(card, guideId, server.getDatabase()))
                        return false;
                }

                params.put("type", String.valueOf(cardType));
                params.put("card", card);

                return cardType != -1;
            }
        }

        return false;
    }

    private int applyGuide(JsonObject json, String guideStr, LinkContext context) {
        applyPackage(json, null, context);

        if (ZalvoVexManager.isNullOrEmpty(guideStr)) {
            guideStr = json.getString("guide", null);
        }

        // With no context and no guide string, no guide is tried and the result is 0.
        if (context != null || !ZalvoVexManager.isNullOrEmpty(guideStr)) {

            // A guide string, when present, wins over the context. A non-numeric value names no
            // guide.
            int guideId = context != null && ZalvoVexManager.isNullOrEmpty(guideStr) ? context.getGuideId() : parseId(guideStr);

            int state = GuideItem.getGuideState(guideId);
            if (state != 0) {
                params.put("guide", String.valueOf(guideId));
            }

            if (state == 2) {
                return guideId;
            } else {
                needsRedirect = state == 1;
            }
        }

        return 0;
    }

    /**
     * Keeps only the comma-separated names that exist for the guide and joins them back. For
     * example, "A,b" where only "b" exists stores images "b" and returns true. If none exist, an
     * empty "images" entry is stored and the result is false.
     */
    private boolean applyImages(JsonObject json, String imagesStr, LinkContext context) {
        int guideId = applyGuide(json, null, context);
        if (guideId != 0 && server != null) {

            if (ZalvoVexManager.isNullOrEmpty(imagesStr))
                imagesStr = json.getString("image", null);

            if (!ZalvoVexManager.isNullOrEmpty(imagesStr)) {

                // Lowercasing before the lookup means the stored names are lowercase even when the
                // link was not.
                String[] images = imagesStr.toLowerCase().split(",");
                StringBuilder sb = new StringBuilder();
                for (String image : images) {
                    if (ImageRules.hasImage(image, guideId, server.getDatabase())) {
                        if (sb.length() > 0)
                            sb.append(",");
                        sb.append(image);
                    }
                }

                params.put("images", sb.toString());

                return sb.length() > 0;
            }
        }

        return false;
    }

    /**
     * Unlike the card, image and poi checks, this needs no server. Any resolved guide makes it
     * succeed, and the filter from the host path or the "filter" query parameter is recorded only
     * when present.
     */
    private boolean applyFilter(JsonObject json, String filter, LinkContext context) {
        int guideId = applyGuide(json, null, context);
        if (guideId != 0) {

            if (ZalvoVexManager.isNullOrEmpty(filter))
                filter = json.getString("filter", null);

            if (!ZalvoVexManager.isNullOrEmpty(filter)) {
                params.put("filter", filter);
            }

            return true;
        }

        return false;
    }

    /**
     * The poi is recorded in params before the existence check, so a failed check still leaves it
     * there.
     */
    private boolean applyPoi(JsonObject json, String poi, LinkContext context) {
        int guideId = applyGuide(json, null, context);
        if (guideId == 0 || server == null)
            return false;

        if (ZalvoVexManager.isNullOrEmpty(poi)) {
            poi = json.getString("poi", null);
        }

        if (ZalvoVexManager.isNullOrEmpty(poi)) {
            return false;
        }

        if (!ZalvoVexManager.isNullOrEmpty(poi)) {
            params.put("poi", poi);
            return ItemData.hasPoi(poi, guideId, server.getDatabase());
        }

        return false;
    }

    /**
     * Resolves the program and server first and ignores the program result. It records and returns
     * the package id only if GuidePackage.exists accepts it, else returns 0.
     */
    private int applyPackage(JsonObject json, String packageStr, LinkContext context) {
        applyProgram(json, null, context);

        if (ZalvoVexManager.isNullOrEmpty(packageStr)) {
            packageStr = json.getString("package", null);
        }

        if (context != null || !ZalvoVexManager.isNullOrEmpty(packageStr)) {

            int packageId = context != null && ZalvoVexManager.isNullOrEmpty(packageStr) ? context.getPackageId() : parseId(packageStr);

            if (GuidePackage.exists(packageId)) {
                params.put("package", String.valueOf(packageId));

                return packageId;
            }
        }

        return 0;
    }

    /**
     * Returns 0 as soon as no running server is found, so a stopped channel fails every level of
     * the chain. Otherwise it records and returns the program id if GuideGroup.exists accepts it.
     */
    private int applyProgram(JsonObject json, String programStr, LinkContext context) {
        if (!applyServer(json, context))
            return 0;

        if (ZalvoVexManager.isNullOrEmpty(programStr)) {
            programStr = json.getString("program", null);
        }

        if (context != null || !ZalvoVexManager.isNullOrEmpty(programStr)) {

            // Same precedence as the other levels: the explicit string, then the query parameter,
            // then the context id when both are empty.
            int programId = context != null && ZalvoVexManager.isNullOrEmpty(programStr) ? context.getProgramId() : parseId(programStr);

            if (GuideGroup.exists(programId)) {
                params.put("program", String.valueOf(programId));
                return programId;
            }
        }

        return 0;
    }

    // A non-numeric id gives -1, which names no program, package or guide.
    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Picks the provider from the context, then the "provider" query parameter, then providerName,
     * and records it. The JSON is returned as passed, so the call can wrap the query parse inline.
     */
    private JsonObject applyProvider(JsonObject json, LinkContext context) {
        String providerId = context != null && context.getProvider() != null ? context.getProvider().toString() : "";
        if (ZalvoVexManager.isNullOrEmpty(providerId)) {
            providerId = json.getString("provider");
            if (providerId == null)
                providerId = this.providerName;
        }

        if (!ZalvoVexManager.isNullOrEmpty(providerId))
            params.put("provider", providerId);

        return json;
    }

    /**
     * Takes the server id from the "server" query parameter, else from the context. With no id it
     * uses the session's current channel; otherwise it looks the channel up by id. The channel is
     * recorded even when it is not running, but only a running one counts as success.
     */
    private boolean applyServer(JsonObject json, LinkContext context) {
        String serverId = json.getString("server", null);
        if (context != null && ZalvoVexManager.isNullOrEmpty(serverId)) {
            serverId = context.getServer();
        }

        server = ZalvoVexManager.isNullOrEmpty(serverId) ? SessionManager.getInstance().getCurrentChannel() : SessionManager.getInstance().findChannel(serverId);

        if (server != null)
            params.put("server", server.getServerId());

        return server != null && server.isRunning();
    }

    /**
     * Replaces every "$[lang]" with the lowercased display language. The contains check skips the
     * replace for links without the marker.
     */
    private String replaceLanguage(String source) {
        if (source == null)
            return null;

        if (source.contains("$[")) {
            source = source.replace("$[lang]", ZalvoVexManager.getInstance().getDisplayLanguage().toLowerCase());
        }

        return source;
    }

    // Maps a URI scheme to its link type; 0 when the scheme is unknown.
    private int typeOf(String source) {
        if (source == null)
            return 0;

        // "showficha" and "showcard" both give the card type 6, and "http" and "https" both give
        // 1.
        switch (source.toLowerCase()) {
            case "http":
            case "https":
                return 1;
            case "showguide":
                return 5;
            case "showpackage":
                return 4;
            case "showprogram":
                return 3;
            case "showficha":
            case "showcard":
                return 6;
            case "showphone":
                return 2;
            case "showroute":
                return 14;
            case "showvideo":
                return 11;
            case "showdoc":
                return 12;
            case "showmap":
                return 13;
            case "showimage":
                return 7;
            case "showpoi":
                return 8;
            case "show":
                return 9;
            case "showinfo":
                return 10;
            case "showcategory":
                return 15;
            case "showlist":
                return 16;
            case "applycode":
                return 17;
        }

        return 0;
    }

    /**
     * True only for ACTION_VIEW intents that carry a data URI.
     */
    public static boolean isViewIntent(Intent intent) {
        String action = intent.getAction();
        return action != null && action.equals(Intent.ACTION_VIEW) && intent.getData() != null;
    }

    /**
     * Clears everything derived from a previous evaluation and recomputes the type from the
     * scheme. It also clears providerName, so the constructor must set the provider after calling
     * it.
     */
    private void reset() {
        this.providerName = null;
        this.evaluated = false;
        this.params = null;
        this.server = null;
        this.type = uri != null ? typeOf(uri.getScheme()) : -1;
    }

    /**
     * Substitution happens before parsing so the token never reaches the URI. A null URL leaves
     * both fields null, and reset then gives type -1.
     */
    private void setUrl(String url) {
        link = replaceLanguage(url);
        uri = link != null ? Uri.parse(link) : null;
    }

    public DeepLink(String url, ProviderConfig provider) {
        setUrl(url);
        reset();
        if (provider != null)
            this.providerName = provider.toString();
    }

    public DeepLink(String url) {
        setUrl(url);
        reset();
    }

    public boolean isValid(LinkContext context) {
        return validate(context, false);
    }

    /**
     * Returns the cached result unless force is set or nothing is cached yet. A call with a
     * different context takes effect only after invalidate or a forced call.
     */
    public boolean validate(LinkContext context, boolean force) {
        if (force || !this.evaluated) {
            this.valid = dispatch(context);
            this.evaluated = true;
        }
        return this.valid;
    }

    public void invalidate() {
        this.evaluated = false;
    }

    /**
     * The write order must match the Parcel constructor: type, the evaluated flag, the valid and
     * redirect bytes only when evaluated, the link, the number of key and value entries (twice the
     * param count), then the pairs. The server and providerName are not written, so both arrive
     * null in the copy.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByte((byte) (evaluated ? 1 : 0));
        if (evaluated) {
            dest.writeByte((byte) (valid ? 1 : 0));
            dest.writeByte((byte) (needsRedirect ? 1 : 0));
        }
        dest.writeValue(link);
        dest.writeInt(params != null ? params.size() * 2 : 0);
        // The reader only reads the array when the count is positive.
        if (params != null && params.size() > 0) {
            dest.writeStringArray(params.toPairs());
        }
    }


    /**
     * The && short-circuits read the valid and redirect bytes only when evaluated was written as
     * true, which keeps the reads aligned with writeToParcel. The array is sized from the count so
     * readStringArray fills it in place.
     */
    private DeepLink(Parcel in) {
        this.type = in.readInt();
        this.evaluated = in.readByte() != 0;
        this.valid = this.evaluated && in.readByte() != 0;
        this.needsRedirect = this.evaluated && in.readByte() != 0;
        this.setUrl((String) in.readValue(String.class.getClassLoader()));
        int nParams = in.readInt();
        if (nParams > 0) {
            String[] keysAndValues = new String[nParams];
            in.readStringArray(keysAndValues);
            this.params = JsonObject.fromPairs(keysAndValues);
        }
    }
}
