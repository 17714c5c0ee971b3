package com.vellafen.stationweatherandroid;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("false");
  public final static String APPLICATION_ID = "com.vellafen.stationweatherandroid_lite";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "LITE";
  public final static int VERSION_CODE = 41;
  public final static String VERSION_NAME = "3.2.3";
}
