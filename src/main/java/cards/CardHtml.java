/*
 * getHeader and getBody apply the current template on each call, so setTemplate may come at any
 * time before reading. After release, both return null.
 */
package cards;

/**
 * The header and body HTML of a card. With a template, each is put in place of the template's
 * "$[content]"; without one, it is used as it is.
 */
public class CardHtml {

    private String header;
    private String body;
    private String template;

    public CardHtml(String header, String body) {
        this.header = header;
        this.body = body;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getHeader() {
        return apply(header);
    }

    public String getBody() {
        return apply(body);
    }

    /**
     * Drops the texts once they are loaded.
     */
    public void release() {
        header = null;
        body = null;
        template = null;
    }

    private String apply(String html) {
        if (html == null || template == null) {
            return html;
        }
        // Every occurrence is replaced literally: a template <p>$[content]</p> with header Hi
        // gives <p>Hi</p>.
        return template.replace("$[content]", html);
    }
}
