/*
 * Wraps a MediaCodecVideo decoder in a TextureView. The decoder is created when the surface
 * becomes available and released when the surface is destroyed. Every control method forwards to
 * the decoder and returns false, -1 or 0 while there is none. Callers should wait for
 * onViewAvailable, then call init with a path, then start or seek. When the decoder reports that
 * it is prepared, the view sizes itself to fit the video inside its initial surface size, keeping
 * the aspect ratio. Private adapter classes relay the decoder's callbacks to the caller's
 * listeners, mostly passing this view in place of the decoder.
 */
package com.renvetro.cam_coach_v1.platform.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.renvetro.cam_coach_v1.platform.media.MediaCodecVideo;
import com.renvetro.cam_coach_v1.platform.media.VideoInfo;

public class MediaCodecVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final boolean D = false;

    private static final String TAG = "MdeiaCodecVideoView";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. It is used
     * only to post requestLayout after prepare.
     */
    private final Handler uiHandler = new Handler();

    /**
     * This is null before the surface is available and again after it is destroyed; every public
     * method checks it.
     */
    private MediaCodecVideo media = null;

    private boolean isReady;

    private OnViewAvailableListener onViewAvailableListener = null;
    private OnPreparedListener onPreparedListener = null;
    private OnCompletedListener onCompletedListener = null;
    private OnErrorListener onErrorListener = null;
    private OnSeekCompletedListener onSeekCompletedListener = null;
    private OnProgressListener onProgressListener = null;
    private OnDeinitListener onDeinitListener = null;

    /**
     * Surface size at the moment it became available. It is used as the box the video is fitted
     * into, and later size changes are ignored.
     */
    private int startWidth = 0;
    private int startHeight = 0;

    //------------------------------------------------------------------------
    public MediaCodecVideoView(Context context) { this(context, null); }
    public MediaCodecVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isReady = false;
        // The view listens to its own surface, so the surface lifecycle drives when the decoder is
        // created and released.
        setSurfaceTextureListener(this);
    }

    //------------------------------------------------------------------------
    public MediaCodecVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    //------------------------------------------------------------------------
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each time the surface becomes available, a new decoder is created that renders into a
        // Surface wrapping this SurfaceTexture.
        media = new MediaCodecVideo(new Surface(surface));

        startWidth = width;
        startHeight = height;

        // All adapters are attached before the caller is notified, so no decoder callback can
        // arrive before it is wired up.
        media.setOnPreparedListener(new OnPreparedListenerImpl());
        media.setOnCompletedListener(new OnCompletedListenerImpl());
        media.setOnErrorListener(new OnErrorListenerImpl());
        media.setOnSeekCompletedListener(new OnSeekCompletedListenerImpl());
        media.setOnProgressListener(new OnProgressListenerImpl());
        media.setOnDeinitListener(new OnDeinitListenerImpl());

        // Only from this point do init, start and the other control methods reach a decoder.
        if (onViewAvailableListener != null) onViewAvailableListener.onViewAvailable(this);
        setSurfaceTextureListener(this);
    }

    //------------------------------------------------------------------------
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    //------------------------------------------------------------------------
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The decoder is released and dropped along with the surface. Returning true tells
        // TextureView that the SurfaceTexture may be released.
        if (media != null) {
            media.deinit();
            media = null;
        }
        return true;
    }

    //------------------------------------------------------------------------
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    //========================================================================
    public MediaCodecVideo getMediaCodecVideo() {
        // Returns null when no surface is available.
        return media;
    }

    //========================================================================
    public boolean init(String path) {
        boolean ret = false;

        // Returns false when called before onViewAvailable, because there is no decoder to open
        // the path.
        if (media != null) ret = media.init(path);

        return ret;
    }

    //========================================================================
    public void deinit() {
        // Unlike onSurfaceTextureDestroyed, this keeps the decoder reference and only clears
        // isReady.
        if (media != null) media.deinit();
        isReady = false;
    }

    //========================================================================
    public boolean isIdle() {
        boolean ret = false;

        if (media != null) ret = media.isIdle();

        return ret;
    }

    //========================================================================
    public boolean isStarted() {
        boolean ret = false;

        if (media != null) ret = media.isStarted();

        return ret;
    }

    //========================================================================
    public int getMediaCodecState() {
        // Returns -1 when there is no decoder; otherwise it is the decoder's own state value.
        int ret = -1;

        if (media != null) ret = media.getState();

        return ret;
    }

    //========================================================================
    public boolean isSeek() {
        boolean ret = false;

        if (media != null) ret = media.isSeek();

        return ret;
    }

    //========================================================================
    public boolean start(float rate) {
        boolean ret = false;

        if (media != null) ret = media.start(rate);

        return ret;
    }

    //========================================================================
    public boolean stop() {
        boolean ret = false;

        if (media != null) ret = media.stop();

        return ret;
    }

    //========================================================================
    public boolean pause() {
        boolean ret = false;

        if (media != null) ret = media.pause();

        return ret;
    }

    //========================================================================
    public boolean seekTo(int frame, boolean next) {
        boolean ret = false;

        if (media != null) ret = media.seekTo(frame, next);

        return ret;
    }

    //========================================================================
    public boolean seekNext() {
        boolean ret = false;

        if (media != null) ret = media.seekNext();

        return ret;
    }

    //========================================================================
    public boolean seekPrev() {
        boolean ret = false;

        if (media != null) ret = media.seekPrev();

        return ret;
    }

    //========================================================================
    public boolean seekStart(float rate, int frame) {
        boolean ret = false;

        if (media != null) ret = media.seekStart(rate, frame);

        return ret;
    }

    //========================================================================
    public int getSeek() {
        // Returns 0 when there is no decoder.
        int ret = 0;

        if (media != null) ret = media.getSeek();

        return ret;
    }

    //========================================================================
    public interface OnViewAvailableListener {
        void onViewAvailable(MediaCodecVideoView mcvv);
    }

    //========================================================================
    public void setOnViewAvailableListener(OnViewAvailableListener l) {
        // If the decoder already exists, the new listener is called at once, so a listener
        // registered late does not miss availability.
        onViewAvailableListener = l;
        if ((media != null) && (onViewAvailableListener != null)) {
            onViewAvailableListener.onViewAvailable(this);
        }
    }

    //========================================================================
    public interface OnPreparedListener {
        void onPrepared(MediaCodecVideoView mcvv, int maxFrame);
    }

    //========================================================================
    private class OnPreparedListenerImpl implements MediaCodecVideo.OnPreparedListener {
        //------------------------------------------------------------------------
        @Override
        public void onPrepared(MediaCodecVideo mcv, int maxFrame) {
            // The video is fitted inside the initial surface using the smaller of the two scale
            // factors. For example, a 1080x1920 surface with a 1920x1080 video gives xInfo 0.5625
            // and yInfo about 1.78, so the video is scaled by 0.5625 to a 1080x607 layout.
            final VideoInfo videoInfo = mcv.getVideoInfo();
            float xInfo = (float)startWidth / videoInfo.getWidth();
            float yInfo = (float)startHeight / videoInfo.getHeight();

            int layoutWidth;
            int layoutHeight;
            if (xInfo > yInfo) {
                layoutWidth = (int) ((float) videoInfo.getWidth() * yInfo);
                layoutHeight = (int) ((float) videoInfo.getHeight() * yInfo);

            } else {
                layoutWidth = (int) ((float) videoInfo.getWidth() * xInfo);
                layoutHeight = (int) ((float) videoInfo.getHeight() * xInfo);
            }
            // The layout params are changed in place; the new size takes effect only when the
            // posted requestLayout runs.
            getLayoutParams().width = layoutWidth;
            getLayoutParams().height = layoutHeight;

            isReady = true;

            // The caller hears about preparation before the layout request posted below has run.
            if (onPreparedListener != null) onPreparedListener.onPrepared(MediaCodecVideoView.this, maxFrame);

            // requestLayout is posted to uiHandler so that it runs on that handler's thread,
            // whichever thread delivered onPrepared.
            uiHandler.post(new Runnable() {
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    //========================================================================
    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    //========================================================================
    public interface OnCompletedListener {
        void onCompleted(MediaCodecVideoView mcvv);
    }
    //========================================================================
    private class OnCompletedListenerImpl implements MediaCodecVideo.OnCompletedListener {
        //------------------------------------------------------------------------
        @Override
        public void onCompleted(MediaCodecVideo mcv) {
            // Passes this view, not the decoder, to the caller.
            if (onCompletedListener != null) onCompletedListener.onCompleted(MediaCodecVideoView.this);
        }
    }

    //========================================================================
    public void setOnCompletedListener(OnCompletedListener l) {
        onCompletedListener = l;
    }

    //========================================================================
    public interface OnErrorListener {
        /**
         * Unlike most of these listeners, this one receives the decoder itself rather than the
         * view.
         */
        void onError(MediaCodecVideo mcv, int what);
    }

    //========================================================================
    private class OnErrorListenerImpl implements MediaCodecVideo.OnErrorListener {
        //------------------------------------------------------------------------
        @Override
        public void onError(MediaCodecVideo mcv, int what) {
            if (onErrorListener != null) onErrorListener.onError(mcv, what);
        }
    }

    //========================================================================
    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    //========================================================================
    public interface OnSeekCompletedListener {
        /**
         * This also receives the decoder rather than the view.
         */
        void onSeekCompleted(MediaCodecVideo mcv);
    }

    //========================================================================
    private class OnSeekCompletedListenerImpl implements MediaCodecVideo.OnSeekCompletedListener {
        //------------------------------------------------------------------------
        @Override
        public void onSeekCompleted(MediaCodecVideo mcv) {
            if (onSeekCompletedListener != null) onSeekCompletedListener.onSeekCompleted(mcv);
        }
    }

    //========================================================================
    public void setOnSeekCompletedListener(OnSeekCompletedListener l) {
        onSeekCompletedListener = l;
    }

    //========================================================================
    public interface OnProgressListener {
        void onProgress(MediaCodecVideoView mcvv, int seek, int maxFrame);
    }

    //========================================================================
    private class OnProgressListenerImpl implements MediaCodecVideo.OnProgressListener {
        //------------------------------------------------------------------------
        @Override
        public void onProgress(MediaCodecVideo mcv, int seek, int maxFrame) {
            // Passes through the current frame position and frame count unchanged, with this view
            // in place of the decoder.
            if (onProgressListener != null) onProgressListener.onProgress(MediaCodecVideoView.this, seek, maxFrame);
        }
    }

    //========================================================================
    public void setOnProgressListener(OnProgressListener l) {
        onProgressListener = l;
    }

    //========================================================================
    public interface OnDeinitListener {
        void onDeinit(MediaCodecVideoView mcvv);
    }

    //========================================================================
    private class OnDeinitListenerImpl implements MediaCodecVideo.OnDeinitListener {
        //------------------------------------------------------------------------
        @Override
        public void onDeinit(MediaCodecVideo mcv) {
            // Fires when the decoder reports deinit; this view does not check whether deinit came
            // from deinit() or from surface destruction.
            if (onDeinitListener != null) onDeinitListener.onDeinit(MediaCodecVideoView.this);
        }
    }

    //========================================================================
    public void setOnDeinitListener(OnDeinitListener l) {
        onDeinitListener = l;
    }
}
