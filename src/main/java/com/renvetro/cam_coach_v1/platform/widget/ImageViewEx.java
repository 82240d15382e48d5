/*
 * ImageView whose setters can be called from any thread: each one checks isUiThread() and either
 * runs directly or posts itself to a Handler on the main looper. setStream() decodes an image
 * stream at a reduced size that fits the view. It reads the stream twice through mark and reset,
 * then sets the bitmap on the UI thread. An OnUpDownListener is also stored behind synchronized
 * accessors.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewEx extends ImageView {

	private static final boolean D = false;
	private static final String TAG = "C2N ImageViewEx";
	
	public interface OnUpDownListener {
		public void onUp(View v);
		public void onDown(View v);
	}
	
	private final Handler uiHandler;		// ＵＩスレッドのハンドラー
	private final Thread uiThread;			// ＵＩスレッド
	/**
	 * optDecode is shared by all setStream calls, and its inSampleSize is overwritten on each
	 * call.
	 */
	private final BitmapFactory.Options optDecode;		// ビットマップを復元する場合のオプション
	private final BitmapFactory.Options optJustDecode;	// ビットマップのサイズを取得する場合のオプション
	
	private OnUpDownListener onUpDownListener;
	
	private int myWidth;
	private int myHeight;
	
	/*************************************************************************
	 * コンストラクタ
	 */
	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Handler設定(これによるＵＩスレッドにおいて処理)
		Looper looper = context.getMainLooper();		// ＵＩスレッドのルーパー
		uiHandler = new Handler(looper);
		// isUiThread() compares against this thread by identity; the main looper's thread is the
		// UI thread.
		uiThread = looper.getThread();
		
		// setStream()の為の準備
		optDecode = new BitmapFactory.Options() {
			// RGB_565を指定してメモリ使用量を抑える
			{	this.inPreferredConfig = Bitmap.Config.RGB_565;
			}
		};
		optJustDecode = new BitmapFactory.Options() {
			// ビットマップの縦幅・横幅を取得するだけのオプション
			{	this.inJustDecodeBounds = true;
			}
		};
	}
	
	/*************************************************************************
	 * this を有効/無効
	 * @param enabled this を有効(true)/無効(false)
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		if (true == isUiThread()) {
			super.setEnabled(enabled);
		} else {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					// The posted call runs on the UI thread, where this override takes the direct
					// branch, so it is posted at most once.
					setEnabled(enabled);
				}
			});
		}
	}

	/*************************************************************************
	 * this の表示/非表示
	 * @param v visibility
	 */
	@Override
	public void setVisibility(final int v) {
		if (true == isUiThread()) {
			super.setVisibility(v);
		} else {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					setVisibility(v);
				}
			});
		}
	}

	/*************************************************************************
	 * setImageDrawable を行う
	 * @param d 設定する Drawable
	 */
	public void setImageDrawableEx(final Drawable d) {
		if (true == isUiThread()) {
			this.setImageDrawable(d);
		} else {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					setImageDrawable(d);
				}
			});
		}
	}

	/*************************************************************************
	 * setImageResource を行う
	 * @param id リソース id
	 */
	public void setImageResourceEx(final int id) {
		if (true == isUiThread()) {
			this.setImageResource(id);
		} else {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					setImageResource(id);
				}
			});
		}
	}

	/***********************************************************************
	 * ストリームからのイメージ表示
	 * @param in イメージのストリーム
	 */
	public void setStream(InputStream in) {
		// The sizes are read before the check below, and both are 0 before the first layout.
		myWidth = this.getWidth();		// この View が表示できるサイズを取得
		myHeight = this.getHeight();	// この View が表示できるサイズを取得
		// Does nothing while the view has no size yet, but the stream is still closed.
		if (null != in && myWidth > 0 && myHeight > 0) {
			// ビットマップの縦幅・横幅を把握するために in の内容を確認(デコードしない)
			// The read limit covers the bounds decode, so the reset below still finds the mark.
			in.mark(Integer.MAX_VALUE);		// 先頭の位置を記録
			// This pass only fills outWidth and outHeight in optJustDecode and allocates no
			// pixels.
			BitmapFactory.decodeStream(in, null, optJustDecode);

			// View のサイズに対してビットマップの縦幅・横幅が何分の１であるかを計算
			optDecode.inSampleSize = this.calcSampleSize(optJustDecode.outWidth, optJustDecode.outHeight, myWidth, myHeight);

			// in を先頭の位置にリセット。そのうえで、縮尺率を適用して bitmap に in の内容を復元
			Bitmap bitmap = null;
			try {
				// If reset fails, for example because the stream does not support mark, the
				// exception is caught and bitmap stays null. A null bitmap is then set below and
				// the view shows no image.
				in.reset();
				bitmap = BitmapFactory.decodeStream(in, null, optDecode);
			} catch (Exception e) {
				System.gc();
			}
			final Bitmap bitmap_final = bitmap;
			if (true == isUiThread()) {
				// FIT_XY stretches the decoded bitmap to the full size of the view, ignoring its
				// aspect ratio.
				setScaleType(ScaleType.FIT_XY);
				setImageBitmap(bitmap_final);
			} else {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						setScaleType(ScaleType.FIT_XY);
						setImageBitmap(bitmap_final);
					}
				});
			}
		}
		if (null != in) {
			try {
				// Closed on every path, so callers must not reuse the stream.
				in.close();
			} catch (IOException e) {}
		}
	}

	public synchronized void setOnUpDownListener(OnUpDownListener listener) {
		this.onUpDownListener = listener;
	}
	
	public synchronized void clearOnUpDownListener() {
		this.onUpDownListener = null;
	}
	
	public synchronized OnUpDownListener getOnUpDownListener() {
		return this.onUpDownListener;
	}
	
	public void handlerPost(Runnable run) {
		if (null != run) {
			// The runnable is always queued, even when the caller is already on the UI thread.
			uiHandler.post(run);
		}
	}

	/*************************************************************************
	 * 現在のスレッドがＵＩスレッドか判定
	 * @return ＵＩスレッドならば true
	 */
	protected boolean isUiThread() {
		boolean ret = false;
		if (Thread.currentThread().equals(uiThread)) {
			ret = true;
		}
		return ret;
	}

	/*************************************************************************
	 * OnUpDownListener で設定されている onUp を呼び出す
	 */
	private void callOnUp() {
		OnUpDownListener listener = this.getOnUpDownListener();
		if (null != listener) {
			listener.onUp(this);
		}
	}
	/*************************************************************************
	 * OnUpDownListener で設定されている onDown を呼び出す
	 */
	private void callOnDown() {
		OnUpDownListener listener = this.getOnUpDownListener();
		if (null != listener) {
			listener.onDown(this);
		}
	}

	/***********************************************************************
	 * ビットマップの縦横サイズから都合のよい縮尺率を計算
	 */
	private int calcSampleSize(int width, int height, int toWidth, int toHeight) {
		// Each source side is divided by the matching view side and the larger ratio is kept:
		// 4000x3000 into 1000x800 gives 4 and 3, so 4, and the decode yields 1000x750. An image
		// smaller than the view gives 0, which BitmapFactory treats like 1. The decoder rounds
		// other values down to a power of 2, so 3 acts as 2.
		int w = width / toWidth;
		int h = height / toHeight;
		return Math.max(w, h);
	}

}
