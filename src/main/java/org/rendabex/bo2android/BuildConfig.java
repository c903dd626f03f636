package org.rendabex.bo2android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.t6requiem.bo2arm";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "Beta 2.4.1";
  public static final String T6_UPDATE_CHANNEL = "public";
  public static final String T6_UPDATE_CHANNEL_KEY = "";
  public static final String T6_UPDATE_URL = "https://updates.example";
  public static final int T6_SOURCE_CODE = 8;
  public static final boolean T6_ENGINE_DIAG = true;
  public static final String T6_SIGNING_CERT_SHA256 = "a54b28d5675941c1d39d6937b4f8e4c69966dede417aca2785bd8dc840c8d1d8";
}
