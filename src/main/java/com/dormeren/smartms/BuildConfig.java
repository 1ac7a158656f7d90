package com.dormeren.smartms;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pekcell.pekey";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PekeyProd";
  public static final int VERSION_CODE = 14465;
  public static final String VERSION_NAME = "1.5.1";
}
