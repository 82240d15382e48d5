/*
 * Image button that reports touch down and up through its own OnUpDownListener, a type separate
 * from the one in ImageViewEx. The inherited touch handling still runs first on every event.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ImageButtonEx extends ImageViewEx {

	private static final boolean D = false;
	private static final String TAG = "C2N ImageButtonEx";
	
	public interface OnUpDownListener {
		public void onUp(View view);
		public void onDown(View view);
	}
	
	private OnUpDownListener onUpDownListener;
	
	public ImageButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		context.getMainLooper();
		
		setFocusable(true);
	}
	
	public synchronized void setOnUpDownListener(OnUpDownListener listener) {
		this.onUpDownListener = listener;
	}
	
	@Override
	public synchronized void clearOnUpDownListener() {
		this.onUpDownListener = null;
	}
	
    private synchronized void callOnUp() {
    	if (null != onUpDownListener) onUpDownListener.onUp(this);
    }

    private synchronized void callOnDown() {
    	if (null != onUpDownListener) onUpDownListener.onDown(this);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		super.onTouchEvent(event);

		final int pointerCount = event.getPointerCount();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only single-pointer down and up are reported. A cancel is always reported as up, so
			// the listener still sees an up after an interrupted gesture.
			if (1 == pointerCount) {
				callOnDown();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (1 == pointerCount) {
				callOnUp();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			callOnUp();
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
	
}
