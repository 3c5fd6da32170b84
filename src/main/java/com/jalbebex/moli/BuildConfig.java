package com.jalbebex.moli;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
