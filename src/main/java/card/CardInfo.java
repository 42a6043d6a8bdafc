/*
 * CardImage supplies empty text where no caption is stored.
 */
package card;

/**
 * Caption of a card image. Neither text is null.
 */
public interface CardInfo {

    String getTitle();

    String getDescription();
}
