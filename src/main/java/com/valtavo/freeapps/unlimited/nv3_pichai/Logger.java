/*
 * Holds two logging constants and a log method with an empty body, so every message is discarded.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai;

public class Logger {
    public static final boolean DEBUG = true;
    public final static String TAG = "vpn_java";

    // logging is disabled
    public static void log(String message) {
    }
}
