package lk.scientiq.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "lk.scientiq.app";
    public static final String BUILD_TYPE = "release";
    /** The classroom site; the JVM property scientiq.site points runs and tests at another one. */
    public static final String SITE_URL = System.getProperty("scientiq.site", "https://site.example");
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.5";
}
