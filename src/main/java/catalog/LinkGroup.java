package catalog;

import deeplink.DeepLink;

/**
 * A link shown with a program's guides: a title, an image name and the link it opens.
 */
public class LinkGroup {

    private final String title;
    private final String target;
    private final String image;

    public LinkGroup(String title, String target, String image) {
        this.title = title;
        this.target = target;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public DeepLink getTarget() {
        return new DeepLink(target);
    }
}
