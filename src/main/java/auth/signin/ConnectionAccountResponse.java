/*
 * Parcelable holding a version code, an i3.b_2 connection result and a q0_2 account object, with
 * getters for the latter two. writeToParcel writes them as fields 1, 2 and 3 between m3.c_2.a and
 * m3.c_2.b, passing the position returned by the first call to the second. SignInCallbacksStub
 * reads one from callback code 8 and hands it to onConnectionAccountResponse.
 */
package auth.signin;

import android.os.Parcel;
import android.os.Parcelable;

import l3.q0_2;

public final class ConnectionAccountResponse extends m3.a_2 {

    public static final Parcelable.Creator<ConnectionAccountResponse> CREATOR = new ConnectionAccountResponseCreator();

    private final i3.b_2 connectionResult;
    private final q0_2 accountInfo;

    final int versionCode;

    ConnectionAccountResponse(int versionCode, i3.b_2 connectionResult, q0_2 accountInfo) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.accountInfo = accountInfo;
    }

    @SuppressWarnings("unused")
    public final i3.b_2 getConnectionResult() {
        return this.connectionResult;
    }

    @SuppressWarnings("unused")
    public final q0_2 getAccountInfo() {
        return this.accountInfo;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerPosition = m3.c_2.a(dest);
        m3.c_2.k(dest, 1, this.versionCode);
        m3.c_2.p(dest, 2, this.connectionResult, flags, false);
        m3.c_2.p(dest, 3, this.accountInfo, flags, false);
        m3.c_2.b(dest, headerPosition);
    }
}
