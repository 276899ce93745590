// Stand-in for a vendor's OAID content provider on the device (Meizu, Vivo, Nubia): a query
// answers one row with the OAID it was given in a "value" column; call("getOAID") answers code 0
// and the OAID as "id", or code -1 when it was given none.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

public final class VendorIdProvider extends ContentProvider {

    private final String oaid;

    public VendorIdProvider(String oaid) {
        this.oaid = oaid;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{oaid});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getOAID".equals(method)) return null;
        Bundle result = new Bundle();
        result.putInt("code", oaid == null ? -1 : 0);
        result.putString("id", oaid);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
