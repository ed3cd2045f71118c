package com.norrelio.cloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrelio.icareservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "platform";
  public static final int VERSION_CODE = 128;
  public static final String VERSION_NAME = "1.1.128";
  public static final long TIMESTAMP = 1689229042040L;
}
