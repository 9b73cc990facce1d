package m3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Stand-in for the Play services safe-parcel reader (SafeParcelReader): reads what m3.c_2
 * wrote. A Creator calls readObjectEnd, then, while the parcel is before that end, readFieldId
 * followed by the read method of that field's type, or skipField for a field it does not know.
 * A field written as null reads as null.
 */
public final class b_2 {

    private b_2() {
    }

    /** Reads an object's size; returns the position where the object ends. */
    public static int readObjectEnd(Parcel src) {
        int size = src.readInt();
        return src.dataPosition() + size;
    }

    public static int readFieldId(Parcel src) {
        return src.readInt();
    }

    public static int readInt(Parcel src) {
        // The field size is skipped unchecked; the Play services reader throws unless it is four.
        src.readInt();
        return src.readInt();
    }

    public static <T> T readParcelable(Parcel src, Parcelable.Creator<T> creator) {
        int size = src.readInt();
        return size == 0 ? null : creator.createFromParcel(src);
    }

    public static String readString(Parcel src) {
        int size = src.readInt();
        return size == 0 ? null : src.readString();
    }

    public static ArrayList<String> readStringList(Parcel src) {
        int size = src.readInt();
        return size == 0 ? null : src.createStringArrayList();
    }

    public static void skipField(Parcel src) {
        int size = src.readInt();
        src.setDataPosition(src.dataPosition() + size);
    }
}
