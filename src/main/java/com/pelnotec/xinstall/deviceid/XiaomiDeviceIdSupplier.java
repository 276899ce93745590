/*
 * Obtains the open ID from a platform class found by reflection: it loads the class by name,
 * creates an instance with its no-argument constructor, and invokes its getOAID(Context) method. A
 * missing class or method, an inaccessible constructor, or an exception thrown inside the target
 * method is logged and gives null.
 */
package com.pelnotec.xinstall.deviceid;

import android.content.Context;

import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;
import com.pelnotec.xinstall.core.util.Log;

import java.lang.reflect.InvocationTargetException;

// 小米设备ID提供者
public final class XiaomiDeviceIdSupplier implements DeviceIdSupplier {

    // 获取OpenID
    @Override
    public final String getOAID(final Context context) {
        try {
            Class<?> cls = Class.forName("com.android.id.impl.IdProviderImpl");
            // newInstance needs an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException is caught below.
            Object instance = cls.newInstance();
            // Any exception thrown inside the invoked method arrives wrapped in
            // InvocationTargetException.
            Object oaid = cls.getMethod("getOAID", Context.class).invoke(instance, context);
            // A null result falls through to the final null return.
            if (oaid != null)
                return (String) oaid;
        } catch (IllegalAccessException e) {
            if (Log.enabled)
                Log.print("XiaomiDeviceIdSupplier IllegalAccessException: ");
        } catch (InstantiationException e) {
            if (Log.enabled)
                Log.print("XiaomiDeviceIdSupplier InstantiationException: ");
        } catch (NoSuchMethodException e) {
            if (Log.enabled)
                Log.print("XiaomiDeviceIdSupplier NoSuchMethodException: ");
        } catch (ClassNotFoundException e) {
            if (Log.enabled)
                Log.print("XiaomiDeviceIdSupplier ClassNotFoundException: ");
        } catch (InvocationTargetException e) {
            if (Log.enabled)
                Log.print("XiaomiDeviceIdSupplier InvocationTargetException: ");
        }
        return null;
    }

    // 是否支持
    @Override
    public final boolean isSupported() {
        return true;
    }
}
