package fr.welmevio.solemwf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final boolean VERSION_PRODUCTION = Boolean.parseBoolean("true");
  public static final String HTTP = "https://";
  public static final boolean TOOLBOX_MODE = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.krain.krain";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KRain";
  public static final int VERSION_CODE = 3020;
  public static final String VERSION_NAME = "3.0.1";
}
