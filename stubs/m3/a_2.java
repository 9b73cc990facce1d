package m3;

import android.os.Parcelable;

/**
 * Stand-in for the Play services base of safe-parcelable classes (AbstractSafeParcelable): a
 * Parcelable that writes itself with m3.c_2 and is read back with m3.b_2.
 */
public abstract class a_2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
