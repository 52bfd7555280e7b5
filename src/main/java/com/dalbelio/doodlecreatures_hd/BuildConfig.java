package com.dalbelio.doodlecreatures_hd;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
