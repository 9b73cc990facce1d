package h4;

/**
 * Stand-in for a Play services constants class. a0 is the one constant the ad adapter's client
 * factory reads; nothing uses its value, and no Play services are here to set it.
 */
public final class a_2 {

    public static final int a0 = 0;

    private a_2() {
    }
}
