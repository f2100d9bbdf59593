package com.dalnoza.bhinstitute.babysmart;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
