package deeplink;

import app.template.PatternTemplate;

/**
 * A rule pairs an input pattern, tested against the schema, with an output pattern that is
 * rendered only after a match.
 */
public final class SchemaRule {
    private final PatternTemplate inputPattern;
    private final PatternTemplate outputPattern;

    public SchemaRule(PatternTemplate inputPattern, PatternTemplate outputPattern) {
        this.inputPattern = inputPattern;
        this.outputPattern = outputPattern;
    }

    // Returns a nullable mapped URL when the schema matches, otherwise returns null.
    public final String map(String schema) {
        if (!this.inputPattern.matches(schema)) {
            return null;
        }

        return this.inputPattern.render(this.outputPattern);
    }
}
