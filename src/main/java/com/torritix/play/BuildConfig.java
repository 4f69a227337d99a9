package com.torritix.play;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torritix.play";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.4.0-alpha";
  public static final boolean EXTERNAL_PAYMENTS_ENABLED = true;
  public static final boolean SELF_UPDATE_ENABLED = true;
}
