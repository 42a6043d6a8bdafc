/*
 * Title and description text shown with an image, plus whether it has any.
 */
package image;

/**
 * Caption of an image.
 */
public interface ImageInfo {

    boolean hasInfo();

    String getTitle();

    String getDescription();
}
