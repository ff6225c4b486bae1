package fr.torratec.assistant;

/**
 * Auto-generated at build time. Do not edit.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "fr.torratec.assistant";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "2.0";
    public static final String SERVER_URL = "https://api.example:8443";
    public static final String PHONE_KEY = "";
}
