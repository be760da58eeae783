package com.pelvevio.loitsio;

/** Build constants for this app. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.pelvevio.loitsio";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.202609251541";
    public static final int VERSION_CODE = 29839001;
}
