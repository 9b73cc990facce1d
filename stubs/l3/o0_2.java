package l3;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Play services account resolve request (ResolveAccountRequest): the account to
 * resolve.
 */
public final class o0_2 implements Parcelable {

    public static final Parcelable.Creator<o0_2> CREATOR = new Parcelable.Creator<o0_2>() {
        @Override
        public o0_2 createFromParcel(Parcel src) {
            return new o0_2(Account.CREATOR.createFromParcel(src));
        }

        @Override
        public o0_2[] newArray(int size) {
            return new o0_2[size];
        }
    };

    private final Account account;

    public o0_2(Account account) {
        this.account = account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the account; the Play services class writes a safe-parcel with more fields.
        account.writeToParcel(dest, flags);
    }
}
