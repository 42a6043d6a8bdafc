/*
 * Returns the Random held in this instance's RandomHolder, cast from the Object its get() yields.
 */
package util.random;

import util.random.a_2;

import java.util.Random;

public final class PerThreadRandom extends a_2 {
    private final RandomHolder storage = new RandomHolder();

    @Override
    public Random c() {
        Object obj = this.storage.get();
        return (Random) obj;
    }
}
