package ru.tortaza.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.tortaza.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.3";
    public static final int VERSION_CODE = 11;
    public static final String TORTAZA_BASE_URL = "${tortaza.base.url}";
}
