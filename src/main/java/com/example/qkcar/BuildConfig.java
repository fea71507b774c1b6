package com.example.qkcar;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
