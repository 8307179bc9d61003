package com.telvobex.android.mon.webapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvobex.android.mon.webapp.tl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tl";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "1.5.2";
}
