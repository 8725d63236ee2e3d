/*
 * Declares native GET and POST methods taking an Activity, URL and proxied flag; calling either
 * throws UnsatisfiedLinkError unless their native library is loaded.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai;

import android.app.Activity;

public class PichaiNative {
    public static native String httpGet(Activity activity, String url, boolean proxied);

    public static native String httpPost(Activity activity, String url, String data, boolean proxied);
}
