package com.nordetro.guideresto;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
