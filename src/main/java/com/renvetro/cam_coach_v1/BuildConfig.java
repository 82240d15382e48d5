package com.renvetro.cam_coach_v1;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
