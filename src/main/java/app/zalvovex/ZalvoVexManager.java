package app.zalvovex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Manejador de pantalla para textos según idioma
 */
public class ZalvoVexManager {

    /**
     * DecimalFormat takes its decimal separator from the default locale when the class is
     * initialised.
     */
    private static final DecimalFormat decimalFormat1Digit = new DecimalFormat("#.#");
    private static final DecimalFormat decimalFormat2Digits = new DecimalFormat("#.##");
    private final static String TAG = "ZalvoVexManager";
    private static ZalvoVexManager instance;
    private HashSet supportedLanguages; // códigos de lenguaje soportados por la aplicación
    private Context context;
    private Resources resources; // recursos específicos por lenguaje
    private Class constantsClass; // Clase que contiene los enteros con los nombres de recursos
    private HashMap currentTranslations;
    private HashMap constantsByName; // índice por nombre de recurso
    private SparseArray constantNames; // nombres de recursos, índice por id
    private String defaultLanguage;
    private String fallbackLanguage;
    private String selectedLanguage;
    private String mainLanguage;
    private String displayLanguage;
    private String languageCode;
    private ArrayList translationStack; // pila de traducciones precargadas
    private Locale locale; // objeto locale asociado al idioma actual
    private String slopeUnit;
    private String distanceUnitM;
    private String distanceUnitKm;
    private String distanceUnitNumberKm;
    private String latitudeUnitN;
    private String latitudeUnitS;
    private String longitudeUnitW;
    private String longitudeUnitE;
    private String latLonUnit;
    private String gpsUnit;
    private String timeUnitH;
    private String timeUnitMin;
    private String timeUnitHMin;
    private DateFormat dateFormat;
    private String[] trackInfoFormats = new String[3];
    /**
     * Placeholder pairs for replacePlaceholdersArray: the keys sit at even positions and their
     * values are written at 1 and 3.
     */
    private String[] trackValues = {"recorridoKm", null, "recorridoMin", null};
    private String[] difficultyNames = new String[10];
    private HashMap fontTypefaces; // tipografías cargadas de assets/fonts


    /**
     * inicializa la instancia según un lenguaje de la lista de lenguajes
     *
     * @param context
     * @param stringsClass clase que contiene las constantes con el nombre de los strings
     * @param languages    lista de lenguajes soportados, 'es-ES;en-US'
     */
    public ZalvoVexManager(Context context, Class stringsClass, String languages) {
        // Fonts are loaded from the constructor's context before initialize stores it.
        loadFonts(context);
        loadSupportedLanguages(languages);
        initialize(context, stringsClass);
    }

    /**
     * convierte en -> en (lowerCase)
     * zh-Hans -> zh (lowerCase)
     *
     * @param code
     * @return
     */
    private String getLanguageCode(String code) {
        // Keeps the part before the first dash, so "en-GB" and "en-US" both reduce to "en".
        int sep = code.indexOf("-");
        return sep >= 0 ? code.substring(0, sep).toLowerCase() : code.toLowerCase();
    }

    public static String getTypedString(TypedArray array, int index) {
        ZalvoVexManager textManager = getInstance();
        int pos = array.getIndex(index);
        if (textManager != null) {
            // Going through the resource id lets pushed translations override the XML text. An
            // attribute without a resource id gives 0, and so null.
            return textManager.getConstantText(array.getResourceId(pos, 0));
        } else {
            return array.getString(pos);
        }
    }

    /**
     * Lee todo un stream y lo devuelve en un unico String
     *
     * @param stream
     * @return
     */
    public static String readStream(InputStream stream) {
        BufferedReader bufferedReader;
        String line;
        StringBuilder file;
        bufferedReader = new BufferedReader(new InputStreamReader(stream));
        file = new StringBuilder();
        try {
            // Every line, including the last, is followed by '\n', and "\r\n" endings become "\n".
            // A read error returns null.
            while ((line = bufferedReader.readLine()) != null) {
                file.append(line);
                file.append('\n');
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading from string, " + e.getMessage());
            file = null;
        }
        try {
            bufferedReader.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing reader, " + e.getMessage());
        }

        return file != null ? file.toString() : null;
    }

    /**
     * Convierte un string con saltos de linea en una linea unica
     *
     * @param text
     * @return devuelve el mismo string o una nueva cadena
     */
    public static String joinLines(String text) {
        String[] lines;

        if (text == null) {
            return null;
        }
        // Trailing newlines are dropped by split. Empty inner lines still add a separator, so
        // "a\n\nb" gives "a  b".
        lines = text.split("\n");
        if (lines.length > 1) {
            StringBuilder newText = new StringBuilder(text.length());
            for (String line : lines) {
                if (newText.length() > 0) {
                    newText.append(" ");
                }
                newText.append(line.trim());
            }
            return newText.toString();
        } else {
            // Single-line text is returned untrimmed.
            return text;
        }
    }

    /**
     * Crea la instancia compartida si aún no existe
     *
     * @param context
     * @param stringsClass clase que contiene las constantes con el nombre de los strings
     * @param languages    lista de lenguajes soportados, 'es-ES;en-US'
     */
    public static void init(Context context, Class stringsClass, String languages) {
        if (instance == null) {
            // Only the first call creates the instance. Later arguments are ignored.
            instance = new ZalvoVexManager(context, stringsClass, languages);
        }
    }

    /**
     * Devuelve las tipografías cargadas
     */
    static HashMap getFonts(ZalvoVexManager textManager) {
        return textManager.fontTypefaces;
    }

    /**
     * Carga los códigos de idioma soportados
     *
     * @param languages "es-ES;en"
     */
    private void loadSupportedLanguages(String languages) {

        String[] codes;
        String code;

        code = languages;
        codes = code.split(";");
        supportedLanguages = new HashSet(codes.length);

        for (String language : codes) {
            code = getLanguageCode(language);
            supportedLanguages.add(code);
        }
    }

    /**
     * @param context
     */
    private void loadFonts(Context context) {
        AssetManager assets;
        String[] fontsList;
        HashMap fonts;
        Typeface typeFace;
        String fileName;

        assets = context.getAssets();
        try {
            fontsList = assets.list("fonts");
            // When the folder cannot be listed, fontTypefaces stays null, and every reader checks
            // for that.
            if (fontsList != null) {
                fonts = new HashMap(fontsList.length, 1);
                for (String name : fontsList) {
                    typeFace = Typeface.createFromAsset(assets, "fonts/" + name);
                    if (typeFace != null) {
                        // Fonts are keyed by file name without extension, so "title.ttf" becomes
                        // "title". A name that starts with its only dot is kept whole.
                        int sep = name.lastIndexOf('.'); // buscamos la ultima posicion de .
                        if (sep > 0) {
                            fileName = name.substring(0, sep);
                        } else {
                            fileName = name;
                        }
                        fonts.put(fileName, typeFace);
                    }
                }
                fontTypefaces = fonts;
            } else {
                fontTypefaces = null;
            }
        } catch (IOException e) {
            Log.e("ZalvoVexView", "Fonts folder doesn't exits");
            fontTypefaces = null;
        }
    }

    /**
     * Registra todos los id de recursos en int de los strings
     *
     * @param stringsClass clase con las constantes int de los strings
     */
    private void loadConstants(Class stringsClass) {

        Field[] fields;

        fields = stringsClass.getFields();
        constantsByName = new HashMap(fields.length);
        constantNames = new SparseArray(fields.length);

        for (Field field : fields) {
            // Only int fields are indexed, and names are lowercased to match the lowercased keys
            // in getTextOrDefault.
            if (field.getType() == int.class) {
                try {
                    String name = field.getName().toLowerCase();
                    // The field is static, so the object argument is not used. When two fields
                    // share a value, constantNames keeps the last name.
                    int value = field.getInt(field);
                    constantsByName.put(name, value);
                    constantNames.put(value, name);
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "field invalid value or null " + field.getName());
                }
            }
        }
    }

    private void loadUnits() {

        slopeUnit = getText("global_slope_unit");
        distanceUnitM = getText("global_distance_unit_m");
        distanceUnitKm = getText("global_distance_unit_km");
        distanceUnitNumberKm = getText("global_distance_unit_number_km");
        latitudeUnitN = getText("global_latitude_unit_n");
        latitudeUnitS = getText("global_latitude_unit_s");
        longitudeUnitW = getText("global_longitude_unit_w");
        longitudeUnitE = getText("global_longitude_unit_e");
        latLonUnit = getText("global_lat_lon_unit");
        gpsUnit = getText("global_gps_unit");
        timeUnitH = getText("global_time_unit_h");
        timeUnitMin = getText("global_time_unit_min");
        timeUnitHMin = getText("global_time_unit_h_min");
        dateFormat = new SimpleDateFormat(getTextOrDefault("global_date_unit", "dd MMM yyyy HH:mm"), locale);

        for (int i = 0; i < trackInfoFormats.length; i++) {
            trackInfoFormats[i] = getText("guide_track_info_" + i);
        }

        for (int i = 0; i < difficultyNames.length; i++) {
            difficultyNames[i] = getText("guide_difficulty_" + i);
        }
    }

    public static JsonObject toKeyValueMap(String[] values) {

        int size;
        JsonObject jsonValues;

        // A null array or one with an odd length gives null, because the items must pair up as
        // key, value.
        if (values == null || values.length % 2 != 0) {
            return null;
        }
        size = values.length / 2;
        jsonValues = new JsonObject(size);

        for (int i = 0; i < values.length; i += 2) {
            jsonValues.put(values[i], values[i + 1]);
        }
        return jsonValues;
    }

    /**
     * Inicializa contexto, recursos y locale, y carga los textos
     *
     * @param context
     * @param stringsClass clase que contiene las constantes con el nombre de los strings
     */
    private void initialize(Context context, Class stringsClass) {

        // The locale must be set before reload, because loadUnits builds the date format with it.
        this.context = context;
        this.resources = context.getResources();
        this.constantsClass = stringsClass;
        this.locale = resources.getConfiguration().locale;
        reload();
        // languageCode starts from defaultLanguage, so setLanguage only reloads when asked for a
        // different code.
        languageCode = defaultLanguage.toLowerCase();

    }

    /**
     * @param textKey texto con marcas $[clave]
     * @param list    pares clave, valor
     * @return
     */
    public static String replacePlaceholders(String textKey, List list) {

        StringBuilder text;
        String key;
        String value;
        int size;
        int index;

        if (textKey == null) {
            return "";
        }
        if (list == null) {
            return textKey;
        }
        text = new StringBuilder(textKey);
        // Items are read as key/value pairs. With an odd count, the last unpaired item is ignored.
        size = list.size() / 2;
        for (int i = 0; i < size; i++) {
            key = (String) list.get(i * 2);
            // A bare key such as "name" is matched as "$[name]". Keys already starting with "$"
            // are used as given.
            if (!key.startsWith("$"))
                key = "$[" + key + "]";

            value = (String) list.get(i * 2 + 1);
            index = -1;

            while (true) {
                // A start index of -1 searches from 0. After a replacement the search resumes at
                // the same index, so a value must not contain its own key.
                index = text.indexOf(key, index);
                if (index == -1) {
                    break;
                }
                text.replace(index, index + key.length(), value);
            }
        }
        return text.toString();
    }

    public static String replacePlaceholdersArray(String textKey, String[] keyValues) {

        StringBuilder text;
        String key;
        String value;
        int size;
        int index;

        // Unlike replacePlaceholders, neither argument may be null here.
        text = new StringBuilder(textKey);
        size = keyValues.length / 2;
        for (int i = 0; i < size; i++) {
            key = keyValues[i * 2];
            if (!key.startsWith("$"))
                key = "$[" + key + "]";

            value = keyValues[i * 2 + 1];
            index = -1;

            while (true) {
                index = text.indexOf(key, index);
                if (index == -1) {
                    break;
                }
                text.replace(index, index + key.length(), value);
            }
        }
        return text.toString();
    }

    /**
     * @param key     prefijo para los campos mostrados, al añadir se usará este prefijo seguido de :[index]
     * @param content contenido separados por \n
     * @param lines   número de entradas vacías que se añaden a partir del índice 1
     * @param list    lista de entradas a rellenar
     * @return
     */
    public static List addNumberedLines(String key, String content, int lines, List list) {

        String lineKey;
        String[] lineValues;

        // Keys come out as "key:0", "key:1" and so on.
        lineKey = key + ":%d";
        if (key != null && content != null && content.contains("\n")) {
            lineValues = content.replace("\r", "").split("\n");
            for (int i = 0; i < lineValues.length; i++) {
                list.add(String.format(lineKey, i));
                list.add(lineValues[i]);
            }
        }
        // The padding starts at index 1 and may repeat keys already added from the content.
        for (int i = 1; i < lines; i++) {
            list.add(String.format(lineKey, i));
            list.add("");
        }
        return list;
    }

    public static Boolean isNullOrEmpty(String string) {
        return (string == null || string.length() == 0);
    }

    private void applyLocale() {
        // This changes the process-wide default locale, not just this manager's.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        int sdkVersion = Build.VERSION.SDK_INT;
        config.setLocale(locale);
        // Above API level N, a new configuration context replaces both context and resources. At N
        // and below, the existing resources are updated in place.
        if (sdkVersion > Build.VERSION_CODES.N) {
            context = context.createConfigurationContext(config);
            resources = context.getResources();
        } else {
            DisplayMetrics dm = resources.getDisplayMetrics();
            resources.updateConfiguration(config, dm);
        }
    }

    private void applyFontSpans(Spannable spannable) {
        TypefaceSpan[] spans;
        TypefaceSpan span;
        FontSpan fontSpan;
        int start;
        int end;

        if (fontTypefaces == null) {
            return;
        }

        // Only TypefaceSpans whose family matches a loaded font name are swapped for a FontSpan.
        // The others keep the platform behaviour.
        spans = spannable.getSpans(0, spannable.length(), TypefaceSpan.class);
        for (int i = 0; i < spans.length; i++) {
            span = spans[i];
            fontSpan = new FontSpan(span.getFamily());
            if (FontSpan.isTypefaceAvailable(fontSpan)) {
                start = spannable.getSpanStart(span);
                end = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                spannable.setSpan(fontSpan, start, end, 0);
            }
        }

    }

    public static String removeAccents(String value) {
        StringBuilder cleanValue;
        String from;
        String to;
        int pos;
        int length;

        // Lowercasing first means only lowercase letters need to be mapped. from and to must stay
        // index-aligned and of equal length.
        cleanValue = new StringBuilder(value.toLowerCase());
        from = "áàäéèëíìïóòöúùüñç";
        to = "aaaeeeiiiooouuunc";
        length = cleanValue.length();
        for (int i = 0; i < length; i++) {
            pos = from.indexOf(cleanValue.charAt(i));
            if (pos >= 0) {
                cleanValue.setCharAt(i, to.charAt(pos));
            }
        }
        return cleanValue.toString();
    }

    /**
     * Obtiene un manejador de textos
     *
     * @return
     */
    public static ZalvoVexManager getInstance() {
        return instance;
    }

    /**
     * Formatea una distancia en metros
     *
     * @param meters
     * @return
     */
    public static String formatDistance(float meters) {

        String format;

        // For example, 640 gives "640 m", 5432 gives "5.43 Km", 12345 gives "12.3 Km" and 60400
        // gives "60 Km".
        if (meters < 1000) {
            return String.format(Locale.ENGLISH, "%d m", Math.round(meters));
        } else if (meters > 50000) {
            return String.format(Locale.ENGLISH, "%d Km", Math.round(meters * 0.001f));
        } else if (meters > 10000) {
            format = ZalvoVexManager.decimalFormat1Digit.format(meters * 0.001f);
            return String.format("%s Km", format);
        } else {
            format = ZalvoVexManager.decimalFormat2Digits.format(meters * 0.001f);
            return String.format("%s Km", format);
        }
    }

    /**
     * convierte un string de enteros separados por pattern
     *
     * @param text
     * @param pattern
     * @return null si no existe text o no hay elementos en text
     */
    public static ArrayList splitToIntegers(String text, String pattern) {

        String[] items;
        String item;
        ArrayList list;

        if (text == null || text.length() == 0) {
            return null;
        }
        // pattern is a regular expression. Blank items are skipped, a non-numeric item throws
        // NumberFormatException, and a list with no items gives null.
        items = text.split(pattern);
        list = new ArrayList(items.length);
        for (String element : items) {
            item = element.trim();
            if (item.length() > 0) {
                list.add(Integer.parseInt(item));
            }
        }
        return list.size() > 0 ? list : null;
    }

    public static ArrayList splitToStrings(String text, String pattern) {

        String[] items;
        String item;
        ArrayList list;

        if (text == null || text.length() == 0) {
            return null;
        }
        items = text.split(pattern);
        list = new ArrayList(items.length);
        for (String element : items) {
            item = element.trim();
            if (item.length() > 0) {
                list.add(item);
            }
        }
        return list.size() > 0 ? list : null;
    }

    public static String truncate(String text, int maxLength) {
        // Text exactly maxLength long is still copied through substring. Null passes through.
        return text != null && text.length() >= maxLength ? text.substring(0, maxLength) : text;
    }

    public static String escapeHtml(String html) {
        String text;

        // "&" is escaped first so that the entities added below are not escaped again.
        text = html.replace("&", "&amp;");
        text = text.replace("\"", "&quot;");
        text = text.replace("'", "&#x27;");
        text = text.replace(">", "&gt;");
        text = text.replace("<", "&lt;");
        return text;
    }

    /**
     * Convierte html en Spannable aplicando las tipografías cargadas
     */
    public static Spannable fromHtml(String text) {
        ZalvoVexManager textManager;
        Spannable spannable;

        // Empty or null text gives null, not an empty Spannable.
        if (text == null || text.length() == 0) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spannable = (Spannable) Html.fromHtml(text, 0);
        } else {
            spannable = (Spannable) Html.fromHtml(text);
        }
        textManager = getInstance();
        if (textManager != null) {
            textManager.applyFontSpans(spannable);
        }
        return spannable;
    }

    private String lookupString(String key) {
        Integer id;

        id = (Integer) constantsByName.get(key);
        return id != null ? resources.getString(id) : null;
    }

    /**
     * Obtiene el texto de un recurso string por su nombre
     *
     * @param key
     * @param defaultValue
     * @return
     */
    private String lookupStringOrDefault(String key, String defaultValue) {
        Integer id;

        id = (Integer) constantsByName.get(key);
        return id != null ? resources.getString(id) : defaultValue;
    }

    /*
        tiempo está en minutos
     */
    private String formatMinutes(int minutes) {
        int mins;

        // For example, 45 uses timeUnitMin with 45, 120 uses timeUnitH with 2, and 135 uses
        // timeUnitHMin with 2 and 15.
        if (minutes < 60) {
            return String.format(timeUnitMin, minutes);
        } else {
            mins = minutes % 60;
            if (mins == 0) {
                return String.format(timeUnitH, minutes / 60);
            } else {
                return String.format(timeUnitHMin, minutes / 60, mins);
            }
        }
    }

    /**
     * Elige el código de idioma: el idioma por defecto si está en la lista,
     * el preferido si está en la lista, o el primero de la lista
     *
     * @param languages
     * @param preferredLanguage
     */
    private String getLanguageCode(List languages, String preferredLanguage) {

        // The order is: defaultLanguage if listed (uppercased), then preferredLanguage as passed
        // if listed, then the first entry uppercased. A null or empty list gives defaultLanguage.
        if (languages != null && languages.size() > 0) {
            boolean found = false;
            for (String language : (List<String>) languages) {
                if (language.equalsIgnoreCase(defaultLanguage)) {
                    return language.toUpperCase();
                }

                found = found || language.equalsIgnoreCase(preferredLanguage);
            }
            if (!found) {
                return ((String) languages.get(0)).toUpperCase();
            } else
                return preferredLanguage;
        }
        return defaultLanguage;
    }

    public String getSelectedLanguage() {
        return selectedLanguage;
    }

    public String getMainLanguage() {
        return mainLanguage;
    }

    public String appendMainLanguage(String key) {
        return key + mainLanguage;
    }

    public String resourceKeyWithMainLanguage(String key) {
        return key + mainLanguage + "_res";
    }

    public String appendFallbackLanguage(String key) {
        return key + fallbackLanguage;
    }

    public String resourceKeyWithFallbackLanguage(String key) {
        return key + fallbackLanguage + "_res";
    }

    public String formatDistanceAndTime(float meters, int time) {
        int type; // 0= ambas unidades, 1 = solo metros, 2= solo minutos, -1 no hay unidades

        // A distance of 0.001 m or less counts as no distance. The resulting type is also the
        // index into trackInfoFormats, which is loaded from guide_track_info_0 to _2.
        if (time > 0) {
            type = meters > 0.001f ? 0 : 2;
        } else {
            type = meters > 0.001f ? 1 : -1;
        }

        // Locked because trackValues is a shared instance array that is written and then read for
        // each call.
        synchronized (this) {

            switch (type) {
                case 0:
                    trackValues[1] = formatDistanceValue(meters);
                    trackValues[3] = formatMinutes(time);
                    break;
                case 1:
                    trackValues[1] = formatDistanceValue(meters);
                    break;
                case 2:
                    trackValues[3] = formatMinutes(time);
                    break;
                default:
                    return null;
            }
            return replacePlaceholdersArray(trackInfoFormats[type], trackValues);
        }
    }

    public String getConstantText(int id) {
        // An id of 0, or an id not registered from the strings class, yields null.
        return id != 0 ? getText((String) constantNames.get(id)) : null;
    }

    /**
     * Obtiene el texto asociado a un id de recurso
     *
     * @param id
     * @param defaultText
     * @return si no se encuentra el texto devuelve defaultText
     */
    public String getConstantTextOrDefault(int id, String defaultText) {
        // An id of 0 yields null, not defaultText.
        return id != 0 ? getTextOrDefault((String) constantNames.get(id), defaultText) : null;
    }

    /**
     * Obtiene el texto asociado a un nombre de recurso
     */
    public String getText(String key) {
        return getTextOrDefault(key, null);
    }

    /**
     * Obtiene el texto asociado a un nombre de recurso
     */
    public String getTextOrDefault(String key, String defaultText) {

        String text;

        if (key == null) {
            return defaultText;
        }

        // Pushed translation maps and constant names must use lowercase keys to be found.
        key = key.toLowerCase();

        // Pushed translations win over resources. An entry with a null value falls through to the
        // resources.
        if (currentTranslations != null) {
            text = (String) currentTranslations.get(key);
            if (text != null) {
                return text;
            }
        }
        return lookupStringOrDefault(key, defaultText);
    }

    /**
     * Check if a language is supported by the application
     *
     * @param language
     * @return
     */
    public boolean isLanguageSupported(String language) {
        // Only the primary subtag is compared, so "en-GB" counts as supported when the list holds
        // "en-US".
        return supportedLanguages.contains(getLanguageCode(language));
    }

    public void popTranslations() {
        // release the last translations
        if (translationStack.size() > 0) {
            translationStack.remove(translationStack.size() - 1);

            if (translationStack.size() > 0) {
                currentTranslations = (HashMap) translationStack.get(translationStack.size() - 1);
            } else {
                currentTranslations = null;
            }
        } else {
            Log.e(TAG, "Try to pop loadedCodes on an empty loadedTranslationsCodes");
        }
    }

    /**
     * Carga un grupo de traducciones
     *
     * @param translations loadedStrings de traducciones, [ID_RES, String]
     */
    public void pushTranslations(HashMap translations) {

        // The map becomes the active one at once. Its keys must be lowercase resource names.
        translationStack.add(translations);
        currentTranslations = translations;

    }

    /**
     * Reinicia los strings y idiomas de la aplicación
     */
    public void reload() {
        // Constants must be indexed before loadUnits, because every getText call resolves names
        // through constantsByName.
        loadConstants(constantsClass);

        // Units are read before the stack is replaced, and currentTranslations is not cleared
        // here. Any map pushed earlier is still checked first while the units load.
        loadUnits();

        // The "language" string decides the default, or "es" when it is absent. All four language
        // fields below are reset to this uppercased value.
        defaultLanguage = getTextOrDefault("language", "es").toUpperCase();

        fallbackLanguage = selectedLanguage = mainLanguage = displayLanguage = defaultLanguage;

        // inicializar la pila de traducciones
        translationStack = new ArrayList();
    }

    /**
     * Devuelve el código de lenguaje seleccionado
     *
     * @param languagesCodes
     * @return
     */
    public String selectFallbackLanguage(List languagesCodes) {
        // With a null preference no entry can match it, so the result is defaultLanguage if
        // listed, otherwise the first code.
        fallbackLanguage = getLanguageCode(languagesCodes, null);
        return fallbackLanguage;
    }

    public void selectSelectedLanguage(List languagesCodes, String preferredLanguage) {
        selectedLanguage = getLanguageCode(languagesCodes, preferredLanguage);
    }

    public void selectMainLanguage(List languagesCodes, String preferredLanguage) {
        mainLanguage = getLanguageCode(languagesCodes, preferredLanguage);
    }

    /**
     * Muestra un cuadro de dialogo con el mensaje del key+_message, y si se especifica el botón + key+_ok
     *
     * @param key
     * @param okListener llamada que se llamará cuando se pulse el botón de aceptar
     * @param activity
     */
    public void showMessageDialog(String key, DialogInterface.OnClickListener okListener, Context activity) {
        // sin contexto no se muestra el dialogo
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The title and button text may be null when their keys are absent. Only the message
            // defaults to "".
            builder.setMessage(getTextOrDefault(key + "_message", ""));
            builder.setTitle(getText(key + "_title"));
            builder.setPositiveButton(getText(key + "_ok"), okListener);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Muestra un cuadro de dialogo con el mensaje del key , y si se especifica el botón + key+_ok y
     *
     * @param key
     * @param okListener llamada que se llamará cuando se pulse el botón de aceptar
     * @param activity
     * @param messageObjects valores que se insertarán en el mensaje
     */
    public void showMessageDialogFormatted(String key, DialogInterface.OnClickListener okListener, Context activity, String... messageObjects) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // messageObjects are $[key] pairs for replacePlaceholdersArray, not String.format
        // arguments.
        builder.setMessage(replacePlaceholdersArray(getTextOrDefault(key + "_message", ""), messageObjects));
        builder.setTitle(replacePlaceholdersArray(getTextOrDefault(key + "_title", ""), messageObjects));
        builder.setPositiveButton(getText(key + "_ok"), okListener);
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Muestra un cuadro de dialogo con el mensaje del key , y si se especifica el botones + key+_yes i + key+no
     *
     * @param key
     * @param yesListener llamada que se llamará cuando se pulse el botón de Si
     * @param noListener  llamada que se llamará cuando se pulse el botón de No
     * @param activity
     */
    public void showConfirmDialog(String key, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, Context activity) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getText(key + "_message"));
            builder.setTitle(getTextOrDefault(key + "_title", ""));
            builder.setPositiveButton(getText(key + "_yes"), yesListener);
            builder.setNegativeButton(getText(key + "_no"), noListener);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Cambia el idioma de recursos asociado al contexto especificado
     *
     * @param code, en formato soportado: "en", "es", "zh-TW", "sr-SP"
     */
    public void setLanguage(String code) {
        // The comparison ignores case, but code must not be null because it is lowercased below.
        if (!this.languageCode.equalsIgnoreCase(code)) {
            this.languageCode = code.toLowerCase();
            locale = new Locale(languageCode);
            // applyLocale must run before reload so that the units and constants are read from the
            // resources of the new locale.
            applyLocale();
            reload();
        }
    }

    public void showConfirmDialogFormatted(String key, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, Context activity, Object... messageObjects) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // This variant uses String.format, so the message must hold format specifiers.
            builder.setMessage(String.format(getTextOrDefault(key + "_message", ""), messageObjects));
            builder.setTitle(getText(key + "_title"));
            builder.setPositiveButton(getText(key + "_yes"), yesListener);
            builder.setNegativeButton(getText(key + "_no"), noListener);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void showConfirmDialogReplaced(String key, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, Context activity, String... messageObjects) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(replacePlaceholdersArray(getTextOrDefault(key + "_message", ""), messageObjects));
            builder.setTitle(replacePlaceholdersArray(getTextOrDefault(key + "_title", ""), messageObjects));
            builder.setPositiveButton(getText(key + "_yes"), yesListener);
            builder.setNegativeButton(getText(key + "_no"), noListener);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public String getDisplayLanguage() {
        return displayLanguage;
    }

    /**
     * The code of the language that setLanguage applied.
     */
    public String getLanguage() {
        return languageCode;
    }

    public void showToast(String key, Context activity, int duration) {
        if (activity != null) {
            Toast.makeText(activity, getTextOrDefault(key + "_message", ""), duration).show();
        }
    }

    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public void showToastFormatted(String key, Context context, int duration, Object... values) {
        if (context != null) {
            Toast.makeText(context, String.format(getTextOrDefault(key + "_message", ""), values), duration).show();
        }
    }

    private String formatDistanceValue(float meters) {
        // For example, 250.4 passes the integer 250, while 42.37 passes the string "42.4".
        if (meters > 100) {
            return String.format(distanceUnitKm, Math.round(meters));
        } else {
            return String.format(distanceUnitNumberKm, decimalFormat1Digit.format(meters));
        }
    }

    /**
     * @param meters
     * @return
     */
    public String formatDistanceWithUnit(float meters) {
        if (meters < 1000) {
            return String.format(distanceUnitM, Math.round(meters));
        } else if (meters > 50000) {
            return String.format(distanceUnitKm, Math.round(meters * 0.001f));
        } else if (meters > 10000) {
            return String.format(distanceUnitNumberKm, decimalFormat1Digit.format(meters * 0.001f));
        } else {
            return String.format(distanceUnitNumberKm, decimalFormat2Digits.format(meters * 0.001f));
        }
    }

    public void showToastReplaced(String key, Context context, int duration, String... values) {
        if (context != null) {
            Toast.makeText(context, replacePlaceholdersArray(getTextOrDefault(key + "_message", ""), values), duration).show();
        }
    }

    public Typeface getTypeface(String fontName) {

        if (fontName == null) {
            return null;
        }
        return fontTypefaces != null ? (Typeface) fontTypefaces.get(fontName) : null;
    }

    public int getFontSize(String key, int defaultSize) {
        String value;

        value = lookupString(key);
        if (value != null) {
            try {
                // A value that is not an integer falls back to defaultSize.
                return Integer.parseInt(value);
            } catch (Exception e) {
                Log.e(TAG, "font size in strings " + key + " doesn't exists");
                return defaultSize;
            }
        } else {
            return defaultSize;
        }
    }

    public String formatCoordinates(double longitude, double latitude) {
        return String.format(gpsUnit, formatLatitude(latitude), formatLongitude(longitude));
    }

    public String formatLatitude(double latitude) {
        String unit; // N o S
        int degrees;
        int minutes;
        long seconds;

        // The sign is dropped here and carried only by the hemisphere unit, so latLonUnit always
        // gets non-negative numbers.
        if (latitude < 0) {
            latitude = -latitude;
            unit = latitudeUnitS;
        } else {
            unit = latitudeUnitN;
        }
        // Splits the absolute value into whole degrees, whole minutes and rounded seconds. For
        // example, 40.2575 gives 40 degrees, then 0.2575 * 60 = 15.45, so 15 minutes, then 0.45 *
        // 60 = 27 seconds.
        degrees = (int) latitude;
        latitude = (latitude - degrees) * 60;
        minutes = (int) latitude;
        latitude = (latitude - minutes) * 60;
        // se redondea para evitar que salga 60 segundos
        seconds = Math.round(latitude);
        return String.format(latLonUnit, degrees, minutes, seconds, unit);

    }

    public String formatLongitude(double longitude) {
        String unit; // W o E
        int degrees;
        int minutes;
        long seconds;

        if (longitude < 0) {
            longitude = -longitude;
            unit = longitudeUnitW;
        } else {
            unit = longitudeUnitE;
        }
        // Same split as formatLatitude. For example, -3.5 becomes 3 degrees, 30 minutes, 0 seconds
        // with the W unit.
        degrees = (int) longitude;
        longitude = (longitude - degrees) * 60;
        minutes = (int) longitude;
        longitude = (longitude - minutes) * 60;
        // se redondea para evitar que salga 60 segundos
        seconds = Math.round(longitude);
        return String.format(latLonUnit, degrees, minutes, seconds, unit);
    }

    public List normalizeLanguageCodes(List languages) {

        int sep;

        if (languages == null) {
            return null;
        }
        List newCodes = new ArrayList(languages.size());
        for (String languageCode : (List<String>) languages) {
            sep = languageCode.indexOf("-");
            // Keeps the part after the dash, so "es-ES" gives "es" and "zh-TW" gives "tw". This is
            // the opposite side from getLanguageCode(String).
            newCodes.add(sep != -1 ? languageCode.substring(sep + 1).toLowerCase() : languageCode.toLowerCase());
        }
        return newCodes;

    }

    private class FontSpan extends TypefaceSpan {
        private Typeface typeface;

        FontSpan(String family) {
            super(family);
            this.typeface = getFonts(ZalvoVexManager.this) != null ? (Typeface) getFonts(ZalvoVexManager.this).get(family) : null;
        }

        static boolean isTypefaceAvailable(FontSpan span) {
            return span.hasTypeface();
        }

        private boolean hasTypeface() {
            return this.typeface != null;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            if (this.typeface != null) {
                applyTypeface(ds);
            } else {
                super.updateDrawState(ds);
            }

        }

        private void applyTypeface(Paint paint) {
            int style = this.typeface.getStyle();
            // Bold and italic are simulated with fake bold and a -0.25 skew.
            paint.setFakeBoldText((style & Typeface.BOLD) != 0);

            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25F);
            }

            paint.setSubpixelText(true);
            paint.setTypeface(this.typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            if (this.typeface != null) {
                applyTypeface(paint);
            } else {
                super.updateMeasureState(paint);
            }

        }
    }


}
