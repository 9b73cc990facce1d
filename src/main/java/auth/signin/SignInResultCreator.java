/*
 * Rebuilds a SignInResult from a parcel by walking its id-tagged fields until the object's end.
 */
package auth.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import m3.b_2;

/**
 * Reads a SignInResult in the layout its writeToParcel writes.
 */
public final class SignInResultCreator implements Parcelable.Creator<SignInResult> {

    @Override
    public SignInResult createFromParcel(Parcel src) {
        // end marks where this object's fields stop; the loop runs while dataPosition is before
        // it.
        int end = b_2.readObjectEnd(src);
        int versionCode = 0;
        int statusCode = 0;
        Intent resolution = null;
        while (src.dataPosition() < end) {
            // Field 1 is the version, field 2 the status code, and field 3 the resolution Intent.
            // Unknown ids are skipped. Missing ints stay 0 and a missing resolution stays null.
            switch (b_2.readFieldId(src)) {
                case 1: versionCode = b_2.readInt(src); break;
                case 2: statusCode = b_2.readInt(src); break;
                case 3: resolution = b_2.readParcelable(src, Intent.CREATOR); break;
                default: b_2.skipField(src);
            }
        }
        return new SignInResult(versionCode, statusCode, resolution);
    }

    @Override
    public SignInResult[] newArray(int size) {
        return new SignInResult[size];
    }
}
