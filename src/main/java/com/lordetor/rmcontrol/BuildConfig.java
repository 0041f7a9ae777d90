package com.lordetor.rmcontrol;

/**
 * 自动生成的类，你不应该修改它
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lordetor.zerogravity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ZeroGravity";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
}
