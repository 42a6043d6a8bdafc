/*
 * Supplies the calling thread's ThreadLocalRandom as the Random that RandomSupplier expects, after
 * checking that current() returned a non-null value.
 */
package app.random;

import runtime.Checks;

import util.random.RandomSupplier;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends RandomSupplier {

    @Override
    public Random getRandom() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Checks.checkExpressionNotNull(random, "current()");
        return (Random) random;

    }

    public ThreadLocalRandomSource() {
    }


}
