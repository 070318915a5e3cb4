package com.obletia.icongo.android.controller.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
