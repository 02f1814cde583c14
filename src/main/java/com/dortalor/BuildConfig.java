package com.dortalor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.dorrivex";
  public static final String BUILD_TYPE = "extsysproduction";
  public static final String FLAVOR = "lvsysproduction";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.2.4";
}
