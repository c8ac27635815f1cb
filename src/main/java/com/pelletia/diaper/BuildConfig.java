package com.pelletia.diaper;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
