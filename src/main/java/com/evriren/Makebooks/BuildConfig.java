package com.evriren.Makebooks;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
