/*
 * Holds a colour and a stroke width in one anti-aliased Paint with round joins and caps, drawn as
 * outline only. getPaint hands out the live Paint, so changes made through it show up in the
 * getters.
 */
package com.renvetro.cam_coach_v1.platform.graphics;

import android.graphics.Paint;

/**
 * A colour and stroke width held in a stroke-style Paint. equals stays identity, so each stroke
 * is one object.
 */
public class GraphicsPaint {
    private final Paint paint = new Paint();

    public GraphicsPaint() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public int getStrokeWidth() {
        // Paint keeps the width as a float, which this getter truncates: 5 comes back as 5, but
        // 2.7 set through getPaint would come back as 2.
        return (int) paint.getStrokeWidth();
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public Paint getPaint() {
        return paint;
    }
}
