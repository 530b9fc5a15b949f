package pl.lorriro.plant;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.lorriro.plant";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10304034;
  public static final String VERSION_NAME = "1.3.4";
}
