/*
 * Rebuilds a ScopesResult from a parcel by walking its id-tagged fields until the object's end.
 */
package auth.signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import m3.b_2;

/**
 * Reads a ScopesResult in the layout its writeToParcel writes.
 */
public final class ScopesResultCreator implements Parcelable.Creator<ScopesResult> {

    @Override
    public ScopesResult createFromParcel(Parcel src) {
        // end marks where this object's fields stop; the loop runs while dataPosition is before
        // it.
        int end = b_2.readObjectEnd(src);
        List<String> grantedScopes = null;
        String token = null;
        while (src.dataPosition() < end) {
            // Field 1 is the granted scope list and field 2 the token, with no version field.
            // Unknown ids are skipped; a missing field stays null.
            switch (b_2.readFieldId(src)) {
                case 1: grantedScopes = b_2.readStringList(src); break;
                case 2: token = b_2.readString(src); break;
                default: b_2.skipField(src);
            }
        }
        return new ScopesResult(grantedScopes, token);
    }

    @Override
    public ScopesResult[] newArray(int size) {
        return new ScopesResult[size];
    }
}
