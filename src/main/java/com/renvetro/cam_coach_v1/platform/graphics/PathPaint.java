/*
 * Base for drawable strokes. It holds the Android Path, the start and stop points, a point count,
 * a started flag and an optional serializable record. Calls go start, then any number of moves,
 * then stop: start is refused while a stroke is active, and move and stop are refused outside one.
 * Subclasses shape the path through the protected helpers and call storePath, which does nothing
 * when storage is off. Color and width changes are mirrored into the record.
 */
package com.renvetro.cam_coach_v1.platform.graphics;

import android.graphics.Path;

public abstract class PathPaint extends GraphicsPaint {
    private final PathCoord startCoord = new PathCoord();
    private final PathCoord stopCoord = new PathCoord();

    private final Path path = new Path();
    private final int type;

    private final StoredPathPaint storedPath;
    private int pointCount;
    private boolean isStarted;

    public PathPaint(int type) {
        this(type, false);
    }

    public PathPaint(int type, boolean isStore) {
        this.type = type;
        if (isStore) {
            // The record starts with whatever color and width the paint holds at construction;
            // later changes reach it through the overridden setters.
            storedPath = new StoredPathPaint(this.type, getColor(), getStrokeWidth());
        } else {
            storedPath = null;
        }
        this.pointCount = 0;
        this.isStarted = false;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        if (storedPath != null) {
            storedPath.setColor(color);
        }
    }

    @Override
    public void setStrokeWidth(int width) {
        super.setStrokeWidth(width);
        if (storedPath != null) {
            storedPath.setStrokeWidth(width);
        }
    }

    public Path getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public StoredPathPaint getStoredPathPaint() {
        return storedPath;
    }

    public boolean start(PathCoord coord) {
        return start(coord.getX(), coord.getY());
    }

    /**
     * Both points are set to the touch point, so stop equals start until a move arrives. The Path
     * is not cleared here, so restarting a FreeLinePaint adds a new subpath to the old one.
     */
    public boolean start(float x, float y) {
        boolean ret = false;
        if (!this.isStarted) {
            this.isStarted = true;
            startCoord.set(x, y);
            stopCoord.set(x, y);
            pointCount = 1;
            ret = true;
        }

        return ret;
    }

    public boolean move(PathCoord coord) {
        return move(coord.getX(), coord.getY());
    }

    /**
     * Only the end point is tracked here; subclasses extend the Path themselves.
     */
    public boolean move(float x, float y) {
        boolean ret = false;
        if (true == this.isStarted) {
            ret = true;
            stopCoord.set(x, y);
        }

        return ret;
    }

    /**
     * Clearing the flag lets a later start be accepted; the Path and both points are kept for
     * drawing.
     */
    public boolean stop() {
        boolean ret = false;
        if (true == this.isStarted) {
            ret = true;
            this.isStarted = false;
        }

        return ret;
    }

    /**
     * Returns the live object, so callers see later start and move updates; the record copies
     * points instead.
     */
    public PathCoord getStartCoord() {
        return startCoord;
    }

    public PathCoord getStopCoord() {
        return stopCoord;
    }

    public void addPointCount() {
        this.pointCount++;
    }

    public int getPointCount() {
        return pointCount;
    }

    protected void pathReset() {
        this.path.reset();
    }

    protected void pathMoveTo(float x, float y) {
        this.path.moveTo(x, y);
    }

    protected void pathLineTo(float x, float y) {
        this.path.lineTo(x, y);
    }

    protected void pathAddCircle(float x, float y, float r, Path.Direction d) {
        this.path.addCircle(x, y, r, d);
    }

    protected void pathAddRect(float x1, float y1, float x2, float y2, Path.Direction d) {
        this.path.addRect(x1, y1, x2, y2, d);
    }

    protected void pathQuadTo(float x1, float y1, float x2, float y2) {
        this.path.quadTo(x1, y1, x2, y2);
    }

    protected void storePath(float x, float y) {
        if (this.storedPath != null) {
            this.storedPath.add(x, y);
        }
    }

    protected void storePath(PathCoord pathCoord) {
        if (this.storedPath != null) {
            this.storedPath.add(pathCoord);
        }
    }
}
