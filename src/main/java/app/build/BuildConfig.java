package app.build;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fenvelia.mobilock.nuovo.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "fullsdk";
    public static final String BASE_URL = "https://app.lender.example";
    public static final int VERSION_CODE = 42;
    public static final String VERSION_NAME = "4.6";
}
