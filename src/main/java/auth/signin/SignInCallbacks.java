package auth.signin;

import android.os.IInterface;

/**
 * The callbacks of a sign-in call (SignInServiceProxy.signIn), received through
 * SignInCallbacksStub. Each callback does nothing unless overridden.
 */
public interface SignInCallbacks extends IInterface {

    /** Callback code 8: the account the connection resolved to. */
    default void onConnectionAccountResponse(ConnectionAccountResponse response) {
    }
}
