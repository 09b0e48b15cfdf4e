/*
 * Holds three fixed int identifiers as compile-time constants for use elsewhere.
 */
package app.res.ids;

public final class AttrIds {

    public static final int FIRST_ID = 2130968622;

    public static final int SECOND_ID = 2130969197;

    public static final int THIRD_ID = 2130969415;
}
