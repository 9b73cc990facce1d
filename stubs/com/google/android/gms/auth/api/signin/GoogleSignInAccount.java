/*
 * Parcels the account as its e-mail alone, unlike the real account, which also carries its ID,
 * name and other fields.
 */
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Google sign-in account (GoogleSignInAccount), known here by its e-mail
 * address.
 */
public final class GoogleSignInAccount implements Parcelable {

    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel src) {
            return new GoogleSignInAccount(src.readString());
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };

    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
    }
}
