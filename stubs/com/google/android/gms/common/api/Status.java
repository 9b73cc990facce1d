package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play services call status (Status): a status code, 0 for success.
 */
public final class Status implements Parcelable {

    /** Success. */
    public static final Status u = new Status(0);
    /** Failure, with no more said about its cause. */
    public static final Status y = new Status(8);

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel src) {
            return new Status(src.readInt());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private final int statusCode;

    public Status(int statusCode) {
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
