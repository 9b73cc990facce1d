package m3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for the Play services safe-parcel writer (SafeParcelWriter). An object is its size
 * followed by numbered fields; each field is its number, its size and its value, so a reader
 * (m3.b_2) can skip a field it does not know. A null value with writeNull unset writes no field.
 */
public final class c_2 {

    private c_2() {
    }

    /** Starts an object; returns the position to hand to b when it is complete. */
    public static int a(Parcel dest) {
        int start = dest.dataPosition();
        dest.writeInt(0);
        return start;
    }

    /** Completes the object started at start by writing its size. */
    public static void b(Parcel dest, int start) {
        patchSize(dest, start);
    }

    /** Writes an int field. */
    public static void k(Parcel dest, int id, int value) {
        int start = beginField(dest, id);
        dest.writeInt(value);
        patchSize(dest, start);
    }

    /** Writes a Parcelable field through the value's own writeToParcel. */
    public static void p(Parcel dest, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null && !writeNull) return;
        int start = beginField(dest, id);
        if (value != null) value.writeToParcel(dest, flags);
        patchSize(dest, start);
    }

    /** Writes a String field. */
    public static void q(Parcel dest, int id, String value, boolean writeNull) {
        if (value == null && !writeNull) return;
        int start = beginField(dest, id);
        if (value != null) dest.writeString(value);
        patchSize(dest, start);
    }

    /** Writes a list-of-strings field. */
    public static void s(Parcel dest, int id, List<String> value, boolean writeNull) {
        if (value == null && !writeNull) return;
        int start = beginField(dest, id);
        if (value != null) dest.writeStringList(value);
        patchSize(dest, start);
    }

    /** Writes the field number and room for its size; returns where the size goes. */
    private static int beginField(Parcel dest, int id) {
        // Number and size go as two ints; the Play services writer packs both into one header int,
        // so its parcels differ.
        dest.writeInt(id);
        return a(dest);
    }

    /** Writes, at start, the number of bytes written after the size itself. */
    private static void patchSize(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start);
        dest.writeInt(end - start - 4);
        dest.setDataPosition(end);
    }
}
