package com.syvefen.readersphone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvefen.readersphone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "libre";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.13.1";
}
