package com.quavalio.salient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String LIBRARY_PACKAGE_NAME = "com.example.salient";
    public final static String BUILD_TYPE = "release";
}
