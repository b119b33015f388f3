package com.obtelix.union.m4399;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
