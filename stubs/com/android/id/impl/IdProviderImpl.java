// Stand-in for the system class of Xiaomi devices that gives the OAID (the device). It gives the
// OAID it was handed in oaid, or null when none was.
package com.android.id.impl;

import android.content.Context;

public class IdProviderImpl {
    public static volatile String oaid;

    public String getOAID(Context context) {
        return oaid;
    }
}
