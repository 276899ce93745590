/*
 * Fetches a device ID from a vendor device-ID service over one binder transaction. getOAID binds
 * through a BinderWaiter connection, waits for the binder, wraps it in DeviceIdProxy to read the
 * ID, and unbinds in finally. A failed bind, a missing binder, an interrupt or a remote error
 * gives null. isSupported always claims support, leaving availability to be discovered by calling
 * getOAID.
 */
package com.pelnotec.xinstall.deviceid;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelnotec.xinstall.core.device.oaid.BinderWaiter;
import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;
import com.pelnotec.xinstall.core.util.Log;

// 三星设备ID提供者
public final class SamsungDeviceIdSupplier implements DeviceIdSupplier {

    // 获取OpenID
    @Override
    public final String getOAID(final Context context) {
        String deviceId = null;
        Intent intent = new Intent();
        intent.setClassName(
                "com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
        BinderWaiter binderWaiter = new BinderWaiter();
        // If binding is refused the method returns null at once and never calls unbindService.
        if (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
            try {
                // A null binder leaves deviceId null instead of raising an error.
                IBinder binder = binderWaiter.waitForBinder();
                if (binder != null)
                    deviceId = new DeviceIdProxy(binder).getDeviceId();
            } catch (InterruptedException e) {
                if (Log.enabled)
                    Log.print("SamsungDeviceIdSupplier InterruptedException: ");
            } catch (RemoteException e) {
                if (Log.enabled)
                    Log.print("SamsungDeviceIdSupplier RemoteException: ");
            } finally {
                try {
                    // Unbinding in finally releases the connection on success and after either
                    // caught exception; failures of the unbind are ignored.
                    context.unbindService(binderWaiter);
                } catch (Exception e) {
                }
            }
        }
        return deviceId;
    }

    // 是否支持
    @Override
    public final boolean isSupported() {
        return true;
    }

    static final class DeviceIdProxy implements IInterface {
        private final IBinder binder;

        public DeviceIdProxy(IBinder binder) {
            this.binder = binder;
        }

        /**
         * Sends transaction code 1 with only the interface token; readException rethrows any error
         * reported by the service before the ID string is read. Parcels are recycled in finally.
         */
        public final String getDeviceId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }
    }
}
