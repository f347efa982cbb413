package za.co.lanlatix.driverv2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "za.co.lanlatix.driverv2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2420003;
  public static final String VERSION_NAME = "2.4.2";
}
