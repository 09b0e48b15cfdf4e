/*
 * Exposes MathBase's min, max and newPair as static methods, each forwarding its arguments
 * unchanged. Overloads are chosen by argument type: mixing int with long selects the long version,
 * and int with float the float version, through Java widening.
 */
package app.util.math;

public final class MathUtils extends MathBase {

    public static float min(float first, float second) {
        return MathBase.min(first, second);
    }

    public static float max(float first, float second) {
        return MathBase.max(first, second);
    }

    public static IntSpan newPair(int clampValue, int max) {
        return MathBase.newPair(clampValue, max);
    }

    public static int min(int first, int second) {
        return MathBase.min(first, second);
    }

    public static int max(int first, int second) {
        return MathBase.max(first, second);
    }

    public static long max(long first, long second) {
        return MathBase.max(first, second);
    }

    public static long min(long first, long second) {
        return MathBase.min(first, second);
    }
}
