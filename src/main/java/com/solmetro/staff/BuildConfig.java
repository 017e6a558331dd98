package com.solmetro.staff;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.solmetro.staff";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "0.1.40-staff-s41";
  // The server URLs are settings: a system property of the same name overrides the release value.
  public static final String API_BASE_URL = System.getProperty("staff.apiBaseUrl", "https://app-server.example/sehat-api");
  public static final String UPDATE_MANIFEST_URL = System.getProperty("staff.updateManifestUrl", "https://app-server.example/downloads/sehat-staff-version.json");
  public static final String UPDATE_APK_URL = System.getProperty("staff.updateApkUrl", "https://app-server.example/downloads/Sehat-Staff-debug.apk");
}
