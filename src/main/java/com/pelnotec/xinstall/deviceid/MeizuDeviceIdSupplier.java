/*
 * Reads the open ID from a vendor content provider with a single query and returns the first row's
 * "value" column. A null cursor, a missing column or any exception yields null, and the cursor is
 * closed in finally.
 */
package com.pelnotec.xinstall.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnotec.xinstall.core.device.oaid.DeviceIdSupplier;
import com.pelnotec.xinstall.core.util.Log;

// 魅族设备ID提供者
public final class MeizuDeviceIdSupplier implements DeviceIdSupplier {

    // 获取OpenID
    @Override
    public final String getOAID(final Context context) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
            String[] projection = new String[]{"oaid"};
            // The one-element array is passed in the selection-arguments position, not as the
            // projection, so every column is requested and "oaid" is sent as a selection argument
            // with a null selection.
            cursor = context.getContentResolver().query(uri, null, null, projection, null);
            if (cursor == null)
                return null;
            // The result of moveToFirst is ignored; on an empty cursor the getString call fails
            // and the catch turns that into null.
            cursor.moveToFirst();
            final int columnIndex = cursor.getColumnIndex("value");
            if (columnIndex >= 0)
                return cursor.getString(columnIndex);
        } catch (final Exception e) {
            if (Log.enabled)
                Log.print("MeizuDeviceIdSupplier getOAID failed: ");
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    // 是否支持
    @Override
    public final boolean isSupported() {
        return true;
    }
}
