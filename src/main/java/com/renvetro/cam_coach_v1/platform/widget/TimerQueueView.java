/*
 * Shows a stream of encoded images on a TextureView, one frame per timer tick. Frames passed to
 * add() go into a TimerQueue ring buffer. The queue calls onTimerEvent on its worker thread once
 * the display delay given to start() has passed since each frame was added. The surface callbacks
 * keep viewRect equal to the current surface size, or null while there is no surface. On the first
 * frame after a start the image bounds are read. If the view's aspect ratio differs from the
 * image, the layout is resized and drawing pauses until the surface reports its new size.
 * Otherwise each frame is decoded and drawn stretched over the whole surface.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.TextureView;

import com.renvetro.cam_coach_v1.utils.TimerQueue;

public abstract class TimerQueueView extends TextureView
					implements TextureView.SurfaceTextureListener, TimerQueue.OnTimerEventListener {

	private static final boolean D = false;
	private static final String TAG = "C3Z "+TimerQueueView.class.getSimpleName();
	
	private final Handler handler;
	private final TimerQueue timerQueue;
	private final BitmapFactory.Options optDecode;

	private Bitmap bitmap;
	private Rect bitmapRect;
	private Rect viewRect;
	private int width;
	private int height;

	/**
	 * listMaxCount is the number of ring slots in the queue, and defaultWait is the poll interval
	 * in ms used while no frame is pending.
	 */
	public TimerQueueView(Context context, AttributeSet attrs, int listMaxCount, int defaultWait) {
		super(context, attrs);
		setSurfaceTextureListener(this);
		this.handler = new Handler();
		timerQueue = new TimerQueue(listMaxCount, defaultWait);
		// Frames are decoded to 32-bit ARGB_8888 bitmaps.
		optDecode = new BitmapFactory.Options() {{inPreferredConfig = Bitmap.Config.ARGB_8888;}};
		bitmap = null;
		bitmapRect = null;
		viewRect = null;
		width = 0;
		height = 0;
	}

	public TimerQueueView(Context context, AttributeSet attrs, int defStyle, int listMaxCount, int defaultWait) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
		this.handler = new Handler();
		timerQueue = new TimerQueue(listMaxCount, defaultWait);
		optDecode = new BitmapFactory.Options() {{inPreferredConfig = Bitmap.Config.ARGB_8888;}};
		bitmap = null;
		bitmapRect = null;
		viewRect = null;
		width = 0;
		height = 0;
	}

	public boolean isStarted(){
		return timerQueue.isStarted();
	}
	/**
	 * displayWait is how long, in ms, each frame is held after add() before it is drawn. Returns
	 * false and keeps the old settings if already started.
	 */
	public boolean start(int displayWait) {
		return timerQueue.start(displayWait, this);
	}
	public void stop(){
		timerQueue.stop();
		// Clearing bitmapRect makes the next start read the image bounds again.
		bitmapRect = null;
	}
	public void clear(){
		timerQueue.clear();
	}
	/**
	 * Copies at most length bytes into the next ring slot, overwriting whatever was there, and
	 * returns that slot's index.
	 */
	public int add(byte[] data, int length){
		return timerQueue.add(data, length);
	}

	//-----------------------------------------------------------------------------------/
	// インターフェーステリングリスナー(TextureView.SurfaceTextureListener)
	//-----------------------------------------------------------------------------------/
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		this.width = width;
		this.height = height;
		// Drawing targets the whole surface, so the rect starts at 0,0.
		viewRect = new Rect(0, 0, width, height);
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		this.width = width;
		this.height = height;
		viewRect = new Rect(0, 0, width, height);
	}
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Stop the timer before the surface goes away so no later draw touches it, even after a
		// restart before the next surface. Returning true lets the system release the SurfaceTexture.
		stop();
		viewRect = null;
		return true;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
	
	//-----------------------------------------------------------------------------------/
	// インターフェーステリングリスナー(TimerQueue.OnTimerEventListener)
	//-----------------------------------------------------------------------------------/
	@Override
	public void onTimerEvent(byte[] data, int length) {

		// Only the last decoded bitmap is kept, and it is recycled before the next frame is
		// decoded.
		if (null != bitmap) {
			bitmap.recycle();
			bitmap = null;
		}

		if (viewRect != null) {
			// Bounds come from the first frame only and are reused until stop() resets them.
			if(bitmapRect == null){
				bitmapRect = getBitmapRect(data, length);
			}
			// 自動サイズ補正
			if(checkDisplaySize(bitmapRect, viewRect)) {
				// ビットマップサイズに合わせて自動補正
				changeDisplaySize(bitmapRect, viewRect);
				// Drawing pauses until onSurfaceTextureSizeChanged supplies a rect for the resized
				// view.
				viewRect = null;
			}
			else {
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, optDecode);
				if (bitmap != null) {
					Canvas canvas = lockCanvas();
					// A null source rect draws the whole bitmap, scaled into viewRect.
					canvas.drawBitmap(bitmap, null, viewRect, null);
					unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------/
	// サブクラスによってオーバーライドしてください
	//-----------------------------------------------------------------------------------/
	public Rect getBitmapRect(byte[] data, int length){
		// With inJustDecodeBounds, only the image header is parsed, so no pixel memory is
		// allocated.
		Rect ret = new Rect();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, length, options);
		ret.top = 0;
		ret.left = 0;
		ret.right = options.outWidth;
		ret.bottom = options.outHeight;
		return ret;
	}

	/**
	 * Override point for subclasses; the base version returns an empty Rect.
	 */
	public Rect calcCanvasRect(Rect rect, int width, int height) {
		return new Rect();
	}

	/**
	 * Scales the image height by the width ratio and compares it to the view height. Example: a
	 * 640x480 image in a 1080x1920 view gives 1080/640 = 1.6875, so the expected height is 810,
	 * not 1920, and the method returns true. The int cast means heights must match after
	 * truncation.
	 */
	private boolean checkDisplaySize(Rect rect1, Rect rect2){
		boolean check = false;
		float shrink = (float)rect2.right / (float)rect1.right;
		int bottom2 = (int)(rect1.bottom * shrink);
		if(rect2.bottom != bottom2) {
			check = true;
		}
		return check;
	}
	/**
	 * Fits the image inside the view using the smaller ratio. Example: 640x480 in 1080x1920 gives
	 * width ratio 1.6875 and height ratio 4.0, so the size becomes 1080x810.
	 */
	private void changeDisplaySize(Rect rect1, Rect rect2){
		float shrinkWidth = (float)rect2.right / (float)rect1.right;
		float shrinkHeight = (float)rect2.bottom / (float)rect1.bottom;
		int width2;
		int height2;
		if(shrinkWidth > shrinkHeight) {
			width2 = (int)(rect1.right * shrinkHeight);
			height2 = (int)(rect1.bottom * shrinkHeight);
		}
		else {
			width2 = (int)(rect1.right * shrinkWidth);
			height2 = (int)(rect1.bottom * shrinkWidth);
		}
		getLayoutParams().width = width2;
		getLayoutParams().height = height2;
		// This runs on the queue's worker thread, so requestLayout is posted to the Handler
		// created on the thread that built the view.
		handler.post(new Runnable() {
			@Override
			public void run() {
				TimerQueueView.this.requestLayout();
			}
		});
	}
}
