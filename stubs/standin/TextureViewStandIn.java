/*
 * Stand-in for TextureView's surface, which the host (Robolectric) never makes available: there is
 * no hardware canvas. This Robolectric shadow, registered in robolectric.properties, makes the
 * surface available once the view is laid out, and lockCanvas/unlockCanvasAndPost draw into a
 * bitmap of the view's size that a run can read.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowView;

@Implements(TextureView.class)
public class TextureViewStandIn extends ShadowView {

	@RealObject
	private TextureView view;

	private SurfaceTexture surface = null;
	private Bitmap frame = null;
	private int posted = 0;
	private long firstPost = 0;

	public static TextureViewStandIn of(TextureView view) {
		return Shadow.extract(view);
	}

	@Implementation
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		if (width <= 0 || height <= 0) {
			return;
		}
		synchronized (this) {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
		if (surface == null) {
			// This surface is never released and onSurfaceTextureDestroyed is never called,
			// whereas a real TextureView calls it when detached from its window.
			surface = new SurfaceTexture(false);
			if (listener != null) {
				listener.onSurfaceTextureAvailable(surface, width, height);
			}
		} else if (listener != null) {
			listener.onSurfaceTextureSizeChanged(surface, width, height);
		}
	}

	@Implementation
	protected boolean isAvailable() {
		return surface != null;
	}

	@Implementation
	protected SurfaceTexture getSurfaceTexture() {
		return surface;
	}

	@Implementation
	protected Canvas lockCanvas() {
		return lockCanvas(null);
	}

	@Implementation
	protected synchronized Canvas lockCanvas(Rect dirty) {
		return frame == null ? null : new Canvas(frame);
	}

	@Implementation
	protected synchronized void unlockCanvasAndPost(Canvas canvas) {
		if (posted++ == 0) {
			firstPost = System.currentTimeMillis();
		}
	}

	/** The picture last drawn. */
	public synchronized Bitmap frame() {
		return frame;
	}

	/** How many pictures were posted. */
	public synchronized int posted() {
		return posted;
	}

	/** When the first picture was posted, in milliseconds, or 0. */
	public synchronized long firstPost() {
		return firstPost;
	}
}
