package y3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play services base of a binder stub: receives calls on the interface named by
 * its descriptor and hands each to H2.
 */
public abstract class b_2 extends Binder implements IInterface {

    private final String descriptor;

    protected b_2(String descriptor) {
        this.descriptor = descriptor;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(descriptor);
        return H2(code, data, reply, flags);
    }

    /** Handles one call; false for a code the interface does not know. */
    protected abstract boolean H2(int code, Parcel data, Parcel reply, int flags) throws RemoteException;
}
