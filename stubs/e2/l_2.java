package e2;

/**
 * Stand-in for the mobile-ads SDK's load error, given to listeners when an ad does not load.
 */
public class l_2 extends a_2 {

    /** The request was fine but there was no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public l_2(int code, String message) {
        super(code, message);
    }
}
