/*
 * Gets the open ID from an MSA service package in steps that run in order: confirm the package is
 * installed, start its keep-alive service in the foreground, bind its ID service, then query it.
 * The binder delivered through BinderWaiter is wrapped in InterfaceProxy, which first asks the
 * service whether it is supported and only then reads the ID. Every failure path returns an empty
 * string, never null. The service is unbound in finally once binding has succeeded.
 */
package com.pelnotec.xinstall.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelnotec.xinstall.core.device.oaid.BinderWaiter;
import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;
import com.pelnotec.xinstall.core.util.Log;

// MSA设备ID提供者
public final class MsaDeviceIdSupplier implements DeviceIdSupplier {

    // 获取OpenID
    @Override
    public final String getOAID(final Context context) {
        // A null context returns an empty string before any package lookup, rather than throwing.
        if (context == null) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: context is null");
            return "";
        }

        // 检查MSA服务是否存在
        final String MSA_PACKAGE_NAME = "com.mdid.msa";
        boolean msaServiceExists = false;
        try {
            // 尝试获取MSA包信息来判断服务是否存在
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, so that
            // catch is the usual not-installed path and msaServiceExists stays false.
            PackageInfo pi = pm.getPackageInfo(MSA_PACKAGE_NAME, 0);
            msaServiceExists = (pi != null);
        } catch (PackageManager.NameNotFoundException e) {
            // 包不存在
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: MSA package not found");
        } catch (Exception e) {
            // 其他异常
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: MSA package check exception: ");
        }

        if (!msaServiceExists) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: MSA package does not exist, cannot proceed");
            return "";
        }

        // 获取当前应用包名
        final String packageName = context.getPackageName();

        // 首先尝试启动MsaKlService（前台服务）
        try {
            Intent klIntent = new Intent("com.bun.msa.action.start.service");
            klIntent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService");
            klIntent.putExtra("com.bun.msa.param.pkgname", packageName);

            // Any exception from starting this service is logged and ignored; the bind below is
            // attempted regardless of the outcome.
            context.startForegroundService(klIntent);

            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier startMsaKlService: success");
        } catch (Exception e) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier startMsaKlService: failed: " + e.getMessage());
        }

        // 绑定MsaIdService获取OAID
        BinderWaiter binderWaiter = new BinderWaiter();

        Intent intent = new Intent("com.bun.msa.action.bindto.service");
        intent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        // The caller's package name travels under the same extra key on both the start and the
        // bind intents.
        intent.putExtra("com.bun.msa.param.pkgname", packageName);

        boolean isBoundSuccess = false;
        try {
            // A SecurityException or any other exception here leaves isBoundSuccess false, so the
            // method returns early without trying to unbind.
            isBoundSuccess = context.bindService(intent, binderWaiter, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: bindService SecurityException: ");
        } catch (Exception e) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: bindService exception: ");
        }

        if (!isBoundSuccess) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: bindService failed");
            return "";
        }

        String oaid = null;
        try {
            IBinder binder = binderWaiter.waitForBinder();
            if (binder != null) {
                InterfaceProxy interfaceProxy = new InterfaceProxy(binder);

                // 检查服务是否支持
                if (interfaceProxy.isSupported()) {
                    oaid = interfaceProxy.getDeviceId();
                } else {
                    if (Log.enabled)
                        Log.print("MsaDeviceIdSupplier getOAID: MsaIdInterface#isSupported return false");
                }
            }
        } catch (InterruptedException e) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: InterruptedException: ");
            // 恢复中断状态
            Thread.currentThread().interrupt();
        } catch (RemoteException e) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: RemoteException: ");
        } catch (Exception e) {
            if (Log.enabled)
                Log.print("MsaDeviceIdSupplier getOAID: Exception: ");
        } finally {
            try {
                // Runs after success and after every caught exception, because the bind is known
                // to have succeeded by this point.
                context.unbindService(binderWaiter);
            } catch (Exception e) {
                if (Log.enabled)
                    Log.print("MsaDeviceIdSupplier getOAID: unbindService exception: ");
            }
        }

        // Null from a missing binder, an unsupported service or any caught exception becomes "".
        return oaid != null ? oaid : "";
    }

    // 是否支持
    @Override
    public final boolean isSupported() {
        return true;
    }

    static final class InterfaceProxy implements IInterface {
        private final IBinder binder;

        public InterfaceProxy(IBinder iBinder) {
            this.binder = iBinder;
        }

        /**
         * Sends transaction code 1 carrying only the interface token and reads the ID string after
         * checking the reply for a remote exception.
         */
        public final String getDeviceId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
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

        /**
         * Sends transaction code 5 with just the interface token and treats any nonzero int in the
         * reply as true, so 1 or -1 both mean supported and 0 means not.
         */
        public final boolean isSupported() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                this.binder.transact(5, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
