package ru.dratalia.vpn;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.dratalia.vpn";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String VERSION_NAME = "1.2.3";

  public static final int VERSION_CODE = 18;
}
