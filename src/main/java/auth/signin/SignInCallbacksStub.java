/*
 * Handles incoming sign-in callback calls. H2 switches on the call code and reads that code's
 * arguments from the data parcel with the matching CREATOR. For every handled code it writes a
 * no-exception reply and returns true.
 */
package auth.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

@SuppressWarnings("unused")
public abstract class SignInCallbacksStub extends y3.b_2 implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @SuppressWarnings("unused")
    @Override
    protected final boolean H2(int code, Parcel data, Parcel reply, int flags) {
        switch(code) {
            case 3: {
                i3.b_2 connectionResult = y3.c_2.a(data, i3.b_2.CREATOR);
                SignInResult signInResult = y3.c_2.a(data, SignInResult.CREATOR);
                break;
            }
            case 4:
            case 6: {
                Status status = y3.c_2.a(data, Status.CREATOR);
                break;
            }
            case 7: {
                Status status = y3.c_2.a(data, Status.CREATOR);
                GoogleSignInAccount account = y3.c_2.a(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 9: {
                ScopesResult scopesResult = y3.c_2.a(data, ScopesResult.CREATOR);
                break;
            }
            case 8:
                // Code 8 is the only case that forwards its parsed ConnectionAccountResponse to a
                // callback method.
                this.onConnectionAccountResponse(y3.c_2.a(data, ConnectionAccountResponse.CREATOR));
                break;
            default:
                // Unknown codes return false without writing a reply.
                return false;
        }

        reply.writeNoException();
        return true;
    }
}
