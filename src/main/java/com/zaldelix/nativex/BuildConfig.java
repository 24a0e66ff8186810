package com.zaldelix.nativex;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
