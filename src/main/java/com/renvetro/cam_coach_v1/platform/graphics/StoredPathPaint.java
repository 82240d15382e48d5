/*
 * A serializable record of a stroke: its type, color, width and the points it accepted. build
 * turns a record back into a drawable paint by replaying the points through start, move and stop
 * on a new FreeLinePaint or LinePaint, then applying the saved style. A freeline needs at least
 * one point and a line at least two; an unknown type or too few points gives null.
 */
package com.renvetro.cam_coach_v1.platform.graphics;

import java.io.Serializable;
import java.util.ArrayList;

public class StoredPathPaint implements Serializable {
    private final int type;
    private final ArrayList<PathCoord> coords;
    private int color;
    private int strokeWidth;

    public StoredPathPaint(final int type, final int color, final int width) {
        this.type = type;
        this.coords = new ArrayList<PathCoord>();
        this.color = color;
        this.strokeWidth = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    public void add(float x, float y) {
        this.coords.add(new PathCoord(x, y));
    }

    /**
     * Copies the point because callers pass live objects such as stopCoord that keep changing
     * after this call.
     */
    public void add(PathCoord pathCoord) {
        this.coords.add(new PathCoord(pathCoord));
    }

    public int getType() {
        return this.type;
    }

    public ArrayList<PathCoord> getCoords() {
        return this.coords;
    }

    public static PathPaint build(StoredPathPaint storedPath, boolean isStore) {
        PathPaint ret = null;
        // There is no default branch, so an unrecognized type leaves ret null and skips the
        // styling.
        switch (storedPath.type) {
        case PathTypes.FREELINE:
            ret = buildFreeLine(storedPath, isStore);
            break;
        case PathTypes.LINE:
            ret = buildLine(storedPath, isStore);
            break;
        }
        if (ret != null) {
            // These setters also update the new paint's own record when isStore is true.
            ret.setStrokeWidth(storedPath.strokeWidth);
            ret.setColor(storedPath.color);
        }

        return ret;
    }

    private static PathPaint buildFreeLine(StoredPathPaint storedPath, boolean isStore) {
        PathPaint ret = null;
        int size = storedPath.coords.size();
        if (size > 0) {
            ret = new FreeLinePaint(isStore);
            PathCoord pathCoord = storedPath.coords.get(0);
            ret.start(pathCoord);
            // Points recorded by FreeLinePaint.move were already at least the tolerance apart, so
            // replaying them reproduces the same curves. With isStore they are recorded afresh
            // into the new paint's record.
            for (int i = 1; i < size; i++) {
                PathCoord pathCoord1 = storedPath.coords.get(i);
                ret.move(pathCoord1);
            }
            ret.stop();
        }

        return ret;
    }

    private static PathPaint buildLine(StoredPathPaint storedPath, boolean isStore) {
        PathPaint ret = null;
        // Only the first two points are used. start records point 0 and stop records the stop
        // point set by the move, so a stored copy again holds exactly two points.
        if (storedPath.coords.size() >= 2) {
            ret = new LinePaint(isStore);
            ret.setColor(storedPath.color);
            ret.setStrokeWidth(storedPath.strokeWidth);
            PathCoord pathCoord = storedPath.coords.get(0);
            ret.start(pathCoord);
            PathCoord pathCoord1 = storedPath.coords.get(1);
            ret.move(pathCoord1);
            ret.stop();
        }
        return ret;
    }
}
