// Stand-in for a vendor's bound OAID service on the device (Lenovo, Samsung, OPPO, MSA): answers
// the suppliers' transactions under its interface token, transaction 1 with the OAID it was
// given (null when none was), transactions 4 and 5 (data ready, supported) with 1.
package standin;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class VendorIdBinder extends Binder {

    private final String descriptor;
    private final String oaid;

    public VendorIdBinder(String descriptor, String oaid) {
        this.descriptor = descriptor;
        this.oaid = oaid;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 4 && code != 5) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(descriptor);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(oaid);
        } else {
            reply.writeInt(1);
        }
        return true;
    }
}
