package com.example.kemobilevideo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
