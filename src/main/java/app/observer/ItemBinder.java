/*
 * Callback contract for a change to one numbered part of an item.
 */
package app.observer;

/**
 * Told when a part of an item changes (the part's code: e.g. 2 = its image).
 */
public interface ItemBinder {
    void onChanged(Object item, int part);
}
