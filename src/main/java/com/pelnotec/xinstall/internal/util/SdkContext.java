package com.pelnotec.xinstall.internal.util;

import android.content.Context;

/**
 * The application context, set by the SDK's caller before the SDK is used.
 */
public final class SdkContext {
    public static Context context;
}
