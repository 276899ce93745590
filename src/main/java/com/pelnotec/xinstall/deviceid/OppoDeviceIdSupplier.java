/*
 * Fetches an OUID from a vendor open-ID service by binding to it and passing the caller's
 * identity. Each request carries the app's package name and a SHA1 hex hash of its first signing
 * certificate, which getSignatureHash computes once and caches. getOAID binds via BinderWaiter,
 * calls OpenIdProxy.getOuid with id type "OUID", and unbinds in finally; any failure yields null.
 * isSupported checks whether the service package is installed, using the context given to the
 * constructor.
 */
package com.pelnotec.xinstall.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelnotec.xinstall.core.device.oaid.BinderWaiter;
import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;
import com.pelnotec.xinstall.core.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// OPPO设备ID提供者
public final class OppoDeviceIdSupplier implements DeviceIdSupplier {

    /**
     * Used for isSupported and for signature hashing, whereas getOAID binds and reads the package
     * name through its own context argument.
     */
    private final Context context;
    /**
     * Null until first computed; later calls return the cached string without touching the package
     * manager again.
     */
    private String signatureHash;

    public OppoDeviceIdSupplier(final Context context) {
        this.context = context;
    }

    private String getSignatureHash() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        if (this.signatureHash == null) {
            byte[] bytes = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] digest = messageDigest.digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (final byte b : digest)
                sb.append(Integer.toHexString((b & 255) | 256).substring(1, 3));
            this.signatureHash = sb.toString();
        }
        return this.signatureHash;
    }

    // 获取OpenID
    @Override
    public final String getOAID(final Context context) {
        String ouid = null;
        Intent intent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE");
        intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
        BinderWaiter binderWaiter = new BinderWaiter();
        // A failed bind skips the whole try block and returns null without unbinding.
        if (context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE)) {
            try {
                final IBinder binder = binderWaiter.waitForBinder();
                if (binder != null)
                    ouid = new OpenIdProxy(binder).getOuid(context.getPackageName(),
                            this.getSignatureHash(), "OUID");
            } catch (InterruptedException e) {
                if (Log.enabled)
                    Log.print("OppoDeviceIdSupplier getOAID InterruptedException: ");
            } catch (NoSuchAlgorithmException e) {
                if (Log.enabled)
                    Log.print("OppoDeviceIdSupplier getOAID NoSuchAlgorithmException: ");
            } catch (PackageManager.NameNotFoundException e) {
                if (Log.enabled)
                    Log.print("OppoDeviceIdSupplier getOAID NameNotFoundException: ");
            } catch (RemoteException e) {
                if (Log.enabled)
                    Log.print("OppoDeviceIdSupplier getOAID RemoteException: ");
            } finally {
                try {
                    // Unbinding runs after success and after each caught exception; errors from it
                    // are swallowed.
                    context.unbindService(binderWaiter);
                } catch (Exception e) {
                }
            }
        }
        return ouid;
    }

    // 是否支持
    @Override
    public final boolean isSupported() {
        try {
            // getPackageInfo throws rather than returns null for an absent package, so the catch
            // below is what produces false in that case.
            return this.context.getPackageManager().getPackageInfo(
                    "com.heytap.openid", 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    static final class OpenIdProxy implements IInterface {
        private final IBinder binder;

        public OpenIdProxy(IBinder binder) {
            this.binder = binder;
        }

        /**
         * Writes the token and then the three strings in this fixed order, which the receiving
         * service reads positionally, so reordering them would send the wrong arguments. Uses
         * transaction code 1 and recycles both parcels in finally.
         */
        public final String getOuid(
                final String packageName,
                final String signatureHash,
                final String idType) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.heytap.openid.IOpenID");
                data.writeString(packageName);
                data.writeString(signatureHash);
                data.writeString(idType);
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
