package com.daltedex.novel;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.daltedex.novel";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 28;

  public static final String VERSION_NAME = "0.6.10";
}
