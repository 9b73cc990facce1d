/*
 * Wraps an IBinder under the sign-in service descriptor. signIn writes the request and then the
 * callbacks object into the parcel from t0, and passes it to w0 with code 12.
 */
package auth.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceProxy extends y3.a_2 {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(AccountResolveResponse request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = this.t0();
        y3.c_2.b(parcel, request);
        y3.c_2.c(parcel, callbacks);
        this.w0(12, parcel);
    }
}
