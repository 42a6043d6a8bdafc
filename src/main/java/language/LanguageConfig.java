/*
 * Immutable record of one project language: code is the numeric index, language the language code
 * string and name the label lists show for it, as LanguageActivity does with getName.
 */
package language;

/**
 * A language of the project data: its index, its code and the name shown for it.
 */
public class LanguageConfig {

    private final int code;
    private final String language;
    private final String name;

    public LanguageConfig(int code, String language, String name) {
        this.code = code;
        this.language = language;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
