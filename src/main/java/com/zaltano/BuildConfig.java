package com.zaltano;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final String APPLICATION_ID = "com.zaltano";
  public static final int VERSION_CODE = 1480;
  public static final String VERSION_NAME = "1.8.5";
  public static final String CODEPUSH_KEY = "YOUR_CODEPUSH_KEY";
}
