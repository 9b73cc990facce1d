package j5;

/**
 * Stand-in for the consent SDK's form error (FormError): an error code and a message.
 */
public class e_2 {

    /** The consent server could not be reached. */
    public static final int INTERNET_ERROR = 2;

    private final int errorCode;
    private final String message;

    public e_2(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /** The error code. */
    public int a() {
        return errorCode;
    }
}
