package com.zalrerel.xinke;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrerel.bbzhuan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0";
  public static final String BASE_URL = "http://www.portal.example/";
  public static final boolean USE_TEST_ENV = false;
}
