package com.pelnotec.xinstall.core.device.oaid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connection for a vendor's bound service. The binder arrives on the main thread, so
 * waitForBinder must be called from another one.
 */
public final class BinderWaiter implements ServiceConnection {

    private static final long WAIT_SECONDS = 5;

    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile IBinder binder;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Gives the connected binder, or null when none arrives within WAIT_SECONDS.
     */
    public IBinder waitForBinder() throws InterruptedException {
        connected.await(WAIT_SECONDS, TimeUnit.SECONDS);
        return binder;
    }
}
