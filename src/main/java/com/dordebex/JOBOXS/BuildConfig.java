package com.dordebex.JOBOXS;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
