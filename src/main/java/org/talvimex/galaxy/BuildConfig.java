package org.talvimex.galaxy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
