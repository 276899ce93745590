/*
 * Reads an advertising identifier from the com.mdid.msa service over a raw Binder channel, and
 * returns an empty string when any step fails. getOAID first confirms the package is installed and
 * asks it to start a foreground service. It then binds to a second service and takes the IBinder
 * from a BinderWaiter. The binder is wrapped in MsaIdProxy, whose methods each send one
 * transaction code and parse the reply, called in order: support check, readiness poll, read. Once
 * the bind call has succeeded, the finally block unbinds on every path.
 */
package com.pelnotec.xinstall.deviceid;

import android.content.ActivityNotFoundException;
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

/**
 * MSA OAID 供应商 — 中兴设备专用实现。
 */
public final class MsaOaidSupplier implements DeviceIdSupplier {

    /**
     * Always true. Whether the MSA package exists is only checked in getOAID, which returns ""
     * when it is missing.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public String getOAID(Context context) {
        // A null context yields "" rather than throwing, so callers can treat "" as "no OAID" in
        // every failure case.
        if (context == null) return "";

        // The caller's own package name goes as an extra on both the start intent and the bind
        // intent.
        String packageName = context.getPackageName();

        // 检查 MSA 服务是否存在
        try {
            PackageManager pm = context.getPackageManager();
            // A missing package normally surfaces as NameNotFoundException, handled below; the
            // null check is an extra guard.
            PackageInfo msaInfo = pm.getPackageInfo("com.mdid.msa", 0);
            if (msaInfo == null) return "";
        } catch (PackageManager.NameNotFoundException e) {
            if (Log.enabled) Log.debug("ZteDeviceIdSupplier getOAID: MSA package not found");
            return "";
        } catch (Exception e) {
            if (Log.enabled)
                Log.debug("ZteDeviceIdSupplier getOAID: MSA package check exception: ");
            return "";
        }

        // 启动 MsaKlService 前台服务
        try {
            Intent foregroundIntent = new Intent("com.bun.msa.action.start.service");
            foregroundIntent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaKlService");
            foregroundIntent.putExtra("com.bun.msa.param.pkgname", packageName);
            // Failing to start this service is only logged; execution still falls through to the
            // bind attempt.
            context.startForegroundService(foregroundIntent);
        } catch (ActivityNotFoundException e) {
            if (Log.enabled)
                Log.debug("ZteDeviceIdSupplier getOAID: start MsaKlService ActivityNotFoundException: ");
        } catch (IllegalStateException e) {
            if (Log.enabled)
                Log.debug("ZteDeviceIdSupplier getOAID: start MsaKlService IllegalStateException: ");
        } catch (Exception e) {
            if (Log.enabled)
                Log.debug("ZteDeviceIdSupplier getOAID: start MsaKlService failed: ");
        }

        // 绑定 MsaIdService 接口服务
        BinderWaiter waiter = new BinderWaiter();
        // The waiter is the ServiceConnection for bindService, and the same object must be passed
        // to unbindService later.
        Intent serviceIntent = new Intent("com.bun.msa.action.bindto.service");
        serviceIntent.setClassName("com.mdid.msa", "com.mdid.msa.service.MsaIdService");
        serviceIntent.putExtra("com.bun.msa.param.pkgname", packageName);

        boolean bindResult = false;
        try {
            // BIND_AUTO_CREATE makes the system create the service if it is not already running.
            bindResult = context.bindService(serviceIntent, waiter, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            if (Log.enabled)
                Log.debug("ZteDeviceIdSupplier getOAID: bindService SecurityException: ");
        } catch (Exception e) {
            if (Log.enabled)
                Log.debug("ZteDeviceIdSupplier getOAID: bindService exception: ");
        }

        // Returning here, before the try/finally, means unbindService is only called after
        // bindService returned true.
        if (!bindResult) return "";

        String oaid = null;
        try {
            IBinder binder = waiter.waitForBinder();
            // Returning from inside the try still runs the finally block, so a null binder also
            // leads to an unbind.
            if (binder == null) return "";

            MsaIdProxy proxy = new MsaIdProxy(binder);

            // 检查是否支持获取 OAID
            try {
                // Only an explicit false reply stops early; a RemoteException is just logged, and
                // polling and reading continue as if supported.
                if (!proxy.checkSupported()) return "";
            } catch (RemoteException e) {
                if (Log.enabled)
                    Log.debug("ZteDeviceIdSupplier getOAID: isSupported check failed: ");
            }

            // 等待数据就绪
            try {
                // Polls at most 20 times with 100 ms sleeps, about 2 seconds in the worst case,
                // then reads the OAID whether or not data became ready.
                for (int i = 0; i < 20; i++) {
                    if (proxy.isDataReady()) break;
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                if (Log.enabled)
                    Log.debug("ZteDeviceIdSupplier getOAID: interrupted while waiting for data");
                // Restores the interrupt flag for callers further up; the OAID read below still
                // runs after an interruption.
                Thread.currentThread().interrupt();
            } catch (RemoteException e) {
                if (Log.enabled)
                    Log.debug("ZteDeviceIdSupplier getOAID: isDataArrived check failed: ");
            }

            // 读取 OAID
            try {
                oaid = proxy.readOaid();
            } catch (RemoteException e) {
                if (Log.enabled) {
                    Log.debug("ZteDeviceIdSupplier getOAID: getOAID() RemoteException: ");
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (Log.enabled) {
                Log.debug("ZteDeviceIdSupplier getOAID: Exception: ");
                e.printStackTrace();
            }
        } finally {
            try {
                context.unbindService(waiter);
            } catch (Exception e) {
                if (Log.enabled)
                    Log.debug("ZteDeviceIdSupplier getOAID: unbindService exception: ");
            }
        }

        // Parcel.readString can give null, and that null is mapped to "" to keep the empty-string
        // result.
        return oaid != null ? oaid : "";
    }

    /** MSA IDL Binder 代理 */
    static final class MsaIdProxy implements IInterface {

        /**
         * The remote object from the bind; all three transactions go through it.
         */
        private final IBinder binder;

        public MsaIdProxy(IBinder remote) {
            this.binder = remote;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        /** 查询当前设备是否支持 OAID 获取 */
        public boolean checkSupported() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Each call writes the same interface descriptor first; the transaction code (5, 4
                // or 1 in these methods) selects the remote method.
                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                binder.transact(5, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply before
                // the result is read; a nonzero int means true.
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                // Both parcels go back to the pool in finally, even when transact or readException
                // throws.
                data.recycle();
                reply.recycle();
            }
        }

        /** 查询OAID数据是否已就绪 */
        public boolean isDataReady() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                binder.transact(4, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                data.recycle();
                reply.recycle();
            }
        }

        /** 获取OAID */
        public String readOaid() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
