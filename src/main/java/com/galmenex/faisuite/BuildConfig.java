package com.galmenex.faisuite;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galmenex.faisuite";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "houdini";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.0-rc";
  public static final String FAI_PROFILE = "remote";
  public static final boolean FAI_CONTROL_ENABLED = false;
  public static final String FAI_PRODUCT_ID = "fai-houdini";
  public static final String FAI_PRODUCT_NAME = "fAI Remote";
  public static final String FAI_PRODUCT_TAGLINE = "fAI SUITE COMPANION";
}
