/*
 * Pairs a display title with a link target string and turns the target into a DeepLink on request.
 */
package catalog;

import deeplink.DeepLink;

/**
 * A link shown with a program's guides: a title and the link it opens.
 */
public class LinkGroup {

    private final String title;
    private final String target;

    public LinkGroup(String title, String target) {
        this.title = title;
        this.target = target;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Builds a new DeepLink from the stored string on every call.
     */
    public DeepLink getTarget() {
        return new DeepLink(target);
    }
}
