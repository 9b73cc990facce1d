/*
 * Parcelable sign-in outcome with a version code, a status code and an optional resolution Intent,
 * written as fields 1 to 3. x() maps a status code of 0 to Status.u and any other code to
 * Status.y.
 */
package auth.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class SignInResult extends m3.a_2 implements j3.k_2 {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

    private int statusCode;
    private Intent resolution;
    final int versionCode;

    @SuppressWarnings("WeakerAccess")
    public SignInResult() {
        // Defaults to version 2, status 0 and no resolution, so x() on a default instance yields
        // Status.u.
        this(2, 0, null);
    }

    SignInResult(int versionCode, int statusCode, Intent resolution) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerPosition = m3.c_2.a(dest);
        m3.c_2.k(dest, 1, this.versionCode);
        m3.c_2.k(dest, 2, this.statusCode);
        m3.c_2.p(dest, 3, this.resolution, flags, false);
        m3.c_2.b(dest, headerPosition);
    }

    @Override
    public final Status x() {
        return this.statusCode == 0 ? Status.u : Status.y;
    }
}
