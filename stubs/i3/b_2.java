package i3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play services connection result (ConnectionResult): the status code of a
 * connection attempt, 0 for success.
 */
public final class b_2 implements Parcelable {

    public static final Parcelable.Creator<b_2> CREATOR = new Parcelable.Creator<b_2>() {
        @Override
        public b_2 createFromParcel(Parcel src) {
            return new b_2(src.readInt());
        }

        @Override
        public b_2[] newArray(int size) {
            return new b_2[size];
        }
    };

    private final int statusCode;

    public b_2(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
    }
}
