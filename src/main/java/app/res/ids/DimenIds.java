/*
 * Holds two fixed int identifiers as compile-time constants for use elsewhere.
 */
package app.res.ids;

public final class DimenIds {

    public static final int FIRST_ID = 2131165878;

    public static final int SECOND_ID = 2131165879;
}
