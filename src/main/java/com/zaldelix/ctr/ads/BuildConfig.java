package com.zaldelix.ctr.ads;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaldelix.ctr.ads";
  public static final String BUILD_TYPE = "build";
  public static final int VERSION_CODE = 2144947;
  public static final String VERSION_NAME = "3.52.1";
}
