package com.calrobex.bridgehr;

public final class BuildConfig {
    /** The server: the system property bridgehr.api when set (a run or test points it at this machine). */
    public static final String  API_BASE          = System.getProperty("bridgehr.api", "https://hrm.acme-corp.example/api");
    public static final boolean HAS_MAPS          = true;
    public static final int     VERSION_CODE      = 4;
    public static final String  VERSION_NAME      = "2.0";

    public static final boolean DEBUG             = false;
    public static final String  APPLICATION_ID    = "com.calrobex.bridgehr";
    public static final String  BUILD_TYPE        = "release";
}
