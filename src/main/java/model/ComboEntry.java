/*
 * One selectable row of a combo: its id forms the key, and toString supplies the shown name.
 */
package model;

public class ComboEntry {

    private final int id;
    private final String name;

    public ComboEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
