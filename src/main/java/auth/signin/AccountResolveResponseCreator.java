/*
 * Rebuilds an AccountResolveResponse from a parcel by walking its id-tagged fields until the
 * object's end.
 */
package auth.signin;

import android.os.Parcel;
import android.os.Parcelable;

import l3.o0_2;
import m3.b_2;

/**
 * Reads an AccountResolveResponse in the layout its writeToParcel writes.
 */
public final class AccountResolveResponseCreator implements Parcelable.Creator<AccountResolveResponse> {

    @Override
    public AccountResolveResponse createFromParcel(Parcel src) {
        // end is the parcel position where this object's fields stop; the loop reads field ids
        // until dataPosition reaches it.
        int end = b_2.readObjectEnd(src);
        int versionCode = 0;
        o0_2 resolvedAccount = null;
        while (src.dataPosition() < end) {
            // Field 1 is the version and field 2 the resolved account. Any other id is skipped,
            // and a field that never appears keeps 0 or null.
            switch (b_2.readFieldId(src)) {
                case 1: versionCode = b_2.readInt(src); break;
                case 2: resolvedAccount = b_2.readParcelable(src, o0_2.CREATOR); break;
                default: b_2.skipField(src);
            }
        }
        return new AccountResolveResponse(versionCode, resolvedAccount);
    }

    @Override
    public AccountResolveResponse[] newArray(int size) {
        return new AccountResolveResponse[size];
    }
}
