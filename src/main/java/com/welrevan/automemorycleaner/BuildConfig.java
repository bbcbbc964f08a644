package com.welrevan.automemorycleaner;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
