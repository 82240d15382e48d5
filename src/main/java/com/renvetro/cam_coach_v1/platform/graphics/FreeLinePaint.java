/*
 * Draws a freehand stroke as a chain of quadratic curves and, when storing is on, records each
 * accepted touch point. start opens the path at the first point. Each later move is dropped unless
 * it lies at least TOUCH_TOLERANCE from the last accepted point on some axis. An accepted move
 * curves toward the midpoint between that point and the new one.
 */
package com.renvetro.cam_coach_v1.platform.graphics;

public class FreeLinePaint extends PathPaint {
    private static final float TOUCH_TOLERANCE = 4;

    public FreeLinePaint() {
        this(false);
    }

    public FreeLinePaint(boolean isStore) {
        super(PathTypes.FREELINE, isStore);
    }

    @Override
    public boolean start(float x, float y) {
        boolean ret = false;
        if (super.start(x, y)) {
            pathMoveTo(x, y);
            storePath(x, y);
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean move(float x, float y) {
        boolean ret = false;
        // Read the previous accepted point before super.move overwrites stopCoord; the curve needs
        // it as its control point.
        float cx = getStopCoord().getX();
        float cy = getStopCoord().getY();
        float dx = Math.abs(x - cx);
        float dy = Math.abs(y - cy);

        // Small jitters never reach super.move, so stopCoord stays put and tiny moves add up until
        // one passes 4; e.g. from (10,10), (12,13) is dropped but (20,14) is accepted.
        if ((dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) && super.move(x, y)) {
            // Smooth the stroke by curving through the midpoint of the last two points
            pathQuadTo(cx, cy, (x + cx) / 2, (y + cy) / 2);
            storePath(x, y);
            addPointCount();
            ret = true;
        }

        return ret;
    }
}
