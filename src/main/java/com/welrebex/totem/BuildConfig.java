package com.welrebex.totem;

/**
 * Classe gerada pelo build — NÃO edite manualmente.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.welrebex.totem";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "googleTv";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.5e";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final boolean IS_TV = true;
    public static final String PLAYER_PLATFORM = "google-tv";
    public static final String UPDATE_MANIFEST_URL = "https://www.signage-vendor.example/wp-content/plugins/signage-plugin/releases/android-update.json";
}
