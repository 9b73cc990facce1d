/*
 * Parcelable result carrying a list of granted scope strings and a token, written as fields 1 and
 * 2. Its x() status depends only on the token: a non-null token gives Status.u, and null gives
 * Status.y.
 */
package auth.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class ScopesResult extends m3.a_2 implements j3.k_2 {
    public static final Parcelable.Creator<ScopesResult> CREATOR = new ScopesResultCreator();

    private final List<String> grantedScopes;
    private final String token;

    public ScopesResult(List<String> grantedScopes, String token) {
        this.grantedScopes = grantedScopes;
        this.token = token;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerPosition = m3.c_2.a(dest);
        m3.c_2.s(dest, 1, this.grantedScopes, false);
        m3.c_2.q(dest, 2, this.token, false);
        m3.c_2.b(dest, headerPosition);
    }

    @Override
    public final Status x() {
        return this.token != null ? Status.u : Status.y;
    }
}
