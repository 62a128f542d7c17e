package space.melrarel.twa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "space.melrarel.patientdot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "patient";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "3.1";

  public static final String HEALTH_SYNC_URL = "https://api.vitals.example/health-sync/readings";
}
