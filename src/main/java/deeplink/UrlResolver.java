/*
 * Rewrites URLs that start with a base URL, compared case-insensitively, by trying each schema
 * rule on the remainder and returning the first mapped result; other URLs come back unchanged. The
 * factory builds one rule per channel config, taking the input pattern from its "url" value and
 * the output pattern from its "schema" value.
 */
package deeplink;

import java.util.HashMap;
import java.util.List;

import app.config.ChannelConfig;
import kotlin.text.StringsKt;
import app.template.PatternTemplate;

public final class UrlResolver {
    public static final Factory companion = new Factory();

    private final String baseUrl;
    private final SchemaRule[] schemas;

    public UrlResolver(String baseUrl, SchemaRule[] schemas) {
        this.baseUrl = baseUrl;
        this.schemas = schemas;
    }

    public final String resolve(String url) {
        if (!StringsKt.startsWith(url, this.baseUrl, true)) {
            return url;
        }

        String path = url.substring(this.baseUrl.length());

        // Evaluate rules in order, stopping at the first match.
        for (SchemaRule schemaRule : this.schemas) {
            String mapped = schemaRule.map(path);
            if (mapped != null) {
                return mapped;
            }
        }

        return url;
    }

    public static final class Factory {
        private Factory() {
        }

        public final UrlResolver create(String baseUrl, List<ChannelConfig> schemaList) {
            SchemaRule[] rules = new SchemaRule[schemaList.size()];
            int size = schemaList.size();
            for (int i = 0; i < size; i++) {
                // A missing key becomes the text "null" through String.valueOf, and that text is
                // used as the pattern.
                HashMap values = schemaList.get(i).getValues();
                rules[i] = new SchemaRule(
                        new PatternTemplate(String.valueOf(values.get("url"))),
                        new PatternTemplate(String.valueOf(values.get("schema"))));
            }
            return new UrlResolver(baseUrl, rules);
        }
    }
}
