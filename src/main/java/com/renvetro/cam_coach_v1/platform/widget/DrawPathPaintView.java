/*
 * Shows committed PathPaints from an off-screen bitmap, with one live work PathPaint drawn on top.
 * Committed paths are kept in pathPaintList and rendered onto workBitmap through workCanvas. Every
 * change to the list repaints the whole bitmap in updateWorkBitmap, while onDraw only copies the
 * bitmap and draws the work paint. workBitmap is null until onSizeChanged first runs and
 * updateWorkBitmap uses it unchecked, so set, remove and clear need the view to be sized first.
 * Paths can be saved and restored as StoredPathPaint lists.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvetro.cam_coach_v1.platform.graphics.PathPaint;
import com.renvetro.cam_coach_v1.platform.graphics.PathTypes;
import com.renvetro.cam_coach_v1.platform.graphics.StoredPathPaint;

import java.util.ArrayList;

public class DrawPathPaintView extends View {

	private static final boolean D = false;
	
	private static final String TAG = "DrawPathPaintView";
	
	private static final int BG_DEFAULT = 0x202020;
	
	public interface OnSizeChangedListener {
		public void onSizeChanged(DrawPathPaintView pathPaintView);
	}
	
	private OnSizeChangedListener onSizeChangedListener;
	private final ArrayList<PathPaint> pathPaintList;
	/**
	 * The work paint is drawn on every onDraw but never added to the list. workSet and workClear
	 * change it without touching the bitmap.
	 */
	private PathPaint workPathPaint;

	private int bgColor;
	private Bitmap workBitmap;
	/**
	 * This canvas is bound to workBitmap in onSizeChanged, and anything drawn on it is erased by
	 * the next updateWorkBitmap.
	 */
	private final Canvas workCanvas;
	private final Paint bitmapPaint;
	
	
	/*************************************************************************
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public DrawPathPaintView(Context context) {
		this(context, null);
	}

	/*************************************************************************
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs レイアウトで指定している属性
	 */
	public DrawPathPaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pathPaintList = new ArrayList<PathPaint>();
		workCanvas = new Canvas();
		bitmapPaint = new Paint();
		bitmapPaint.setDither(true);
		workBitmap = null;
		workPathPaint = null;
		onSizeChangedListener = null;
		bgColor = BG_DEFAULT;
	}
	
	/*************************************************************************
	 * リサイズのコールバックを設定
	 * @param listener コールバック
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		if (null != listener) {
			onSizeChangedListener = listener;
			// A listener set after the first sizing is called right away, so it still learns of
			// the size already applied.
			if (null != workBitmap) {
				listener.onSizeChanged(this);
			}
		}
	}

	/*************************************************************************
	 * ワークレイヤにPathPaintを描画(セット)
	 * @return 内部で保持しているPathPaintの数
	 */
	public int workSet(PathPaint pp) {
		if (null != pp) {
			workPathPaint = pp;
			invalidate();
		} else {
			workClear();
		}
		// The returned count covers committed paths only and does not include the work paint.
		return pathPaintList.size();
	}

	/*************************************************************************
	 * ワークレイヤをクリア
	 */
	public void workClear() {
		workPathPaint = null;
		invalidate();
	}

	/*************************************************************************
	 * PathPaintを内部リストに追加(登録)
	 * @param pathPaint 追加(登録)するpathPaint
	 * @return 内部で保持しているPathPaintの数
	 */
	public int set(PathPaint pathPaint) {
		// Paths with 0 or 1 point, such as a single tap, are dropped, and the count comes back
		// unchanged.
		if (null != pathPaint && pathPaint.getPointCount() > 1) {
			pathPaintList.add(pathPaint);
			updateWorkBitmap();
			invalidate();
		}
		return pathPaintList.size();
	}

	/*************************************************************************
	 * 蓄積されたPathPaintを描画(セット)する
	 * @param storeList 描画するPathPaintリスト(StoredPathPaint)
	 * @return 内部で保持しているPathPaintの数
	 */
	public int setStoredPathPaint(ArrayList<StoredPathPaint> storeList) {
		// Each set() repaints the whole bitmap, so restoring 10 paths draws 1+2+...+10 = 55 paths
		// in total. storeList must not be null.
		for (StoredPathPaint sp : storeList) {
			set(StoredPathPaint.build(sp, true));
		}
		int ret = pathPaintList.size();
		invalidate();
		return ret;
	}
	
	/*************************************************************************
	 * 内部に保持しているすべてのPathPaintを蓄積用に変換して取得する
	 * @return 内部で保持しているすべてのPathPaintを蓄積用に変換したリストを返す
	 */
	public ArrayList<StoredPathPaint> getStorePathPaint() {
		ArrayList<StoredPathPaint> ret = new ArrayList<StoredPathPaint>(pathPaintList.size());
		for (PathPaint pp : pathPaintList) {
			ret.add(pp.getStoredPathPaint());
		}
		return ret;
	}
	
	/*************************************************************************
	 * 内部パスペイントリストをクリア
	 */
	public void clear() {
		pathPaintList.clear();
		updateWorkBitmap();
		invalidate();
	}

	/*************************************************************************
	 * 内部パスペイントリストの指定位置のPathPaintを削除
	 * @param index 削除するPathPaintの位置(内部配列値)
	 */
	public void remove(int index) {
		// An index outside 0 to size()-1 makes ArrayList.remove throw IndexOutOfBoundsException
		// before any repaint.
		PathPaint pathPaint = pathPaintList.remove(index);
		updateWorkBitmap();
		invalidate();
	}

	/*************************************************************************
	 * 内部パスペイントリストの末尾のPathPaintを削除(一つ削除)
	 * @return 内部で保持しているPathPaintの数
	 */
	public int removeLast() {
		int size = size();
		PathPaint pathPaint;
		// On an empty list nothing is removed, but the bitmap is still repainted and 0 is
		// returned.
		if (size > 0) pathPaint = pathPaintList.remove(size - 1);
		updateWorkBitmap();
		invalidate();
		return pathPaintList.size();
	}
	

	/*************************************************************************
	 * 内部で保持しているPathPaintの数を取得
	 * @return 保持している数、無ければ０を返す
	 */
	public int size() {
		return pathPaintList.size();
	}

	/*************************************************************************
	 * このViewの背景色を設定する
	 * @param color 背景色
	 */
	public void setBackground(int color) {
		bgColor = color;
		invalidate();
	}

	/***************************************************************************
	 * 内部保持のPathPaintのリストを取得
	 * @return このViewが内部保持しているPathPaintのリスト
	 */
	protected ArrayList<PathPaint> getPathPaintList() {
		return pathPaintList;
	}

	/***************************************************************************
	 * 描画用のワークのPathPaintを取得
	 * @return このViewに現在セットされているPathPaint、セットされていない場合はnullが返る
	 */
	protected PathPaint getWorkPathPaint() {
		return workPathPaint;
	}

	/***************************************************************************
	 * このViewに設定されたビットマップのキャンバスを取得
	 * @return このViewに対応するキャンバス
	 */
	protected Canvas getWorkCanvas() {
		return workCanvas;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (null != workBitmap) {
			// The old bitmap is recycled before it is replaced, so its pixel memory is released at
			// once.
			workBitmap.recycle();
			workBitmap = null;
		}
		
		// ARGB_8888 uses 4 bytes per pixel, so 1080x1920 needs 8,294,400 bytes. A zero width or
		// height makes createBitmap throw. The committed paths are drawn again on the new bitmap.
		workBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		workCanvas.setBitmap(workBitmap);
		updateWorkBitmap();
		
		if (null != onSizeChangedListener) onSizeChangedListener.onSizeChanged(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// ①内部ビットマップを描画する
		canvas.drawBitmap(workBitmap, 0, 0, bitmapPaint);
		// ②ワークＰＰを描画する
		if (null != workPathPaint) drawPathOnCanvas(canvas, workPathPaint);
	}

	private void drawPathOnCanvas(Canvas canvas, PathPaint pp) {
		// The instanceof check also filters out null, since it is false for null.
		if (pp instanceof PathPaint) {
			// Types other than FREELINE and LINE are not drawn at all.
			switch (pp.getType()) {
            case PathTypes.FREELINE: // フリーハンドライン
            case PathTypes.LINE: // 直線
                canvas.drawPath(pp.getPath(), pp.getPaint());
                break;
            }
		}
	}
	
	private void updateWorkBitmap() {
		// The bitmap is cleared to bgColor and every committed path is redrawn in list order, so
		// later paths cover earlier ones. setBackground() does not call this method, so a new
		// color reaches the bitmap only with the next list change or resize.
		workBitmap.eraseColor(bgColor);
		for (PathPaint pp : pathPaintList) {
			drawPathOnCanvas(workCanvas, pp);
		}
	}
	
}
