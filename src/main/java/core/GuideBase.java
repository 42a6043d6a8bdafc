/*
 * Base for objects that a caller marks while using them. Marks add up, so several users can hold
 * one object at once.
 */
package core;

/**
 * Common part of programs, packages and guides: the id and use marks. A mark (e.g. 2 = shown)
 * counts its users; an object with no marks may drop what it loaded.
 */
public abstract class GuideBase {

    protected final int id;
    private int marks;

    protected GuideBase(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public synchronized void mark(int flag) {
        marks += flag;
    }

    public synchronized void unmark(int flag) {
        // Floored at zero: an extra unmark after the marks reach 0 leaves them at 0 rather than
        // negative.
        marks = Math.max(0, marks - flag);
    }

    public synchronized boolean isMarked() {
        return marks > 0;
    }

    /**
     * The caller is done with the object.
     */
    public void release() {
    }
}
