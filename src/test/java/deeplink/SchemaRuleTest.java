/*
 * Checks that SchemaRule matches a link against an input pattern and rewrites it through an output
 * pattern, with placeholder values carried across.
 */
package deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.template.PatternTemplate;

import org.junit.Test;

public class SchemaRuleTest {

    /**
     * The input names $[Guide] and the output $[guide], yet 12 still carries over, so placeholder
     * names match regardless of case, as does the literal text in GUIA/3/POI/x.
     */
    private final SchemaRule rule = new SchemaRule(new PatternTemplate("guia/$[Guide]/poi/$[poi]"),
            new PatternTemplate("showPoi://$[poi]?guide=$[guide]"));

    @Test
    public void mapsMatchingLinkToOutputPattern() {
        assertEquals("showPoi://7?guide=12", rule.map("guia/12/poi/7"));
        assertEquals("showPoi://x?guide=3", rule.map("GUIA/3/POI/x"));
    }

    @Test
    public void leavesLinkThatDoesNotMatchAlone() {
        assertNull(rule.map("noticias/12"));
        // A link that matches only the start of the pattern, without the poi part, also gives
        // null.
        assertNull(rule.map("guia/12"));
    }
}
