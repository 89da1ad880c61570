package cn.priratra.gms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "cn.priratra.gms";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "cn.priratra.gms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gmsjava";
  public static final int VERSION_CODE = 148;
  public static final String VERSION_NAME = "2.2.3";
  // Fields from build type: release
    public static final String BUILD_TIME = "20231017171122";
    public static final String GIT_COMMITID = "b5316aeeb8d5c3be64a848509fd98f43713d8436";
    public static final Boolean showConfigureLog = true;
}
