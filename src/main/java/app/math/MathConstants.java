/*
 * Holds a constant for turning natural logarithms into base-2 ones.
 */
package app.math;

public class MathConstants {

    /**
     * Multiplies a natural logarithm into a base-2 one: 1 / ln 2.
     */
    public static final double LN_TO_LOG2 = 1.4426950408889634;
}
