/*
 * Three fixed integer ids, named as resource ids, kept as compile-time constants.
 */
package app.resourceids;

public final class IdConstants {
    public static final int firstResId = 2131296743;
    public static final int secondResId = 2131297324;
    public static final int thirdResId = 2131297483;
}
