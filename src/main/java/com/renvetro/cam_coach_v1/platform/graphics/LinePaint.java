/*
 * Draws a single straight segment from the start point to the latest move point, rebuilding the
 * path on each move. It records only the start and final stop points. It also derives the midpoint
 * and length, and, for a second line sharing an endpoint, the angle between them and a spot near
 * that corner to place the angle label.
 */
package com.renvetro.cam_coach_v1.platform.graphics;

public class LinePaint extends PathPaint {

	/**
	 * Distance in path units from the shared vertex to the label point that getAngleCoord returns.
	 */
	private static final int DISPLAY_ANGLE_DISTANCE = 60;

	public LinePaint() {
        this(false);
    }

    public LinePaint(boolean isStore) {
        super(PathTypes.LINE, isStore);
    }

    @Override
	public boolean start(float x, float y) {
		// Stored only when the stroke starts, so a second start adds no point.
		boolean ret = super.start(x, y);
		if (ret) {
			storePath(x, y);
		}
		return ret;
	}

	@Override
	public boolean stop() {
		// start left pointCount at 1, so this counts the end point, giving 2; the stop point is
		// copied into the record before the started flag is cleared.
		addPointCount();
		storePath(getStopCoord());
		return super.stop();
	}

	@Override
	public boolean move(float x, float y) {
		super.move(x, y);
		boolean ret = true;
		// Clearing first means only the latest segment remains, so earlier preview segments from
		// previous moves vanish.
		pathReset();
		pathMoveTo(getStartCoord().getX(), getStartCoord().getY());
		pathLineTo(x, y);
		return ret;
	}

	public float getCenterX() {
		return (getStartCoord().getX() + getStopCoord().getX()) / 2;
	}

	public float getCenterY() {
		return (getStartCoord().getY() + getStopCoord().getY()) / 2;
	}

	public float getLength() {
		return getStartCoord().getDistance(getStopCoord());
	}

	/**
	 * Matches endpoints by exact float equality; pc0 is the shared vertex, pc1 this line's far end
	 * and pc2 the other line's far end. The result is in degrees from 0 to 180, e.g. (0,0)-(10,0)
	 * with (0,0)-(0,5) gives 90, and it stays 0 when no endpoint is shared.
	 */
	public float getAngle(LinePaint lp) {
		PathCoord pc0 = null;
		PathCoord pc1 = null;
		PathCoord pc2 = null;
		float ret = 0;

		if (getStartCoord().equals(lp.getStartCoord())) {
			pc0 = getStartCoord();
			pc1 = getStopCoord();
			pc2 = lp.getStopCoord();
		} else if (getStartCoord().equals(lp.getStopCoord())) {
			pc0 = getStartCoord();
			pc1 = getStopCoord();
			pc2 = lp.getStartCoord();
		} else if (getStopCoord().equals(lp.getStartCoord())) {
			pc0 = getStopCoord();
			pc1 = getStartCoord();
			pc2 = lp.getStopCoord();
		} else if (getStopCoord().equals(lp.getStopCoord())) {
			pc0 = getStopCoord();
			pc1 = getStartCoord();
			pc2 = lp.getStartCoord();
		}

		if (pc0 != null && pc1 != null && pc2 != null) {
			ret = pc0.getAngle(pc1, pc2);
		}

		return ret;
	}
	
	/**
	 * Uses the same endpoint matching as getAngle, then steps 60 units from the vertex along the
	 * summed direction of both arms. For vertex (0,0) with far ends (10,0) and (0,10), the unit
	 * vector is about (0.707,0.707), giving about (42.4,42.4). Returns null when no endpoint is
	 * shared.
	 */
	public PathCoord getAngleCoord(LinePaint lp) {
		PathCoord pc0 = null;
		PathCoord pc1 = null;
		PathCoord pc2 = null;
		PathCoord ret = null;
		
		if (getStartCoord().equals(lp.getStartCoord())) {
			pc0 = getStartCoord();
			pc1 = getStopCoord();
			pc2 = lp.getStopCoord();
		} else if (getStartCoord().equals(lp.getStopCoord())) {
			pc0 = getStartCoord();
			pc1 = getStopCoord();
			pc2 = lp.getStartCoord();
		} else if (getStopCoord().equals(lp.getStartCoord())) {
			pc0 = getStopCoord();
			pc1 = getStartCoord();
			pc2 = lp.getStopCoord();
		} else if (getStopCoord().equals(lp.getStopCoord())) {
			pc0 = getStopCoord();
			pc1 = getStartCoord();
			pc2 = lp.getStartCoord();
		}

		if (pc0 != null && pc1 != null && pc2 != null) {
			PathCoord unit = pc0.getUnitVector(pc1, pc2);
			float angleX = unit.getX() * DISPLAY_ANGLE_DISTANCE + pc0.getX();
			float angleY = unit.getY() * DISPLAY_ANGLE_DISTANCE + pc0.getY();
			ret = new PathCoord(angleX, angleY);
		}
		
		return ret;
	}
    
}
