/*
 * Rebuilds a ConnectionAccountResponse from a parcel by walking its id-tagged fields until the
 * object's end.
 */
package auth.signin;

import android.os.Parcel;
import android.os.Parcelable;

import l3.q0_2;
import m3.b_2;

/**
 * Reads a ConnectionAccountResponse in the layout its writeToParcel writes.
 */
public final class ConnectionAccountResponseCreator implements Parcelable.Creator<ConnectionAccountResponse> {

    @Override
    public ConnectionAccountResponse createFromParcel(Parcel src) {
        // end marks where this object's fields stop; reading continues while dataPosition is
        // before it.
        int end = b_2.readObjectEnd(src);
        int versionCode = 0;
        i3.b_2 connectionResult = null;
        q0_2 accountInfo = null;
        while (src.dataPosition() < end) {
            // Fields are matched by id, not by order: 1 is the version, 2 the connection result, 3
            // the account info. Unknown ids are skipped, and absent fields stay 0 or null.
            switch (b_2.readFieldId(src)) {
                case 1: versionCode = b_2.readInt(src); break;
                case 2: connectionResult = b_2.readParcelable(src, i3.b_2.CREATOR); break;
                case 3: accountInfo = b_2.readParcelable(src, q0_2.CREATOR); break;
                default: b_2.skipField(src);
            }
        }
        return new ConnectionAccountResponse(versionCode, connectionResult, accountInfo);
    }

    @Override
    public ConnectionAccountResponse[] newArray(int size) {
        return new ConnectionAccountResponse[size];
    }
}
