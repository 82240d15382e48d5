/*
 * Integer tags for the stroke kinds that StoredPathPaint.build switches on.
 */
package com.renvetro.cam_coach_v1.platform.graphics;

public abstract class PathTypes {
    public static final int FREELINE = 0x00000000;
    public static final int LINE = 0x00000001;
}
