/*
 * Turns touch gestures into a PathPaint. A down starts the current paint, moves extend it, and an
 * up or passing the point limit stops it, with each step reported through Callback. After a stop
 * is reported, setType(currentType) swaps in a fresh paint of the same type, so later touches do
 * not alter the delivered one. The view paints only a transparent background, which leaves showing
 * the path to the callback receiver. Color and stroke width are static, so every instance shares
 * them and each newly created paint picks them up.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvetro.cam_coach_v1.platform.graphics.FreeLinePaint;
import com.renvetro.cam_coach_v1.platform.graphics.LinePaint;
import com.renvetro.cam_coach_v1.platform.graphics.PathPaint;
import com.renvetro.cam_coach_v1.platform.graphics.PathTypes;

public class BuildPathPaintView extends View {

	private static final boolean D = false;
	
	private static final String TAG = "BuildPathPaintView";
	
	private static final int BG_COLOR = Color.TRANSPARENT;
	/**
	 * Because this field is static, a color set through any instance becomes the color of paints
	 * created in all instances.
	 */
	private static int color = 0xFF008000;
	private static int strokeWidth = 4;
	
	private PathPaint pathPaint = null;
	private Callback callback = null;
	private int currentType;
	private int pointMax;
	
	// 生成したパスペイントを返すコールバック
	public interface Callback {
		public void onStarted(PathPaint pp);	// 生成開始
		public void onChanged(PathPaint pp);	// 生成中
		public void onStopped(PathPaint pp);	// 生成終了
	}
	
	/*************************************************************************
	 * コンストラクタ
	 * @param context
	 */
	public BuildPathPaintView(Context context) {
		this(context, null);
	}
	
	/*************************************************************************
	 * コンストラクタ
	 * @param context
	 * @param attrs		レイアウトで指定している属性
	 */
	public BuildPathPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This creates the first paint, which must exist because onTouchEvent uses pathPaint
		// without a null check.
		setType(0);	// フリーハンドライン
		pointMax = 0;
	}
	
	/*************************************************************************
	 * コールバックを設定
	 * @param cb	コールバック
	 */
	public void setCallback(Callback cb) {
		this.callback = cb;
	}
	
	/*************************************************************************
	 * パスペイントの描画色を設定
	 * @param color	描画色
	 */
	public void setColor(int color) {
		BuildPathPaintView.color = color;
		if (null != pathPaint) pathPaint.setColor(color);
	}
	
	/*************************************************************************
	 * パスペイントの描画線の太さを設定
	 * @param width	線の太さ
	 */
	public void setStrokeWidth(int width) {
		BuildPathPaintView.strokeWidth = width;
		if (null != pathPaint) pathPaint.setStrokeWidth(width);
	}
	
	/*************************************************************************
	 * パスペイントの最大点数を設定
	 * @param max 最大点数
	 */
	public void setPointMax(int max) {
		this.pointMax = max;
	}
	
	/*************************************************************************
	 * 生成するパスペイントの種類を変更
	 * @param type	パスペイントの種類 @see PathPaint
	 */
	public void setType(int type) {
		// Types other than FREELINE and LINE keep the current PathPaint and type. Color and width
		// are still re-applied to it.
		switch (type) {
		case PathTypes.FREELINE:	// フリーハンドライン
			pathPaint = new FreeLinePaint(true);
			currentType = type;
			break;
		case PathTypes.LINE:	// 直線
			pathPaint = new LinePaint(true);
			currentType = type;
			break;
		}
		setColor(color);
		setStrokeWidth(strokeWidth);
	}
	
	/*************************************************************************
	 * 生成するパスペイントの種類を取得
	 * @return パスペイントの種類(設定された種類) @see PathPaint
	 */
	public int getType() {
		return currentType;
	}
	
	/*************************************************************************
	 * パスペイントの描画色を取得
	 * 未設定の場合は、初期値が返ります
	 * @return 現在設定されている描画色
	 */
	public int getColor() {
		return color;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BG_COLOR);
	}
	
	/*************************************************************************
	 * タッチイベントの処理
	 * @return 常にｔｒｕｅ
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (true == pathPaint.start(x, y)) {
				if (null != callback) callback.onStarted(pathPaint);
			}
			break;
		case MotionEvent.ACTION_UP:
    		if (true == pathPaint.stop()) {
    			// A fresh paint is created only when a callback is set; without one, the stopped
    			// paint stays in use.
    			if (null != callback) {
    				callback.onStopped(pathPaint);
    				// 次の描画用にパスペイントを再生成
                    setType(currentType);
    			}
    		}
			break;
		case MotionEvent.ACTION_MOVE:
    		if (true == pathPaint.move(x, y)) {
    			if (null != callback) {
    				callback.onChanged(pathPaint);
    			}
    		}
    		// The limit is checked after every move. With pointMax 100 the path stops when the
    		// count reaches 101, and with the default 0 it stops as soon as the count is 1 or
    		// more.
    		if (pointMax < pathPaint.getPointCount()) {
    			if (true == pathPaint.stop()) {
    				if (null != callback) {
    					callback.onStopped(pathPaint);
    					// 次の描画用にパスペイントを再生成
    					setType(currentType);
    				}
    			}
    		}
    		break;
    	default:
    		break;
		}
		// Returning true for ACTION_DOWN makes Android deliver the following MOVE and UP events of
		// the gesture to this view.
		return true;
	}
}
