package com.renvetro.cam_coach_v1;

import android.app.Fragment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetro.cam_coach_v1.platform.media.MediaControl;
import com.renvetro.cam_coach_v1.platform.media.MediaControl.MediaPlayer;
import com.renvetro.cam_coach_v1.platform.widget.MediaCodecVideoView;
import com.renvetro.cam_coach_v1.utils.DateFormat;

import java.io.File;

/**
 * Play the video on the "MediaCodecVideoView".
 *
 */
public class VideoPlayerFragment extends Fragment implements MediaPlayer {
    
    /** Debug log flag */
    private static final boolean D = false;
    /** Debug tag */
    private static final String TAG = "VideoPlayerFragment";
    
    /** Video columns */
    private static final String[] PROJECTION = new String[] {
        "replayvideotable_data",
        "replayvideotable_datetime"
    };
    
    /** Handler */
    private final Handler uiHandler = new Handler();
    
    /** URI of video */
    private Uri uri = null;
    /** Duration of video */
    private int frameDuration = 0;
    
    /** View of video */
    private MediaCodecVideoView mcvView = null;
    /** MediaControl */
    private MediaControl mediaControl = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = null;
        if (D) Log.d(TAG, "onCreateView()");

        // MediaCodec needs API 16. On older devices the returned view is null and mcvView stays
        // null, so every playback method does nothing.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ret = inflater.inflate(R.layout.video_player_fragment, container, false);
            setMediaCodecView((MediaCodecVideoView)ret.findViewById(R.id.video_player_fragment_image));
            
            // init() may be called before or after the view exists. Whichever of the two comes
            // second starts the view setup.
            if (uri != null && mediaControl != null) {
                initMediaCodecVideoView();
            }
        }
        
        return ret;
    }

    @Override
    public void onSeek(MediaControl mc, int seek, boolean force) {
        if (D) Log.d(TAG, "onSeek(" + seek + "," + force + ")");
        
        seekTo(seek, force);
    }

    @Override
    public void onPlay(MediaControl mc, float speed) {
        if (D) Log.d(TAG, "onPlay(" + speed + ")");
        
        play(speed);
    }

    @Override
    public void onPause(MediaControl mc) {
        if (D) Log.d(TAG, "onPause()");
        
        pause(true);
    }

    @Override
    public void onFrameForward(MediaControl mc) {
        if (D) Log.d(TAG, "onFrameForward()");
        
        seekNext();
    }

    @Override
    public void onFrameBack(MediaControl mc) {
        if (D) Log.d(TAG, "onFrameBack()");
        
        seekPrev();
    }

    @Override
    public void onRequestMax(MediaControl mc) {
        if (D) Log.d(TAG, "onRequestMax()");

        /* give video duration (max) */
        setMediaControlMax(frameDuration, this);
    }

    @Override
    public void onCompleted(MediaControl mc) {
        if (D) Log.d(TAG, "onCompleted()");
        
        pause(true);
    }
    

    @Override
    public void onRepeat(MediaControl mc, float speed) {
        if (D) Log.d(TAG, "onRepeat()");
        
        
        // Restarts playback at the speed last used by the control.
        play(speed);
    }
    
    /**
     * Initialize this fragment.
     * 
     * @param uri
     *      URI of video
     * @param mediaControl
     */
    public void init(Uri uri, MediaControl mediaControl) {
        this.uri = uri;
        
        this.mediaControl = mediaControl;
        // The control ignores duplicate registrations, so calling init() again does not double the
        // notifications.
        if(mediaControl != null) {
            mediaControl.setOnControlListener(this);
        }
        
        if (mcvView != null) {
            initMediaCodecVideoView();
        }
    }
    
    /** 
     * Return is playing or not
     * 
     * @return true is playing
     */
    public boolean isPlayed() {
        boolean ret = false;

        if (mcvView != null) {
            ret = mcvView.isStarted();
        }
        
        return ret;
    }
    
    /** 
     * Return is seeking or not
     * 
     * @return true is seeking
     */
    public boolean isSeek() {
        boolean ret = false;

        if (mcvView != null) {
            ret = mcvView.isSeek();
        }

        if(D) Log.d(TAG, "seek state [" + ret + "]");
        return ret;
    }
    
    /**
     * Play the video.
     *
     * @param speed
     *      Play speed
     */
    public void play(float speed) {
        if(D) Log.d(TAG, "play()");
        
        if (mcvView != null) {
            // The control is told about playback only when the view actually started.
            if (mcvView.start(speed)) {
                if (mediaControl != null) {
                    mediaControl.setPlay(this);
                }
            }
        }
    }
    
    /**
     * Pause the video.
     *
     * @param guiupdate
     *      Whether to update GUI.
     */
    public void pause(boolean guiupdate) {
        if(D) Log.d(TAG, "pause()");
        
        if (mcvView != null) {
            mcvView.pause();
            
            // Passing false pauses without changing the control's buttons.
            if (guiupdate) {
                if (mediaControl != null) {
                    mediaControl.setPause(this);
                }
            }
        }
    }
    
    /**
     * Seek the video.
     *
     * @param seek
     *      frame number
     * @param force
     *      whether the seek is forced
     */
    public void seekTo(int seek, boolean force) {
        if(D) Log.d(TAG, "seekTo(" + seek + ", " + force +")");
        
        if (mcvView != null) {
            mcvView.seekTo(seek, force);
        }
    }
    
    /**
     * Seek to the next frame.
     */
    public void seekNext() {
        if(D) Log.d(TAG, "seekNext()");
        
        if (mcvView != null) {
            mcvView.seekNext();
        }
    }
    /**
     * Seek to the previous frame.
     */
    public void seekPrev() {
        if(D) Log.d(TAG, "seekPrev()");
        
        if (mcvView != null) {
            mcvView.seekPrev();
        }
    }
    
    /**
     * Get current position(Offset).
     *
     * @retval int
     *      current position
     */
    public int getSeek() {
        int ret = 0;
        
        if (mcvView != null) {
            ret = mcvView.getSeek();
        }
        
        return ret;
    }

    /**
     * Setup MediaCodecVideoView.
     *
     * @param view
     *      view
     */
    public void setMediaCodecView(MediaCodecVideoView view) {
        if(D) Log.d(TAG, "setMediaCodecView");
        mcvView = view;
    }
    
    /**
     * Initialize MediaCodecVideoView
     */
    protected void initMediaCodecVideoView() {
        if (D) Log.d(TAG, "initMediaCodecVideoView()");
        
        if (mcvView != null && uri != null) {
            // Setup continues in onAvailableMediaCodecVideoView() once the view reports that it is
            // available.
            mcvView.setOnViewAvailableListener(new OnViewAvailableListenerImpl());
        }
    }
    
    /**
     * Do with MediaCodecVideoView is prepared.
     *
     * @param frameMax
     *      Maximum seek number
     */
    protected void onPreparedMediaCodecVideoView(int frameMax) {
        if(D) Log.d(TAG, "onPreparedMediaCodecVideoView(" + frameMax + ")");
        // Must be stored before notifyChangeMaxMediaControl(). The control then calls
        // onRequestMax(), which passes frameDuration to setMax() and makes this player the one
        // whose progress drives the seek bar.
        frameDuration = frameMax;

        if (mediaControl != null) {
            if (mcvView.isStarted()) {
                mediaControl.setPlay(this);
            } else {
                mediaControl.setPause(this);
            }
        }
        
        notifyChangeMaxMediaControl();
    }
    
    /**
     * Do with MediaCodecVideoView is progressed.
     *
     * @param progress
     *      Play position
     * @param duration
     *      Duration of video
     */
    protected void onProgressMediaCodecVideoView(int progress, int duration) {
        if(D) Log.v(TAG, "onProgressMediaCodecVideoView(" + progress + "/" + duration + ")");
        
        setMediaControlProgress(progress, this);
    }
    
    /**
     * Do with MediaCodecVideoView is completed.
     *
     */
    protected void onCompletedMediaCodecVideoView() {
        if(D) Log.d(TAG, "onCompletedMediaCodecVideoView()");
        
        if (mediaControl != null) {
            mediaControl.setCompleted(this);
        }
    }
    
    /**
     * Do with MediaCodecVideoView is deinitialized.
     *
     */
    protected void onDeinitMediaCodecVideoView() {
        if(D) Log.d(TAG, "onDeinitMediaCodecVideoView()");
    }
    
    /**
     * Do with MediaCodecVideoView is available.
     *
     */
    protected void onAvailableMediaCodecVideoView() {
        // The view stays hidden until the prepared callback shows it. If the path is missing or
        // the file does not exist, it stays hidden, no listeners are set, and the control keeps
        // its disabled buttons.
        mcvView.setVisibility(View.INVISIBLE);
        
        String data = queryData();
        if(data != null && exists(data)) {
            // The listeners go first: the prepare runs on a worker thread and may end before init
            // returns.
            mcvView.setOnPreparedListener(new OnPreparedListenerImpl());
            mcvView.setOnProgressListener(new OnProgressListenerImpl());
            mcvView.setOnCompletedListener(new OnCompletedListenerImpl());
            mcvView.setOnDeinitListener(new OnDeinitListenerImpl());
            mcvView.init(data);
        }
    }
    
    /**
     * Get Handler object from the UI thread.
     *
     */
    protected Handler getUiHandler() {
        return uiHandler;
    }
    
    /**
     * Set maximum seek number to MediaControl.
     *
     * @param max
     *      Maximum seek number
     * @param player
     *      MediaPlayer
     */
    protected void setMediaControlMax(int max, MediaPlayer player) {
        if(D) Log.v(TAG, "setMediaControlMax(" + max + ")");
        
        if (mediaControl != null) {
            mediaControl.setMax(max, player);
        }
    }
    
    /**
     * Get maximum seek number from MediaControl.
     *
     * @retval int
     *      Maximum seek number
     */
    protected int getMediaControlMax() {
        int ret = 0;
        
        if (mediaControl != null) {
            ret = mediaControl.getMax();
        }
        
        if(D) Log.v(TAG, "getMediaControlMax()=" + ret);
        return ret;
    }
    
    /**
     * Set play position to MediaControl.
     *
     * @param progress
     *      Play position
     * @param player
     *      MediaPlayer
     */
    protected void setMediaControlProgress(int progress, VideoPlayerFragment player) {
        if(D) Log.v(TAG, "setMediaControlProgress(" + progress + ")");
        
        if (mediaControl != null) {
            mediaControl.setProgress(progress, player);
        }
    }
    
    /**
     * Get play position from MediaControl.
     *
     * @retval int
     *      Play position
     */
    protected int getMediaControlProgress() {
        int ret = 0;
        
        if (mediaControl != null) {
            ret = mediaControl.getProgress();
        }
        
        if(D) Log.v(TAG, "getMediaControlProgress()=" + ret);
        return ret;
    }
    
    /**
     * Notify play to MediaControl.
     *
     * @param speed
     *      play speed
     */
    protected void playMediaControl(float speed) {
        if(D) Log.d(TAG, "playMediaControl(" + speed + ")");
        
        if (mediaControl != null) {
            mediaControl.play(speed);
        }
    }
    
    /**
     * Notify pause to MediaControl.
     *
     */
    protected void pauseMediaControl() {
        if(D) Log.d(TAG, "pauseMediaControl()");
        
        if (mediaControl != null) {
            mediaControl.pause();
        }
    }
    
    /**
     * Notify seek to MediaControl.
     *
     * @param seek
     *      seek number
     * @param force
     *      whether the seek is forced
     */
    protected void seekToMediaControl(int seek, boolean force) {
        if(D) Log.d(TAG, "seekToMediaControl()");
        
        if (mediaControl != null) {
            mediaControl.seekTo(seek, force);
        }
    }
    
    /**
     * Notify max changed to MediaControl.
     *
     */
    protected void notifyChangeMaxMediaControl() {
        if(D) Log.d(TAG, "notifyChangeMaxMediaControl()");
        
        if (mediaControl != null) {
            mediaControl.notifyChangeMax();
        }
    }
    
    /**
     * Query data path.
     *      
     * @retval String
     *      data path
     */
    protected String queryData() {
        String ret = null;
        if (D) Log.d(TAG, "queryData()");
        
        if (uri != null) {
            Cursor cursor = queryUri(uri);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("replayvideotable_data");
                    // Only the first row is used.
                    ret = cursor.getString(index);
                }
                
                cursor.close();
            }
        }
        
        if (D) Log.d(TAG, "queryData -> " + ret);
        return ret;
    }
    
    /**
     * Query date time.
     *
     * @retval String
     *      date time string
     */
    protected String queryDate() {
        String ret = null;
        
        if (uri != null) {
            Cursor cursor = queryUri(uri);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("replayvideotable_datetime");
                    // The stored value is in seconds, and DateFormat receives milliseconds. For
                    // example, 60 becomes 60000.
                    long rawDate = cursor.getLong(index);
                    ret = DateFormat.getDateTime(rawDate * 1000);
                }
                
                cursor.close();
            }
        }
        
        return ret;
    }
    
    /**
     * Query URI.
     *
     * @param uri
     *      URI to query
     *
     * @retval Cursor
     *      result
     */
    private Cursor queryUri(Uri uri) {
        Cursor ret = null;
        
        if(uri != null) {
            // The fragment must be attached to an activity, or getActivity() returns null.
            ret = getActivity().getContentResolver().query(uri, PROJECTION, null, null, null);
        }
        
        return ret;
    }
    
    /**
     * Check file exists
     *
     * @param path
     *      file path
     *
     * @retval boolean
     *      true means exists
     */
    private boolean exists(String path) {
        boolean ret = false;
        
        File file = new File(path);
        ret = file.exists();
        
        if (D) Log.d(TAG, "exists(" + path + ") = " + ret);
        return ret;
    }
    
    /**
     * The listener classes below only forward to the protected hooks, so subclasses can override
     * the behaviour there.
     */
    private class OnViewAvailableListenerImpl implements MediaCodecVideoView.OnViewAvailableListener {
        @Override
        public void onViewAvailable(MediaCodecVideoView mcv) {
            onAvailableMediaCodecVideoView();
        }
    }
    
    private class OnPreparedListenerImpl implements MediaCodecVideoView.OnPreparedListener {

        @Override
        public void onPrepared(final MediaCodecVideoView view, int frameMax) {
            // Visibility is changed on the UI thread because this callback may arrive on another
            // thread. The rest of the work runs on the callback's thread.
            uiHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            });
            
            onPreparedMediaCodecVideoView(frameMax);
        }
    }
    
    private class OnProgressListenerImpl implements MediaCodecVideoView.OnProgressListener {
        @Override
        public void onProgress(MediaCodecVideoView mcv, int progress, int duration) {
            onProgressMediaCodecVideoView(progress, duration);
        }
    }
    
    private class OnCompletedListenerImpl implements MediaCodecVideoView.OnCompletedListener {
        @Override
        public void onCompleted(MediaCodecVideoView mcv) {
            onCompletedMediaCodecVideoView();
        }
        
    }
    
    private class OnDeinitListenerImpl implements MediaCodecVideoView.OnDeinitListener {
        @Override
        public void onDeinit(MediaCodecVideoView mcv) {
            onDeinitMediaCodecVideoView();
        }
    }
}
