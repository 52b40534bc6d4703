package com.zenlelor.autovelox_project;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenlelor.radar";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "v_spagna";
    public static final int VERSION_CODE = 618;
    public static final String VERSION_NAME = "6.1.8";
    public static final boolean MY_VAR_PROVA = false;
}
