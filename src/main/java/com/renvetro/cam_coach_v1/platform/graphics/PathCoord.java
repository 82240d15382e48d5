/*
 * A mutable 2D point that is serializable so stored strokes can hold lists of them. It offers
 * distance, the angle at a vertex between two other points, and a unit vector pointing between two
 * arms. equals compares both coordinates exactly, so points must match bit for bit in value.
 */
package com.renvetro.cam_coach_v1.platform.graphics;

import android.util.FloatMath;

import java.io.Serializable;

public class PathCoord implements Serializable {

    /**
     * Float approximation of pi, used only to turn radians from acos into degrees.
     */
    private static final float PI = 3.141592f;

    public float x;
    public float y;

    public PathCoord() {
        this(0, 0);
    }

    public PathCoord(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PathCoord(PathCoord src) {
        this.x = src.x;
        this.y = src.y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getDistance(PathCoord coord) {
        return calcDistance(this, coord);
    }

    public float getAngle(PathCoord coord1, PathCoord coord2) {
        return calcAngle(this, coord1, coord2);
    }
    
    public PathCoord getUnitVector(PathCoord coord1, PathCoord coord2) {
    	return calcUnitVector(this, coord1, coord2);
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (this == o) {
            ret = true;
        } else if (!(o instanceof PathCoord)) {
            ret = false;
        } else {
            PathCoord lhs = (PathCoord) o;
            if (this.x == lhs.x && this.y == lhs.y) {
                ret = true;
            }
        }

        return ret;
    }

    public static float calcDistance(PathCoord pc1, PathCoord pc2) {
        float diffX = pc1.x - pc2.x;
        float diffY = pc1.y - pc2.y;
        return FloatMath.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * Cosine is the dot product of the two arm vectors over the product of their lengths. acos
     * gives radians in 0..pi, then it is scaled to degrees; arms (1,0) and (0,1) from the origin
     * give cos 0 and 90.
     */
    public static float calcAngle(PathCoord pc, PathCoord pc1, PathCoord pc2) {
        float x1 = pc1.x - pc.x;
        float y1 = pc1.y - pc.y;
        float x2 = pc2.x - pc.x;
        float y2 = pc2.y - pc.y;
        float cos = (x1 * x2 + y1 * y2) / (FloatMath.sqrt(x1 * x1 + y1 * y1) * FloatMath.sqrt(x2 * x2 + y2 * y2));
        float temp = (float) Math.acos(cos);
        return (180 * temp) / PI;
    }
    
    /**
     * Adds the two arm vectors and normalizes the sum. This is the angle bisector direction only
     * when both arms have equal length; otherwise it leans toward the longer arm.
     */
    public static PathCoord calcUnitVector(PathCoord pc, PathCoord pc1, PathCoord pc2) {
    	float dx = pc1.x - pc.x + pc2.x - pc.x;
    	float dy = pc1.y - pc.y + pc2.y - pc.y;
    	float l = FloatMath.sqrt(dx * dx + dy * dy);
    	float vx = dx / l;
    	float vy = dy / l;
    	PathCoord ret = new PathCoord(vx, vy);
    	return ret;
    }

}
