/*
 * Parses a pattern with $[key] placeholders into a list that alternates literal text and
 * placeholder values. matches pulls values out of a text into this instance's slots. render copies
 * them, by lowercased key, into another template and joins that template's parts. Both methods
 * change the parts list of the instance they write to, so results depend on the most recent
 * matches call. The list keeps its length after construction, which lets the lazily cached count
 * and parity stay valid.
 */
package app.template;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

public final class PatternTemplate {

    private final String pattern;

    // Literal text at even indices, values of the $[key] placeholders at odd indices
    private final List parts;
    /**
     * Maps each lowercased key to its index in parts; a key that appears twice maps to its last
     * slot.
     */
    private final Map indexByKey;
    /**
     * Number of literal parts, at even indices. Lazy, but safe to cache because parts never
     * changes length after construction.
     */
    private final Lazy size;
    /**
     * True when parts ends with a placeholder; matches then gives that placeholder the rest of the
     * text.
     */
    private final Lazy parity;


    public PatternTemplate(String patternText) {
        Intrinsics.checkNotNullParameter(patternText, "patternText");
        pattern = patternText;
        parts = new ArrayList();
        indexByKey = new LinkedHashMap();
        class SizeCalculator extends Lambda implements Function0 {
            SizeCalculator() {
                super(0);
            }

            @Override
            public final Integer invoke() {
                return getParts(PatternTemplate.this).size() / 2 + getParts(PatternTemplate.this).size() % 2;
            }

        }
        size = LazyKt.lazy(new SizeCalculator());
        class ParityCheck extends Lambda implements Function0 {
            ParityCheck() {
                super(0);
            }

            @Override
            public final Boolean invoke() {
                return getParts(PatternTemplate.this).size() % 2 == 0;
            }

        }
        parity = LazyKt.lazy(new ParityCheck());
        // For example, "a$[X]b$[y]" gives parts ["a", "", "b", ""] with x at 1 and y at 3. A
        // pattern without "$[" becomes a single literal part.
        int startPos = StringsKt.indexOf(patternText, "$[", 0, false);
        if (startPos >= 0) {
            int textPos = 0;
            int endPos;
            while (startPos >= 0) {
                endPos = StringsKt.indexOf(pattern, "]", startPos, false);
                // A "$[" with no later "]" ends parsing, and the remaining text, including that
                // "$[", is kept as a literal.
                if (endPos <= 0)
                    break;
                String text = pattern.substring(textPos, startPos);
                Intrinsics.checkNotNullExpressionValue(text, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                parts.add(text);
                // Skips the two characters of "$[" to reach the key.
                startPos += 2;
                String key = pattern.substring(startPos, endPos);
                Intrinsics.checkNotNullExpressionValue(key, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                Locale locale = Locale.ROOT;
                Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
                String lowerKey = key.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerKey, "this as java.lang.String).toLowerCase(locale)");
                indexByKey.put(lowerKey, parts.size());
                // An empty slot, later filled by matches or copyPartsFrom.
                parts.add("");
                textPos = endPos + 1;
                startPos = StringsKt.indexOf(pattern, "$[", textPos, false);
            }
            // A pattern ending in a placeholder adds no trailing literal, which leaves the list
            // with an even size.
            if (textPos >= pattern.length())
                return;
            String rest = pattern.substring(textPos);
            Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
            parts.add(rest);
        } else {
            parts.add(patternText);
        }
    }

    public static final List getParts(PatternTemplate template) {
        return template.parts;
    }

    private final String partFor(String key) {
        Integer index = (Integer) indexByKey.get(key);
        // Unknown keys yield the empty string.
        return index != null ? (String) parts.get(index) : "";
    }

    private final boolean isEvenSize() {
        return ((Boolean) parity.getValue()).booleanValue();
    }

    private final int getCount() {
        return ((Number) size.getValue()).intValue();
    }

    private final void setPart(String key, String value) {
        Integer index = (Integer) indexByKey.get(key);
        // Keys this template does not have are ignored.
        if (index != null)
            parts.set(index, value);
    }

    private final void copyPartsFrom(PatternTemplate source) {
        // Driven by this template's own keys: each slot takes the source's value for the same key,
        // or empty when the source lacks it.
        Iterator iterator = indexByKey.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry item = (Map.Entry) iterator.next();
            this.setPart((String) item.getKey(), source.partFor((String) item.getKey()));
        }
    }

    public final boolean matches(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // parts always has at least one entry. For a pattern that starts with a placeholder, index
        // 0 is the empty string and the prefix check passes.
        String prefix = (String) this.parts.get(0);
        if (prefix.length() > text.length())
            return false;
        if (prefix.length() > 0) {
            String head = text.substring(0, prefix.length());
            Intrinsics.checkNotNullExpressionValue(head, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            if (!StringsKt.equals(prefix, head, true))
                return false;
        }

        int offset = prefix.length();
        int count = this.getCount();
        // Each later literal, searched case-insensitively from offset, closes the placeholder
        // before it. If a literal is not found the result is false, and slots already filled keep
        // their new values.
        for (int i = 1; i < count; ++i) {
            int keyIndex = i * 2 - 1;
            String separator = (String) this.parts.get(i * 2);
            int index = StringsKt.indexOf(text, separator, offset, true);
            if (index < 0)
                return false;
            String value = text.substring(offset, index);
            Intrinsics.checkNotNullExpressionValue(value, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            this.parts.set(keyIndex, value);
            offset = separator.length() + index;
        }
        // For example, "a$[X]b$[y]" against "Aqqbzz": the prefix "a" matches "A", "b" is found at
        // 3 so x is "qq" and offset becomes 4, and the trailing y takes "zz".
        if (this.isEvenSize()) {
            int keyIndex = CollectionsKt.getLastIndex(this.parts);
            String value = text.substring(offset);
            Intrinsics.checkNotNullExpressionValue(value, "this as java.lang.String).substring(startIndex)");
            this.parts.set(keyIndex, value);
        }

        return true;
    }

    public final String render(PatternTemplate outputPattern) {
        Intrinsics.checkNotNullParameter(outputPattern, "outputPattern");
        // Writes into outputPattern's own parts, then joins all of them with no separator, prefix
        // or limit.
        outputPattern.copyPartsFrom(this);
        return CollectionsKt.joinToString((Iterable) outputPattern.parts, "", "", "", -1, "...", null);
    }

    @Override
    public String toString() {
        return this.pattern;
    }


}
