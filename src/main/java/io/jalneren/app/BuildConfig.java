package io.jalneren.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.jalneren.app";
  public static final String BUILD_TYPE = "release";
  public static final String APP_URL = "https://assistant.example";
  public static final boolean WAKE_WORD_AVAILABLE = false;
  public static final String VERSION_NAME = "0.1.73-android16";
  public static final int VERSION_CODE = 79;
}
