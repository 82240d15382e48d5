/*
 * Plays one H.264 (video/avc) track from a file onto a Surface, using MediaExtractor to read
 * samples and MediaCodec to decode them. Public synchronized methods move a shared State machine,
 * then post Runnable tasks (prepare, playback IO, seek, deinit) to workHandler, and those tasks
 * report back through the optional listeners. The required order is init (which also starts
 * preparation), then waiting for OnPreparedListener, then start/seekTo/pause, and deinit last.
 * Each task flushes the codec and repositions the extractor before it decodes. Tasks and callers
 * share videoCurrentPresentationTimeUs, and the playback loop checks the state on every pass, so a
 * state change made by a caller ends the loop.
 */
package com.renvetro.cam_coach_v1.platform.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.renvetro.cam_coach_v1.utils.WorkHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>
 * MediaExtractorとMediaCodecを使用したVideo再生機能提供クラス
 * </p><p>
 * 本機能を使用する場合は、クラスを初期化時に再生に使用するSurfaceを渡す。
 * 再生機能を使用する前に、動画のStreamを読み込むために{@link #init(String)}を呼ぶ。
 * 再生をはじめるとVideoIOTaskでIO処理がはじまり、Callbackが登録されていれば
 * コード各所で呼ばれる。
 * </p><p>
 * 本クラスはスレッドセーフクラスであり、プログラム上に複数のクラスを初期化し
 * 本クラスにアクセスした場合動作は非保証となる。
 * 再生はクラスで一元化をするか、syncronizedの制約を使用しスレッドセーフクラスとして
 * 対応を行うこと。
 * </p>
 *
 */
public class MediaCodecVideo {

	// const
    private static final String TAG = MediaCodecVideo.class.getSimpleName();
    private static final boolean D = false;
    private static final String VIDEO_AVC = "video/avc";

    /**
     * Error codes passed to OnErrorListener.onError: no AVC track found, decoder could not be
     * created or started, and decode failure.
     */
    public static final int ERROR_VIDEO_FORMAT = 0;
    public static final int ERROR_START_CODEC = 1;
    public static final int ERROR_DECODE = 2;

    // contains
    private final State state;
    /**
     * Filled by VideoPrepareTask from the extractor (period, last time, last frame, size) and then
     * used for every frame-to-time conversion and for clamping seeks.
     */
    private final VideoInfo videoInfo;

    /**
     * 動画デコードに使用するSurface
     */
    private final Surface videoSurface;

    private static int threadCount = 0;

    /**
     * IOスレッド用WorkHandler
     */
    private final WorkHandler workHandler;

    // extractor etc...
    private MediaExtractor videoExtractor;
    /**
     * Created in startVideoCodec and released in stopVideoCodec. The posted tasks read it into a
     * local variable and use it for the whole run.
     */
    private MediaCodec videoCodec;

    /**
     * 動画フォーマットを保持するための領域。
     */
    private MediaFormat videoFormat;

    /**
     * Preparedを通知するためのCallback
     */
    private OnPreparedListener onPreparedListener;
    /**
     * Completedを通知するためのCallback
     */
    private OnCompletedListener onCompletedListener;
    /**
     * エラー発生を通知するためのCallback
     */
    private OnErrorListener onErrorListener;
    /**
     * Seek Completedを通知するためのCallback
     */
    private OnSeekCompletedListener onSeekCompletedListener;
    /**
     * 進行状況を通知するためのCallback
     */
    private OnProgressListener onProgressListener;
    /**
     * Deinitが完了したことを通知するためのCallback
     */
    private OnDeinitListener onDeinitListener;

    /**
     * Buffer arrays from the codec, indexed by the values dequeueInputBuffer and
     * dequeueOutputBuffer return. They are refreshed when the codec reports
     * INFO_OUTPUT_BUFFERS_CHANGED and set to null when the codec stops.
     */
    private ByteBuffer[] videoInputBuffers;
    private ByteBuffer[] videoOutputBuffers;

    /**
     * ビデオにおける現在のデコード済み時間情報。
     * 再生中の場合は、再生済みの時間を保持する。
     */
    private volatile long videoCurrentPresentationTimeUs;

    /**
     * 動画再生時の再生経過時間情報。
     */
    private long videoPlayedTimeMillis;

    /**
     * Milliseconds the playback loop sleeps before releasing the next frame. Computed per frame
     * from the period, playTimeScale and the previous release time.
     */
    private long videoWaitTimeMillis;

    /**
     * Divisor applied to the frame period while playing: 2.0 halves each wait, and 0.5 doubles it.
     */
    private float playTimeScale;

    /**
     * コンストラクタ。
     * @param surface 描画に使用する{@link android.view.Surface}
     */
    public MediaCodecVideo(Surface surface) {
		this.state = new State();
        this.videoInfo = new VideoInfo();
		this.videoSurface = surface;
		this.workHandler = new WorkHandler();
		this.videoExtractor = null;
		this.videoCodec = null;
		this.videoFormat = null;
		this.onPreparedListener = null;
		this.onCompletedListener = null;
		this.onErrorListener = null;
        this.onSeekCompletedListener = null;
		this.onProgressListener = null;
		this.onDeinitListener = null;
		this.videoInputBuffers = null;
		this.videoOutputBuffers = null;
        this.videoCurrentPresentationTimeUs = 0;
        this.videoPlayedTimeMillis = 0;
        this.videoWaitTimeMillis = 0;
        this.playTimeScale = 1.0f;
	}

    /**
     * 動画のInit処理。動画のstreamを読み、各情報を取得し動画のデコードを開いておく。
     * 完了後は{@link OnPreparedListener}のCallbackが通知される。
     * @param path 動画のpathを指定
     * @return 処理が行われるが初期化できなかった場合はfalse、初期化できた場合はtrueが返る。
     */
	public synchronized boolean init(String path) {
        try {
            boolean ret = false;

            // Only an IDLE object can start initialising, so a second init before deinit completes
            // returns false and touches nothing.
            if (state.set(State.INITIALIZED)) {
                workHandler.init();
                videoExtractor = new MediaExtractor();
                // A checked IOException from setDataSource is rethrown unchecked through
                // sneakyThrow, so callers get it without a throws clause.
                videoExtractor.setDataSource(path);
                // Chains directly into preparation: the state is now INITIALIZED, which is the
                // only state from which prepareAsync can move to PREPARING.
                ret = prepareAsync();
            }

            return ret;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
	}

    /**
     * 動画のクローズ処理。非同期のため返ってきた時点ではクローズは完了していない。
     * 完了後は{@link OnDeinitListener}のCallbackが通知される。
     */
    public synchronized void deinit() {
        // DEINIT is accepted from any state, and leaving STARTED makes a running VideoIOTask exit
        // its loop on its next pass.
        state.set(State.DEINIT);
        // Releasing happens in VideoDeinitTask, which afterwards moves DEINIT to IDLE and calls
        // OnDeinitListener; init is refused until then.
        workHandler.post(new VideoDeinitTask()); 
    }

    /**
     * 動画のInit処理。動画のstreamを読み、各情報を取得し動画のデコードを開いておく。
     * 完了後は{@link OnPreparedListener}のCallbackが通知される。
     * @return 正常に初期化開始処理が行われた場合はtrue、行われなかった場合false
     */
	public synchronized boolean prepareAsync() {
        boolean ret = false;
        
        // Succeeds only right after init. The prepare task then finds the track, fills videoInfo,
        // starts the codec and renders the first frame.
        if (state.set(State.PREPARING)) {
        	if (workHandler.post(new VideoPrepareTask())) {
        		ret = true;
        	}
        }
        
        return ret;
	}

    /**
     * 動画のデコーダがIdle状態か確認する。
     * @return Idle状態の場合はtrue、そうでない場合falseが返る。
     */
	public synchronized boolean isIdle() {
		return state.isThisState(State.IDLE);
	}

    /**
     * 動画のデコーダがStarted状態か確認する。
     * @return Started状態の場合はtrue、そうでない場合falseが返る。
     */
	public synchronized boolean isStarted() {
		return state.isThisState(State.STARTED);
	}

    /**
     * 動画のデコーダの状態を返す。
     * @return デコーダの状態。
     */
	public synchronized int getState() {
		return state.get();
	}

    /**
     * 動画のデコーダがSeek状態か確認する。
     * @return Seek状態の場合はtrue、そうでない場合falseが返る。
     */
	public synchronized boolean isSeek() {
		// Plain seeks and forced seeks both count as seeking.
		boolean ret = state.isThisState(State.SEEK);
		if (!ret) {
			ret = state.isThisState(State.SEEK_FORCE);
		}
		return ret;
	}

    /**
     * 動画のデコーダを再生状態にする。
     * @return 正常に再生状態に遷移しデコードIO処理が開始された場合はtrueが返る。
     */
	public synchronized boolean start(float timeScale) {
        boolean ret = false;
		// Playback can begin only from PREPARED, PAUSED or COMPLETED. Each successful start posts
		// a new VideoIOTask that resumes from videoCurrentPresentationTimeUs.
		if (state.set(State.STARTED)) {
            this.playTimeScale = timeScale;
            if(workHandler.post(new VideoIOTask())) {
                ret = true;
            }
        } else {
            // In any other state, STARTED included, the call only stores the new speed, which the
            // running loop reads at its next frame, and reports success.
            this.playTimeScale = timeScale;
            ret = true; // disable reseting.
        }
        return ret;
	}

    /**
     * 本メソッドは非サポートのためfalseのみ返る。未実装。
     * @return false fixed
     */
	public synchronized boolean stop() {
		return false;
	}

    /**
     * 動画のデコーダを一時停止状態にする。
     * <p>Started、Seek状態以外からの呼び出しは無視される。</p>
     *
     * @return 正常に一時停止状態に遷移した場合はtrueが返る。
     */
	public synchronized boolean pause() {
        boolean ret = false;
		if (state.set(State.PAUSED)) {
            ret = true;
        }
        return ret;
	}

	/**
	 * 動画のデコーダを指定したフレームの位置へ遷移させる。
	 * この状態では時間が停止した状態となる。
	 * @param frame 動画の開始位置からのフレーム数を指定。
	 * @param force trueの場合はシーク中でも新たなシークを受け付ける。
	 * @return 正常にシーク処理が開始された場合はtrueが返る。
	 */
	public synchronized boolean seekTo(int frame, boolean force) {
		boolean ret = false;
		// Clamps the target to the range 0 to lastFrame. With lastFrame 299, a request of -3
		// becomes 0 and a request of 400 becomes 299.
		if (frame < 0) {
			frame = 0;
		} else if(frame > videoInfo.getLastFrame()) {
			frame = videoInfo.getLastFrame();
		}
		// A plain seek needs PAUSED, PREPARED or COMPLETED. A forced seek also accepts SEEK, so it
		// can replace a pending seek. Neither is accepted while STARTED, so playback must be
		// paused first.
		if (force == false) {
			if (state.set(State.SEEK)) {
				if(workHandler.post(new VideoSeekTask(frame))) {
					ret = true;
				}
			}
		} else {
			if (state.set(State.SEEK_FORCE)) {
				if(workHandler.post(new VideoSeekTask(frame))) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * 指定したフレームから再生を開始する。再生中の場合は再生速度のみ変更する。
	 * @return 再生が新たに開始された場合はtrueが返る。
	 */
	public synchronized boolean seekStart(float timeScale, int startFrame) {
        boolean ret = false;
		// While already playing, only the speed changes and the result is false. Otherwise the
		// start time is set from startFrame before the IO task is posted, so that the task seeks
		// there.
		if (state.isThisState(State.STARTED)) {
            this.playTimeScale = timeScale;
		} else {
			if (state.set(State.STARTED)) {
                // VideoIOTask reads this value as its starting point, so it must be written before
                // the task is posted.
                this.videoCurrentPresentationTimeUs = videoInfo.getTimeFromFrame(startFrame);
                this.playTimeScale = timeScale;
                if(workHandler.post(new VideoIOTask())) {
	                ret = true;
	            }
	        }else{
                this.playTimeScale = timeScale;
            }
		}
        return ret;
	}
	 /**
	 * 動画のデコーダを次の位置へ強制的に遷移させる。
	 * この状態では時間が停止した状態となる。
	 * @return 正常に次のフレームへ遷移開始した場合はtrue、シークが行われない場合はfalseが返る。
	 */
	public synchronized boolean seekNext() {
		// The step is taken from the current decoded time, and seekTo clamps it. At the last frame
		// the target stays the same, and the seek task then only reports completion if the times
		// already match.
		int currentFrame = videoInfo.getFrameFromTime(videoCurrentPresentationTimeUs);
		++currentFrame;
		return seekTo(currentFrame, true);
	}
    /**
     * 動画のデコーダを前の位置へ強制的に遷移させる。
     * この状態では時間が停止した状態となる。
	 * @return 正常に前のフレームへ遷移開始した場合はtrue、シークが行われない場合はfalseが返る。
     */
	public synchronized boolean seekPrev() {
        int currentFrame = videoInfo.getFrameFromTime(videoCurrentPresentationTimeUs);
        --currentFrame;
        return seekTo(currentFrame, true);
	}
	/**
	 * 動画のデコーダのシーク位置を取得する。
	 * @return 現在のフレーム番号。
	 */
	public synchronized int getSeek() {
        // Converts the last decoded or rendered presentation time into a frame index through
        // videoInfo.
        return this.videoInfo.getFrameFromTime(this.videoCurrentPresentationTimeUs);
	}

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
	
	/*******
	 * Listeners
	 */
	/**
	 * {@link MediaCodecVideo}の初期化が完了したイベントを受け取るリスナ
	 *
	 */
	public interface OnPreparedListener {
		/**
		 * Called from VideoPrepareTask once the first frame has been rendered. lastFrame is the
		 * highest frame index accepted by seekTo.
		 */
		void onPrepared(MediaCodecVideo mediaPlayer, int lastFrame);
	}
	/**
	 * {@link MediaCodecVideo}の動画の再生が完了したイベントを受け取るリスナ
	 *
	 */
	public interface OnCompletedListener {
		void onCompleted(MediaCodecVideo mediaPlayer);
	}
	/**
	 * {@link MediaCodecVideo}のIO処理中にエラーが発生した際に呼び出される
	 * Callbackリスナ
	 */
	public interface OnErrorListener {
		void onError(MediaCodecVideo mediaPlayer, int error);
	}
	/**
	 * {@link MediaCodecVideo}のSeekが完了した際に呼び出される
	 * Callbackリスナ
	 *
	 */
	public interface OnSeekCompletedListener {
		void onSeekCompleted(MediaCodecVideo codec);
	}
	/**
	 * {@link MediaCodecVideo}の描画状況の進行状況が
	 * 更新された際に呼び出されるCallbackリスナ
	 *
	 */
	public interface OnProgressListener {
		/**
		 * Reports the frame index derived from the presentation time just rendered, together with
		 * the last frame index.
		 */
		void onProgress(MediaCodecVideo mediaPlayer, int currentFrame, int lastFrame);
	}
	/**
	 * {@link MediaCodecVideo}のDeinitが完了した際に呼び出されるCallbackリスナ
	 *
	 */
	public interface OnDeinitListener {
		void onDeinit(MediaCodecVideo mediaPlayer);
	}
	
	/**
	 * The listener setters are not synchronized. The posted tasks read these fields when they
	 * report.
	 */
	public void setOnPreparedListener(OnPreparedListener listener) {
		this.onPreparedListener = listener;
	}
	public void setOnCompletedListener(OnCompletedListener listener) {
		this.onCompletedListener = listener;
	}
	public void setOnErrorListener(OnErrorListener listener) {
		this.onErrorListener = listener;
	}

    public void setOnSeekCompletedListener(OnSeekCompletedListener listener) {
        this.onSeekCompletedListener = listener;
    }
	public void setOnProgressListener(OnProgressListener listener) {
		this.onProgressListener = listener;
	}
	public void setOnDeinitListener(OnDeinitListener listener) {
		this.onDeinitListener = listener;
	}


	/****
	 * State
	 */
	public static class State {
		/**
		 * The state codes have gaps (there is no 5). Only the transitions listed in set are
		 * allowed.
		 */
		public static final int ERROR = -1;
		public static final int IDLE        = 0;
		public static final int INITIALIZED = 1;
		public static final int PREPARING   = 2;
		public static final int PREPARED    = 3;
		public static final int STARTED     = 4;
        public static final int PAUSED      = 6;
        public static final int SEEK        = 7;
        public static final int SEEK_FORCE  = 8;
		public static final int STOPPED     = 9;
        public static final int COMPLETED   = 10;
        public static final int END         = 11;
		public static final int DEINIT      = 12;
		
		private int state = IDLE;
		
		/**
		 * Applies a transition only when it is allowed from the current state and reports whether
		 * it happened. DEINIT, END and ERROR are always accepted. IDLE is reachable only from
		 * DEINIT. Each other state accepts a fixed list of predecessors, and any unknown code is
		 * rejected.
		 */
		public synchronized boolean set(int newState) {
			boolean ret = false;
			switch(newState) {
			case DEINIT:
				state = DEINIT;
				ret = true;
				break;
	        case IDLE:
	        	if (DEINIT == state) {
	            	state = IDLE;
	            	ret = true;
	        	}
	            break;
	        case INITIALIZED:
	            if (IDLE == state) {
	            	state = INITIALIZED;
	            	ret = true;
	            }
	            break;
	        case PREPARING:
	            if (INITIALIZED == state) {
	            	state = PREPARING;
	            	ret = true;
	            }
	            break;
	        case PREPARED:
	            if (PREPARING == state) {
	            	state = PREPARED;
	            	ret = true;
	            }
	            break;
	        case STARTED:
	            if (PREPARED == state ||
	            	PAUSED == state ||
	            	COMPLETED == state) {
	            	state = STARTED;
	            	ret = true;
	            }
	            break;
            case PAUSED:
                if (STARTED == state ||
                    SEEK_FORCE == state ||
                    SEEK == state) {
                	state = PAUSED;
                	ret = true;
                }
                break;
            case SEEK:
                if (PAUSED == state ||
                	PREPARED == state ||
                	COMPLETED == state) {
                	state = SEEK;
                	ret = true;
                }
                break;
            case SEEK_FORCE:
                if (PAUSED == state ||
                	PREPARED == state ||
                	SEEK == state ||
                	COMPLETED == state) {
                	state = SEEK_FORCE;
                	ret = true;
                }
                break;
			case COMPLETED:
	            if (STARTED == state) {
	            	state = COMPLETED;
	            	ret = true;
	            }
				break;
	        case END:
	        	state = END;
	        	ret = true;
	            break;
	        case STOPPED:
	            if (STARTED == state ||
	                PAUSED == state ||
	                SEEK == state ||
	                SEEK_FORCE == state) {
	            	state = STOPPED;
	            	ret = true;
	            }
	            break;
	        case ERROR:
	        	state = ERROR;
	        	ret = true;
	            break;
	        default:
	        	break;
			}
			return ret;
		}

		public synchronized int get() {
			return state;
		}

		public synchronized boolean isThisState (int state) {
			return this.state == state;
		}
	}
	/****
	 * Video IO Task
	 */
	private class VideoIOTask implements Runnable {
		/**
		 * MediaCodec dequeue timeouts are given in microseconds, so 10000 is 10 ms per wait.
		 */
		private static final int I_TIMEOUT = 10000;
		private static final int O_TIMEOUT = 10000; // 10ms max
		private boolean isContinue = true;
        private boolean isDisplay = false;

		public void stop() {
			this.isContinue = false;
		}

		@Override
		public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaCodec codec;
            
            // A start after completion begins again from the start of the video instead of ending
            // at once.
            if (videoCurrentPresentationTimeUs >= videoInfo.getLastTimeUs()) {
                // if already completed,
                // set head.
                videoCurrentPresentationTimeUs = 0;
            }
            
			codec = videoCodec;
			// Drops buffers left over from the previous task. The extractor then rewinds to the
			// sync sample at or before the resume time, because decoding has to begin on a sync
			// frame.
			codec.flush();
            videoExtractor.seekTo(videoCurrentPresentationTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // The loop runs only while the state stays STARTED, so pause, deinit or an error ends
            // it at the next pass.
            while (State.STARTED == state.get()) {  // pause check

                // get buffer and fill it
                int index = codec.dequeueInputBuffer(I_TIMEOUT);
                if( index >= 0 ){
                    final ByteBuffer buf = videoInputBuffers[index];
                    // A size of zero or less means no sample was read, so the extractor wraps to
                    // the start instead of signalling end of stream.
                    int size = videoExtractor.readSampleData( buf, 0 );
                    if ( 0 < size ) {
                        final long timeUs = videoExtractor.getSampleTime();
                        codec.queueInputBuffer( index, 0, size, timeUs, 0 );
                        videoExtractor.advance();
                    } else { //  if file to end and not complete,
                        videoExtractor.seekTo( 0 , MediaExtractor.SEEK_TO_CLOSEST_SYNC );
                    }
                }

                // seek for decode completion.
                index = codec.dequeueOutputBuffer(info, O_TIMEOUT);
                if( index >= 0 ) {
                	// Frames decoded between the sync sample and the resume time are dropped
                	// without rendering. The first frame at or past the resume time turns
                	// rendering on for the rest of this task.
                	if (!isDisplay) {
                		if (info.presentationTimeUs >= videoCurrentPresentationTimeUs) {
                			isDisplay = true;
                		}
                        codec.releaseOutputBuffer(index, isDisplay);
                	} else {
                        // videoPlayedTimeMillis is 0 right after prepare, so no wait is applied
                        // until a frame has been released in this loop.
                        if (videoPlayedTimeMillis > 0) {
                            // The wait is one period scaled by speed, minus the time already spent
                            // since the last release. For example, a 33 ms period at scale 0.5
                            // gives 66 ms; if the last release was 10 ms ago, the loop sleeps 56
                            // ms.
                            videoWaitTimeMillis = (int)((float)videoInfo.getPeriodMillis() / playTimeScale)
                                    + videoPlayedTimeMillis - System.currentTimeMillis();
                            // A negative wait, for example one based on a release time from before
                            // a pause, makes Thread.sleep throw IllegalArgumentException. The
                            // empty catch absorbs it and the frame is released at once.
                            try {
                                Thread.sleep(videoWaitTimeMillis);
                            } catch (Exception e) {}
                        }
                        codec.releaseOutputBuffer(index, isDisplay);
                        // The shared time advances only for frames released in pacing mode, and
                        // getSeek and the completion check read that time.
                        videoCurrentPresentationTimeUs = info.presentationTimeUs;
                        videoPlayedTimeMillis = System.currentTimeMillis();
                    }

                    if (isDisplay) {
                        // notify progress of the displayed frame.
                        onProgress(videoCurrentPresentationTimeUs);
                    }
                } else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == index) {
                    // Older MediaCodec versions can replace the output buffer array mid-stream, so
                    // the cached array is refreshed.
                    videoOutputBuffers = codec.getOutputBuffers();
                }
                // Reaching the last sample time moves STARTED to COMPLETED, which calls
                // OnCompletedListener, and leaves the loop.
                if (videoCurrentPresentationTimeUs >= videoInfo.getLastTimeUs()) {
                	onCompleted();
                    break;
                }
            }
            // Clears pending input and output so that the next seek or playback task starts from
            // an empty codec.
            codec.flush();
		}
	}
	/****
	 * Task
	 */
	private class VideoSeekTask implements Runnable {
        private static final int I_TIMEOUT = 10000;
        private static final int O_TIMEOUT = 10000; // 10ms max
		private boolean isContinue = true;
		private boolean isDisplay;
		private long seekTimeUs;
		
		/**
		 * The frame is converted to a time on the caller's thread, so the target is fixed when
		 * seekTo returns.
		 */
		public VideoSeekTask(int seekFrame) {
			this.seekTimeUs = videoInfo.getTimeFromFrame(seekFrame);
		}
		
		@Override
		public void run() {
			// check seek
			if (seekTimeUs != videoCurrentPresentationTimeUs) {
				// images are different, execute seek.
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	            MediaCodec codec;
	            
				codec = videoCodec;
				// Drops buffers left over from the previous task before the extractor is
				// repositioned.
				codec.flush();
	            if (seekTimeUs == 0) {
	            	videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	            } else {
		            // Places the extractor on a sync sample before the target so the decoder can
		            // run forward to it.
		            videoExtractor.seekTo(seekTimeUs-10, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);  // for decoder sync start
	            }
	
	            // This loop has no time limit; it exits only when a frame at or past the target
	            // comes out of the decoder.
	            while (isContinue) {
	
	            	// decode to target time.
	                // get buffer and fill it
	                int idx = codec.dequeueInputBuffer(I_TIMEOUT );
	                if( idx >= 0 ){
	                    final ByteBuffer buf = videoInputBuffers[idx];
	                    int size = videoExtractor.readSampleData( buf, 0 );
	                    if ( 0 < size ) {
	                        final long timeUs = videoExtractor.getSampleTime();
	                        codec.queueInputBuffer( idx, 0, size, timeUs, 0 );
	                        videoExtractor.advance();
	                    } else { //  if file to end and not complete,
	                        videoExtractor.seekTo( 0 , MediaExtractor.SEEK_TO_CLOSEST_SYNC );
	                    }
	                }
					
					// seek for decode completion.
	                idx = codec.dequeueOutputBuffer( info, O_TIMEOUT );
	                // Negative indices are timeouts or format and buffer notices, so no frame is
	                // checked on those passes.
	                if( idx < 0 ){
						if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							videoOutputBuffers = codec.getOutputBuffers();
						}
	                    continue;
	                } else if(info.presentationTimeUs >= seekTimeUs){
	                	// The first frame at or past the target becomes the new position and is
	                	// the only frame this task renders. The frames before it are released with
	                	// render set to false.
	                	videoCurrentPresentationTimeUs = info.presentationTimeUs;
	                    if(idx >= 0) {
	                        // render the target frame and notify progress.
	                    	codec.releaseOutputBuffer(idx, true);
	                    	onProgress(videoCurrentPresentationTimeUs);
	                    	break;
	                    }
	                } else {
	                	if (idx >= 0) {
	                		codec.releaseOutputBuffer(idx, false);
	                	}
	                }
				}
	            // Moves SEEK or SEEK_FORCE to PAUSED, and calls the seek listener even if that
	            // transition is refused.
	            onSeekCompleted();
	            if (videoCurrentPresentationTimeUs >= videoInfo.getLastTimeUs()) {
	            	onCompleted();
	            }
	            codec.flush();
			} else {
                // When the target time equals the current one, no decoding is done and the seek is
                // simply reported as finished.
                onSeekCompleted();
			}
		}
	}

    /**
     * Video Prepare Task
     */
    private class VideoPrepareTask implements Runnable {
        private static final int TIMEOUT = 10000;
        private boolean isContinue = true;

        public void stop() {
            this.isContinue = false;
        }

        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaCodec codec;

            // Only an AVC track is accepted. Without one, the state becomes ERROR and
            // ERROR_VIDEO_FORMAT is reported.
            final int videoTrack = getVideoTrackFromExtractor( videoExtractor, VIDEO_AVC );
            if(videoTrack < 0) {
                onErrorOccurred(ERROR_VIDEO_FORMAT);
                return;
            } else {
                // videoFormat has to be set before setVideoInfoFromExtractor, because that method
                // reads the width and height from it.
                videoFormat = videoExtractor.getTrackFormat(videoTrack);
                videoExtractor.selectTrack( videoTrack );
                // Gathering the info walks the extractor through the file and leaves it at the
                // end, which is why it is rewound before decoding starts.
                setVideoInfoFromExtractor(videoInfo, videoExtractor);
                if(startVideoCodec()) {
                    videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);  // for decoder sync start
                    codec = videoCodec;

                    // Feeds samples until the decoder produces one frame and renders it to the
                    // Surface, so the first image shows before playback. If reading fails first,
                    // the loop ends without rendering.
                    while( isContinue ){
                        // get buffer and fill it
                        int idx = codec.dequeueInputBuffer(TIMEOUT );
                        if( idx >= 0 ){
                            final ByteBuffer buf = videoInputBuffers[idx];
                            int size = videoExtractor.readSampleData( buf, 0 );
                            if ( 0 < size ) {
                                final long timeUs = videoExtractor.getSampleTime();

                                codec.queueInputBuffer( idx, 0, size, timeUs, 0 );
                            } else {
                                break;
                            }
                        }

                        // seek for decode completion.
                        idx = codec.dequeueOutputBuffer( info, TIMEOUT );
                        if (idx >= 0) {
                            codec.releaseOutputBuffer(idx, true);
                            break;
                        } else if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            videoOutputBuffers = codec.getOutputBuffers();
                        }
                    }

                    // The position and pacing timestamp start at zero, which makes the first start
                    // play from the beginning without an initial wait.
                    videoCurrentPresentationTimeUs = 0;
                    videoPlayedTimeMillis = 0;

                    codec.flush();

                	// onPrepared moves PREPARING to PREPARED and only then calls
                	// OnPreparedListener with the last frame index.
                	onPrepared();
					return;
                }
                // Codec start failure is reported with callOnError directly, so the state does not
                // become ERROR and stays PREPARING.
                callOnError(ERROR_START_CODEC);
            }
        }
    }

	/****
	 * Deinit
	 */
	private class VideoDeinitTask implements Runnable {
		@Override
		public void run() {
			// The extractor is released before the codec, and workHandler.deinit runs before the
			// DEINIT to IDLE transition, so the deinit listener is called last.
			videoExtractor.release();
			videoExtractor = null;
			stopVideoCodec();
			videoFormat = null;
			workHandler.deinit();
			onDeinit();
		}
	}
	
	/*********************
	 * After this,
	 * Private method
	 */
	
	private void onProgress(final long progressUs) {
		callOnProgress(progressUs);
	}

	// when is error, call following status.
	private void onErrorOccurred(int error) {
		// The state becomes ERROR before the listener runs, so the listener sees the error state.
		state.set(State.ERROR);
		callOnError(error);
	}

	private void onPrepared() {
		// Each notifier calls its listener only if the transition is accepted. A prepare finishing
		// after deinit, for example, reports nothing.
		if (state.set(State.PREPARED)) {
			callOnPrepared();
		}
	}
	private void onCompleted() {
		if (state.set(State.COMPLETED)) {
			callOnCompleted();
		}
	}

    private void onSeekCompleted() {
        // The seek listener is called whether or not the transition to PAUSED succeeded.
        if (state.set(State.PAUSED)) {
            // the listener is notified even if the state did not change.
        }
        callOnSeekCompleted();
    }

	private void onDeinit() {
		// DEINIT goes back to IDLE here, and only that transition calls the listener, which then
		// allows init again.
		if (state.set(State.IDLE)) {
			callOnDeinit();
		}
	}
		
	/**
	 * Returns the index of the first track whose MIME type is video/avc, or -1 when no track
	 * matches. Tracks with a null format are skipped.
	 */
	private int getVideoTrackFromExtractor( MediaExtractor ext, String assumedMime ) {
		int ret = -1;
		final int n = ext.getTrackCount();
		for( int i = 0; i < n; i++ ){
			MediaFormat format = ext.getTrackFormat( i );
			if( format != null ) {
				final String mime = format.getString( MediaFormat.KEY_MIME );
				if( VIDEO_AVC.equals( mime ) ){
					ret = i;
					break;
				}
			}
		}
		return ret;
	}
    private void setVideoInfoFromExtractor(VideoInfo info, MediaExtractor ext) {
        setVideoPeriodFromExtractor(info, ext);
        setVideoTimeFromExtractor(info, ext);
        setVideoSizeFromExtractor(info, ext);
    }

    /**
     * Finds the sync samples just after and just before 1000 µs and counts the samples from the
     * earlier one up to the later one. With syncs at 0 and 1,000,000 µs and 30 samples between
     * them, it passes (0, 1000000, 30).
     */
    private void setVideoPeriodFromExtractor(VideoInfo info, MediaExtractor ext) {
        // count the frames between the sync frame before (A) and after (B) 1ms.

        int at = 1000;
        int n = 0;
        long aTime = 0;
        long bTime = 0;

        ext.seekTo(at, MediaExtractor.SEEK_TO_NEXT_SYNC);
        bTime = ext.getSampleTime();

        at = 1000;
        ext.seekTo(at, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        aTime = ext.getSampleTime();

        // Each advance moves to the next sample of the selected track until its time reaches the
        // later sync time.
        while(ext.getSampleTime() < bTime) {
           ext.advance();
            ++n;
        }

        info.setPeriod(aTime, bTime, n);
    }

    /**
     * Walks every sample from the start. Each sample with a positive time records that time as the
     * last time and its zero-based index as the last frame. For samples at 0, 33333 and 66666 µs,
     * the result is last time 66666 and last frame 2.
     */
    private void setVideoTimeFromExtractor(VideoInfo info, MediaExtractor ext) {
        int n = 0;
        long sampleTime = 0;
        ext.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        do {  // get valid time and frame count
            n = n + 1;
            sampleTime = ext.getSampleTime();
            if(sampleTime > 0) {
                info.setLastTimeUs(sampleTime);
                info.setLastFrame((n-1));
            }
        } while(ext.advance());
    }

    /**
     * Width and height come from the stored track format rather than from the extractor argument.
     */
    private void setVideoSizeFromExtractor(VideoInfo info, MediaExtractor ext) {
        final int w = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int h = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

        info.setSize(w, h);
    }
	
	/**
	 * stop video codec
	 */
	private void stopVideoCodec() {
		// The null check makes a second stop, for example from a failed start followed by deinit,
		// do nothing.
		if( videoCodec != null ) {
			videoCodec.stop();
			videoCodec.release();
			videoCodec = null;
			videoInputBuffers = null;
			videoOutputBuffers = null;
		}
	}
	
	/**
	 * start video codec
	 * @return デコーダが開始できた場合はtrue
	 */
	private boolean startVideoCodec() {
		try {
			boolean ret = false;
	        // A checked IOException from createDecoderByType is rethrown unchecked.
	        videoCodec = MediaCodec.createDecoderByType( videoFormat.getString( MediaFormat.KEY_MIME ) );
	        if( videoCodec != null ){
	            // Passing the Surface makes releaseOutputBuffer(index, true) draw the frame there,
	            // so the tasks never copy pixel data.
	            videoCodec.configure( videoFormat, videoSurface, null, 0 );
	            videoCodec.start();

	            videoInputBuffers = videoCodec.getInputBuffers();
	            videoOutputBuffers = videoCodec.getOutputBuffers();
	            // The tasks index both arrays, so a start without them is undone and reported as
	            // failure.
	            if( videoInputBuffers != null && videoOutputBuffers != null ) {
	                ret = true;
	            } else {
					stopVideoCodec();
	            }
	        }
			return ret;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	private void callOnPrepared() {
		if (onPreparedListener != null) {
			onPreparedListener.onPrepared(this, videoInfo.getLastFrame());
		}
	}
	private void callOnCompleted() {
		if (onCompletedListener != null) {
			onCompletedListener.onCompleted(this);
		}
	}
	private void callOnError(int error) {
		if (onErrorListener != null) {
			onErrorListener.onError(this, error);
		}
	}

    private void callOnSeekCompleted() {
        if (onSeekCompletedListener != null) {
            onSeekCompletedListener.onSeekCompleted(this);
        }
    }
	private void callOnProgress(final long currentTimeUs) {
		if (onProgressListener != null) {
			// Converts the time to a frame index before calling the listener.
			onProgressListener.onProgress(this, videoInfo.getFrameFromTime(currentTimeUs), videoInfo.getLastFrame());
		}
	}
	private void callOnDeinit() {
		if (onDeinitListener != null) {
			onDeinitListener.onDeinit(this);
		}
	}

	// rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The type parameter is inferred as RuntimeException at each call site, so a checked
		// exception escapes without a throws clause. Writing "throw sneakyThrow(e)" lets the
		// callers end without a return value.
		throw (T) thrown;
	}
}
