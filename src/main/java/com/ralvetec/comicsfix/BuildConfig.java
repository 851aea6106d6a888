package com.ralvetec.comicsfix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
