package com.renteno.bigrats;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
