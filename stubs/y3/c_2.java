package y3;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play services binder-call parcel helpers: a Parcelable argument goes as a
 * presence flag followed by the value, an interface as its binder.
 */
public final class c_2 {

    private c_2() {
    }

    /** Reads a Parcelable argument, or null when none was sent. */
    public static <T extends Parcelable> T a(Parcel src, Parcelable.Creator<T> creator) {
        return src.readInt() == 0 ? null : creator.createFromParcel(src);
    }

    /** Writes a Parcelable argument. */
    public static void b(Parcel dest, Parcelable value) {
        if (value == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            value.writeToParcel(dest, 0);
        }
    }

    /** Writes an interface argument as its binder. */
    public static void c(Parcel dest, IInterface value) {
        dest.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
