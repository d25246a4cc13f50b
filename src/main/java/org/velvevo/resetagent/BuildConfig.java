package org.velvevo.resetagent;

public final class BuildConfig {
  public static final String APPLICATION_ID = "org.example.resetagent.debug";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0-debug";
  public static final String PORTAL_URL = "https://reset-portal.example/agent/login";
  public static final String TRUSTED_HOST = "reset-portal.example";
  public static final String DEVICE_TOKEN_URL = "https://reset-portal.example/backend/agent/device-tokens";
}
