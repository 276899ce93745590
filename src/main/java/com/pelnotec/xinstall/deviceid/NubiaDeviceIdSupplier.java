/*
 * Reads the open ID by invoking a named call on a vendor content provider rather than querying
 * rows. callProvider acquires a client for the identity URI, makes the call, closes the client,
 * and extracts a typed value from the returned Bundle only when its "code" entry is 0. getOAID
 * uses it with the call name "getOAID" and key "id", and maps null or any exception to an empty
 * string.
 */
package com.pelnotec.xinstall.deviceid;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;
import com.pelnotec.xinstall.core.util.Log;

// 努比亚设备ID提供者
public final class NubiaDeviceIdSupplier implements DeviceIdSupplier {

    private static final Uri IDENTITY_URI = Uri.parse("content://cn.nubia.identity/identity");

    private static Object callProvider(
            final Context context,
            final String method,
            final String key,
            final Class<?> cls) throws RemoteException {
        Object result;
        Bundle nubiaBundle;
        try {
            ContentProviderClient client =
                    context.getContentResolver().acquireContentProviderClient(IDENTITY_URI);
            if (client != null) {
                try {
                    // The client is closed in finally so it is released even when the call throws.
                    nubiaBundle = client.call(method, null, null);
                } finally {
                    client.close();
                }
                result = null;
                // A missing "code" defaults to -1 and counts as failure. Example: a bundle with
                // code 0 and id "abc" gives "abc"; code 1 gives null.
                if (nubiaBundle != null && nubiaBundle.getInt("code", -1) == 0) {
                    // Only Boolean and String are handled; any other class leaves result null. A
                    // String key absent from a successful bundle yields "", a Boolean key yields
                    // false.
                    if (cls == Boolean.class)
                        result = Boolean.valueOf(nubiaBundle.getBoolean(key, false));
                    else if (cls == String.class)
                        result = nubiaBundle.getString(key, "");
                }
            } else {
                result = null;
                if (Log.enabled)
                    Log.print("NubiaDeviceIdSupplier generalMethod: contentResolver is null");
            }
        } catch (final Exception e) {
            // Any exception while acquiring or calling the provider becomes a null result instead
            // of propagating.
            result = null;
            if (Log.enabled)
                Log.print("NubiaDeviceIdSupplier generalMethod: Exception: ");
        }
        return result;
    }

    // 获取OpenID
    @Override
    public final String getOAID(final Context context) {
        String oaid;
        try {
            oaid = (String) callProvider(context, "getOAID", "id", String.class);
        } catch (final RemoteException e) {
            if (Log.enabled)
                Log.print("NubiaDeviceIdSupplier getOAID RemoteException: " + e.getMessage());
            return "";
        } catch (final Exception e2) {
            if (Log.enabled)
                Log.print("NubiaDeviceIdSupplier getOAID Exception: " + e2.getMessage());
            return "";
        }
        // A null result, whether from a failed code or an unmatched class, becomes "".
        return oaid != null ? oaid : "";
    }

    // 是否支持
    @Override
    public final boolean isSupported() {
        return true;
    }
}
