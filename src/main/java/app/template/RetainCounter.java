/*
 * Reference count for a shared value, starting at 1 for its creator.
 */
package app.template;

public class RetainCounter {

    private int count = 1;

    private Object value;

    public RetainCounter(Object value) {
        this.value = value;
    }

    public void retain() {
        count++;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns false once the count reaches 0. For example: new, retain (2), release true, release
     * false, and a third release throws.
     */
    public boolean release() {

        if (count < 1)
            throw new IllegalStateException("not retains available to subtract");
        return --count > 0;
    }
}
