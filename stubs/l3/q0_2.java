package l3;

import android.os.Parcel;
import android.os.Parcelable;

import i3.b_2;

/**
 * Stand-in for the Play services account resolve response (ResolveAccountResponse): how the
 * resolution went.
 */
public final class q0_2 implements Parcelable {

    public static final Parcelable.Creator<q0_2> CREATOR = new Parcelable.Creator<q0_2>() {
        @Override
        public q0_2 createFromParcel(Parcel src) {
            return new q0_2(b_2.CREATOR.createFromParcel(src));
        }

        @Override
        public q0_2[] newArray(int size) {
            return new q0_2[size];
        }
    };

    private final b_2 connectionResult;

    public q0_2(b_2 connectionResult) {
        this.connectionResult = connectionResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the result; the Play services class writes a safe-parcel with more fields.
        connectionResult.writeToParcel(dest, flags);
    }
}
