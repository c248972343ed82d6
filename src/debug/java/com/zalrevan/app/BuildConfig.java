package com.zalrevan.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.zalrevan.mobile";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 257;

  public static final String VERSION_NAME = "3.47.73-MOBILE";

  public static final String CUSTOMER_API_BASE_URL = "http://127.0.0.1:18081/zalrevan-admin-api/";

  public static final String SCREEN_API_BASE_URL = "http://127.0.0.1:18082/zalrevan-api/";

  public static final String UPDATE_MANIFEST_URL = "https://service.example/zalrevan-updates/mobile.json";
}
