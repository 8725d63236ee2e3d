package com.valtavo.freeapps.unlimited.core;

/**
 * Process-wide app settings. MainActivity sets initialized at the end of onCreate.
 */
public class AppConfig {
    public static final AppConfig instance = new AppConfig();

    public boolean initialized = false;
}
