package com.Brileren.supremoplay;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.oficial.supremoplay";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean USE_MEDIA3_FFMPEG_DECODER = true;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.2.0";
}
