/*
 * Parcelable carrying a version code and an o0_2 account object. writeToParcel writes them as
 * fields 1 and 2 between the m3.c_2.a and m3.c_2.b calls, and SignInServiceProxy.signIn sends an
 * instance as its request.
 */
package auth.signin;

import android.os.Parcel;
import android.os.Parcelable;

import l3.o0_2;

public final class AccountResolveResponse extends m3.a_2 {

    public static final Parcelable.Creator<AccountResolveResponse> CREATOR = new AccountResolveResponseCreator();

    final o0_2 resolvedAccount;

    final int versionCode;

    AccountResolveResponse(int versionCode, o0_2 resolvedAccount) {
        this.versionCode = versionCode;
        this.resolvedAccount = resolvedAccount;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerPosition = m3.c_2.a(dest);
        m3.c_2.k(dest, 1, this.versionCode);
        m3.c_2.p(dest, 2, this.resolvedAccount, flags, false);
        m3.c_2.b(dest, headerPosition);
    }
}
