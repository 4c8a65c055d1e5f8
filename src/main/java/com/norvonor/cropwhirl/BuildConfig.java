package com.norvonor.cropwhirl;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.example.cropwhirl.test";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 8;

  public static final String VERSION_NAME = "0.8.0";

  public static final String BILLING_BASE_URL = "";

  public static final String REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
}
