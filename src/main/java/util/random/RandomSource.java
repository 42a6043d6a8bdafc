/*
 * Default forwards every nextInt call to the shared instance that getInstance returns, which is
 * fixed once when the class initializes. Default's public constructor ignores its marker argument.
 */
package util.random;

import java.io.Serializable;

public abstract class RandomSource {
    public static final Default Default = new Default(null);
    private static final RandomSource sharedInstance = c3.b_2.a.b();

    public abstract int nextInt();

    public static final class Default extends RandomSource implements Serializable {
        private Default() {
        }

        public Default(h3.b_2 marker) {
            this();
        }

        @Override
        public int nextInt() {
            return getInstance().nextInt();
        }
    }

    public static final RandomSource getInstance() {
        return sharedInstance;
    }
}
