package com.pelnotec.xinstall.core.device.oaid;

import android.content.Context;

/**
 * Reads the device's OAID from one vendor's service.
 */
public interface DeviceIdSupplier {
    String getOAID(Context context);

    boolean isSupported();
}
