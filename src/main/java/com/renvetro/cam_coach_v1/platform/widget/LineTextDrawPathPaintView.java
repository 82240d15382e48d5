/*
 * Draws straight lines through DrawPathPaintView and can snap a new line's ends onto nearby
 * endpoints of existing lines. Where exactly two lines meet at a shared endpoint, it labels each
 * line with its rounded length and the pair with the angle between them. workSet and set pass
 * LinePaint objects through stickLine before handing them to the parent. onDraw lets the parent
 * draw first, then searchStick rebuilds stickPathCoord and stickLinePaint from the path list and
 * the in-progress work paint, and the labels are drawn from those lists. Both lists are scratch
 * state that is rebuilt on every draw.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.renvetro.cam_coach_v1.platform.graphics.LinePaint;
import com.renvetro.cam_coach_v1.platform.graphics.PathCoord;
import com.renvetro.cam_coach_v1.platform.graphics.PathPaint;

import java.util.ArrayList;

//----------------------------------------------------------------------------
public class LineTextDrawPathPaintView extends DrawPathPaintView {
    private static final boolean D = false;

    private static final String TAG = "LineTextDrawPathPaintView";

    /**
     * Text sizes are passed to setTextSize, which takes pixels.
     */
    private static final float ANGLE_FONT_SIZE = 40;
    private static final float LENGTH_FONT_SIZE = 30;
    private static final int FONT_COLOR = Color.BLACK;
    private static final int FONT_BG_COLOR = Color.WHITE;

    /**
     * An endpoint snaps when its distance to an existing endpoint is strictly below this value.
     * For example, 39 snaps but 40 does not.
     */
    private static final float STICK_DISTANCE = 40;

    /**
     * Each label uses a foreground paint plus a same-sized background paint; drawText uses the
     * background paint to draw an outline around the text.
     */
    private final Paint lengthPaint = new TextPaint();
    private final Paint lengthPaintBG = new TextPaint();
    private final Paint anglePaint = new TextPaint();
    private final Paint anglePaintBG = new TextPaint();

    private int bgColor;

    //------------------------------------------------------------------------
    private final ArrayList<PathCoord> stickPathCoord = new ArrayList<>();
    /**
     * One two-element array per joint in stickPathCoord, holding the two lines that meet there.
     * Element 0 and element 1 feed the angle label.
     */
    private final ArrayList<LinePaint[]> stickLinePaint = new ArrayList<>();

    //------------------------------------------------------------------------
    public LineTextDrawPathPaintView(Context context) { this(context, null); }
    public LineTextDrawPathPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        lengthPaint.setTextSize(LENGTH_FONT_SIZE);
        lengthPaint.setColor(FONT_COLOR);

        lengthPaintBG.setTextSize(LENGTH_FONT_SIZE);
        lengthPaintBG.setColor(FONT_BG_COLOR);

        anglePaint.setTextSize(ANGLE_FONT_SIZE);
        anglePaint.setColor(FONT_COLOR);

        anglePaintBG.setTextSize(ANGLE_FONT_SIZE);
        anglePaintBG.setColor(FONT_BG_COLOR);
    }

    //------------------------------------------------------------------------
    public int workSet(PathPaint paint, boolean isLineStick) {
        // Only LinePaint objects are snapped, and only when the flag is set; any other paint goes
        // to the parent unchanged. stickLine returns null when both ends land on the same existing
        // line, and that null is passed on to the parent.
        if (isLineStick && (paint instanceof LinePaint)) {
            paint = stickLine((LinePaint) paint);
        }
        return super.workSet(paint);
    }

    //------------------------------------------------------------------------
    public int set(PathPaint paint, boolean isLineStick) {
        if (isLineStick && (paint instanceof LinePaint)) {
            paint = stickLine((LinePaint) paint);
        }
        return super.set(paint);
    }

    //------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas) {
        // The parent draws the lines first, so the labels appear on top of them.
        super.onDraw(canvas);

        searchStick();

        // Each joint produces two length labels and one angle label. A line that belongs to two
        // joints has its length drawn twice at the same place.
        for (LinePaint[] lp : stickLinePaint) {
            drawLengthTextOnCanvas(canvas, lp[0]);
            drawLengthTextOnCanvas(canvas, lp[1]);

            drawAngleTextOnCanvas(canvas, lp[0], lp[1]);
        }
    }

    //------------------------------------------------------------------------
    private void drawLengthTextOnCanvas(Canvas canvas, LinePaint lp) {
        // The length is rounded to the nearest integer, so 123.6 becomes "124". The label sits one
        // pixel up and left of the line's centre.
        drawText(String.valueOf(Math.round(lp.getLength())), lp.getCenterX() - 1, lp.getCenterY() - 1, lengthPaint, lengthPaintBG, canvas);
    }

    //------------------------------------------------------------------------
    private void drawAngleTextOnCanvas(Canvas canvas, LinePaint lp1, LinePaint lp2) {
        // The angle is rounded the same way and gets a degree sign. It is placed at the point lp1
        // gives for the pair, so 44.5 is shown as "45°".
        int angle = Math.round(lp1.getAngle(lp2));
        PathCoord coord = lp1.getAngleCoord(lp2);
        drawText(String.valueOf(angle) + "°", coord.getX(), coord.getY(), anglePaint, anglePaintBG, canvas);
    }

    //------------------------------------------------------------------------
    private void searchStick() {
        // Phase one compares the endpoints of every ordered pair of different list lines. It also
        // compares each list line with the line being drawn, and records every endpoint shared
        // between two lines. A point shared by two list lines is recorded twice, once from each
        // line's side. A point a list line shares with the work line is recorded once, because the
        // work line is never the outer line.
        ArrayList<PathCoord> stickPathTemp = new ArrayList<>();
        stickPathTemp.clear();
        stickPathCoord.clear();

        for (PathPaint pp1 : getPathPaintList()) {
            //2本の線が接しているところを検索
            if (pp1 instanceof LinePaint) {
                for (PathPaint pp2 : getPathPaintList()) {
                    if ((pp2 instanceof LinePaint) && (!pp1.equals(pp2))) {
                        //開始座標-開始座標
                        if (pp1.getStartCoord().equals(pp2.getStartCoord())) {
                            stickPathTemp.add(pp1.getStartCoord());
                            //開始座標-停止座標
                        } else if (pp1.getStartCoord().equals(pp2.getStopCoord())) {
                            stickPathTemp.add(pp1.getStartCoord());
                        }
                        //停止座標-開始座標
                        if (pp1.getStopCoord().equals(pp2.getStartCoord())) {
                            stickPathTemp.add(pp1.getStopCoord());
                            //停止座標-停止座標
                        } else if (pp1.getStopCoord().equals(pp2.getStopCoord())) {
                            stickPathTemp.add(pp1.getStopCoord());
                        }
                    }
                }
                //ドロー中のものがあればそれに対しても処理
                if ((getWorkPathPaint() instanceof LinePaint) && (!pp1.equals(getWorkPathPaint()))) {
                    //開始座標-開始座標
                    if (pp1.getStartCoord().equals(getWorkPathPaint().getStartCoord())) {
                        stickPathTemp.add(pp1.getStartCoord());
                        //開始座標-停止座標
                    } else if (pp1.getStartCoord().equals(getWorkPathPaint().getStopCoord())) {
                        stickPathTemp.add(pp1.getStartCoord());
                    }
                    //停止座標-開始座標
                    if (pp1.getStopCoord().equals(getWorkPathPaint().getStartCoord())) {
                        stickPathTemp.add(pp1.getStopCoord());
                        //停止座標-停止座標
                    } else if (pp1.getStopCoord().equals(getWorkPathPaint().getStopCoord())) {
                        stickPathTemp.add(pp1.getStopCoord());
                    }
                }
            }
        }

        //T字線を取り除く
        //同じ座標が存在したらＴ字線
        for (PathCoord pc1 : stickPathTemp) {
            // count is the number of other entries equal to pc1, skipping entries that are the
            // very same object. Two lines meeting at P leave at most two entries, each counting
            // one or zero, so P is kept. Three lines meeting at P leave entries from three lines,
            // so each copy counts at least four and P is dropped as a T or star junction.
            int count = 0;
            for (PathCoord pc2 : stickPathTemp) {
                if (pc1 != pc2) {
                    if (pc1.equals(pc2)) {
                        count++;
                    }
                }
            }
            if (count <= 1) {
                boolean addFlag = true;
                // Equal coordinates are merged, so each joint is stored once even though phase one
                // recorded it several times.
                for (PathCoord pc3 :  stickPathCoord) {
                    if (pc3.equals(pc1)) {
                        addFlag = false;
                    }
                }
                if (addFlag) stickPathCoord.add(pc1);
            }
        }

        //接点から線を見つける
        stickLinePaint.clear();
        // Phase three finds the two lines at each joint. The work line is checked first, then the
        // list in order, and the search stops as soon as two are found. A joint with fewer than
        // two matching lines adds nothing to stickLinePaint.
        for (PathCoord pc : stickPathCoord) {
            int index = 0;
            LinePaint[] temp = new LinePaint[2];
            if (getWorkPathPaint() instanceof LinePaint) {
                if (getWorkPathPaint().getStartCoord().equals(pc)) {
                    temp[index] = (LinePaint)getWorkPathPaint();
                    index++;
                } else if (getWorkPathPaint().getStopCoord().equals(pc)) {
                    temp[index] = (LinePaint)getWorkPathPaint();
                    index++;
                }
            }
            for (PathPaint pp : getPathPaintList()) {
                if (pp instanceof LinePaint) {
                    if (pp.getStartCoord().equals(pc)) {
                        temp[index] = (LinePaint)pp;
                        index++;
                    } else if (pp.getStopCoord().equals(pc)) {
                        temp[index] = (LinePaint)pp;
                        index++;
                    }
                }
                if (index > 1) {
                    stickLinePaint.add(temp);
                    break;
                }
            }
        }
    }

    //------------------------------------------------------------------------
    private LinePaint stickLine(LinePaint paint) {
        // The start is snapped to the first list line with an endpoint closer than STICK_DISTANCE,
        // checking that line's start before its stop. The stop is then snapped the same way,
        // independently. For example, if a start is 30 away from an existing line's stop, it moves
        // onto that stop. The result is null if both ends snapped to the same line, a new line
        // between the snapped points if either end moved, and otherwise the original paint.
        LinePaint ret;
        PathCoord startCoord = paint.getStartCoord();
        PathCoord stopCoord = paint.getStopCoord();
        PathPaint prevStick = null;
        boolean isStick = false;
        boolean isDoubleStick = false;

        for (PathPaint pp : getPathPaintList()) {
            if (pp instanceof LinePaint) {
                if (startCoord.getDistance(pp.getStartCoord()) < STICK_DISTANCE) {
                    isStick = true;
                    prevStick = pp;
                    startCoord = pp.getStartCoord();
                    break;
                } else if (startCoord.getDistance(pp.getStopCoord()) < STICK_DISTANCE) {
                    isStick = true;
                    prevStick = pp;
                    startCoord = pp.getStopCoord();
                    break;
                }
            }
        }

        for (PathPaint pp : getPathPaintList()) {
            if (pp instanceof LinePaint) {
                if (stopCoord.getDistance(pp.getStartCoord()) < STICK_DISTANCE) {
                    if (isStick) {
                        // prevStick is the line the start snapped to. If the stop snaps to that
                        // same line, both ends would lie on one existing line.
                        if (pp.equals(prevStick)) {
                            isDoubleStick = true;
                        }
                    } else {
                        isStick = true;
                    }
                    stopCoord = pp.getStartCoord();
                    break;
                } else if (stopCoord.getDistance(pp.getStopCoord()) < STICK_DISTANCE) {
                    if (isStick) {
                        if (pp.equals(prevStick)) {
                            isDoubleStick = true;
                        }
                    } else {
                        isStick = true;
                    }
                    stopCoord = pp.getStopCoord();
                    break;
                }
            }
        }

        if (isDoubleStick) {
            ret = null;
        } else if (isStick) {
            // The snapped line copies the colour and stroke width of the input. It is built by
            // running start, move and stop, as if it had been drawn from startCoord to stopCoord.
            ret = new LinePaint(true);
            ret.setColor(paint.getColor());
            ret.setStrokeWidth(paint.getStrokeWidth());
            ret.start(startCoord);
            ret.move(stopCoord);
            ret.stop();
        } else {
            ret = paint;
        }

        return ret;
    }

    //------------------------------------------------------------------------
    private void drawText(String text, float x, float y, Paint fore, Paint back, Canvas canvas) {
        // The background paint is drawn at the eight positions one pixel around (x, y), and then
        // the foreground is drawn at (x, y). This gives the text a one-pixel outline, so black
        // text stays readable on dark video.
        canvas.drawText(text, x - 1, y - 1, back);
        canvas.drawText(text, x - 1, y, back);
        canvas.drawText(text, x - 1, y + 1, back);

        canvas.drawText(text, x, y - 1, back);
        canvas.drawText(text, x, y + 1, back);

        canvas.drawText(text, x + 1, y - 1, back);
        canvas.drawText(text, x + 1, y, back);
        canvas.drawText(text, x + 1, y + 1, back);

        canvas.drawText(text, x, y, fore);
    }
}
