/*
 * CameraCore sits between callers and one camera. It owns a CameraConnect, builds the status,
 * control, media, monitor, transfer and tagging components once that connection reports success,
 * and forwards their callbacks to a single OnCameraCoreListener. Callers run init and then
 * connect. Until the connection is up, command methods find null components and return false,
 * except the stop-style calls, which return true. Every public and callback method is synchronized
 * on the instance, so commands, component callbacks and the status snapshot never interleave.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.media.MediaScanner;
import com.renvetro.cam_coach_v1.platform.storage.TempFile;

import java.util.ArrayList;

public class CameraCore {
	private static final String TAG = "C3Z CameraCore";
    private static final boolean D = false;
    
    private final TempFile tempFile;
    private final MediaScanner mediaScanner;
    /**
     * Latest status pushed by CameraStatus; each update replaces it whole, and callers only ever
     * get new bundles built from it.
     */
    private final DataBundle currentCameraStatus;
    
    /**
     * One adapter per component, created once here and reused across reconnects so that each newly
     * built component reports back into this instance.
     */
    private final OnTaggingListenerImpl onTaggingListenerImpl;
    private final OnMediaListenerImpl onMediaListenerImpl;
    private final OnTransferListenerImpl onTransferListenerImpl;
    private final OnMonitorListenerImpl onMonitorListenerImpl;
	private final OnControlCompletedListenerImpl onControlCompletedListenerImpl;
    private final OnCameraStatusListenerImpl onCameraStatusListenerImpl;
    private final OnConnectStateListenerImpl onConnectStateListenerImpl;
    
    private final CameraConnect cameraConnect;
    
    private String cameraName;
    /**
     * These six stay null after construction, init and deinit until onCameraConnected runs, and
     * are nulled again on disconnect; each command checks its field before use.
     */
    private CameraStatus cameraStatus;
    private CameraControl cameraControl;
    private CameraMedia cameraMedia;
    private CameraMonitor cameraMonitor;
    private CameraTransfer cameraTransfer;
    private CameraTagging cameraTagging;
    
    /**
     * Set only by a successful init and cleared only by onCameraDeinitCompleted; while null, every
     * forwarding method below does nothing.
     */
    private OnCameraCoreListener listener;
    
    public CameraCore(TempFile file, MediaScanner mediaScanner) {
    	this.tempFile = file; 
    	this.mediaScanner = mediaScanner;
    	currentCameraStatus = new DataBundle();
    
     	onTaggingListenerImpl = new OnTaggingListenerImpl();
    	onMediaListenerImpl = new OnMediaListenerImpl();
    	onTransferListenerImpl = new OnTransferListenerImpl();
    	onMonitorListenerImpl = new OnMonitorListenerImpl();
    	onControlCompletedListenerImpl = new OnControlCompletedListenerImpl();
        onCameraStatusListenerImpl = new OnCameraStatusListenerImpl();
        onConnectStateListenerImpl = new OnConnectStateListenerImpl();
    	
    	cameraConnect = new CameraConnect();
    	
    	cameraStatus = null;
    	cameraControl = null;
    	cameraMedia = null;
    	cameraMonitor = null;
    	cameraTransfer = null;
    	cameraTagging = null;
    	
    	listener = null;
    	
    	currentCameraStatus.clear();
    }
    
    /**
     * The name and listener are stored, and the components reset, only when cameraConnect.init
     * accepts the host, port and credentials; on failure the previous name and listener stay in
     * place. Connecting is a separate call to connect.
     */
    public synchronized boolean init(String cameraName, String host, int port, String user, String pass, OnCameraCoreListener listener) {
    	boolean ret = false;
    	if (true == cameraConnect.init(host, port, user, pass, onConnectStateListenerImpl)) {
    		// The String constructor throws NullPointerException on a null name, so a name is
    		// required here.
    		this.cameraName = new String(cameraName); 
    		
        	cameraStatus = null;
        	cameraControl = null;
        	cameraMedia = null;
        	cameraMonitor = null;
        	cameraTransfer = null;
        	cameraTagging = null;

        	this.listener = listener;
        	
        	ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * Only status push is stopped explicitly before the connection is torn down; the other
     * components are dropped without abort. The listener is kept so that onDeinitCompleted can
     * still reach it.
     */
    public synchronized void deinit() {
    	if (null != cameraStatus) {
    		cameraStatus.stop();
    	}
    	
    	cameraConnect.deinit();
    	
    	cameraStatus = null;
    	cameraControl = null;
    	cameraMedia = null;
    	cameraMonitor = null;
    	cameraTransfer = null;
    	cameraTagging = null;
    }
    
    public synchronized boolean connect() {
    	boolean ret = cameraConnect.connect();
    	
    	return ret;
    }
    
    public synchronized void disconnect() {
    	cameraConnect.disconnect();
    }
    
    /**
     * The result is a new bundle built from the stored snapshot, so callers never hold the field
     * that onCameraStatusUpdate clears and refills.
     */
    public synchronized DataBundle getCurrentCameraStatus() {
        DataBundle ret = new DataBundle(currentCameraStatus);
        
        return ret;
    }
    
    public synchronized boolean isConnected() {
    	boolean ret = cameraConnect.isConnected();
    	
    	return ret;
    }
    
    public synchronized boolean isConnecting() {
    	boolean ret = cameraConnect.isConnecting();
    	
    	return ret;
    }
    
    /**
     * Requires an earlier successful init, because while cameraName is null the String constructor
     * throws NullPointerException.
     */
    public synchronized String getCameraName() {
    	String ret = new String(cameraName);
    	
    	return ret;
    }
    
    public synchronized boolean startCameraStatusPush() {
        boolean ret = false;
        if (null != cameraStatus) {
            ret = cameraStatus.start(cameraConnect.getConnectInfo());
        }
        
        return ret;
    }
    
    /**
     * Returns true whenever a status component exists, whatever stop does, and false before the
     * connection is up.
     */
    public synchronized boolean stopCameraStatusPush() {
        boolean ret = false;
        if (null != cameraStatus) {
            ret = true;
            cameraStatus.stop();
        }
        
        return ret;
    }
	
	/**
	 * Like the mode changes below, this returns false until connected and otherwise only the
	 * boolean from cameraControl; the completion result reaches the listener separately through
	 * onControl.
	 */
	public synchronized boolean startRecording() {
		boolean ret = false;
		if (null != cameraControl) {
			ret = cameraControl.recStart(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	public synchronized boolean stopRecording() {
		boolean ret = false;
		if (null != cameraControl) {
			ret = cameraControl.recStop(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	public synchronized boolean changeModeMonitor() {
		boolean ret = false;
		if (null != cameraControl) {
			ret = cameraControl.modeMonitor(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	public synchronized boolean changeModeMonitorMP4() {
		boolean ret = false;
		if (null != cameraControl) {
			ret = cameraControl.modeMonitorMP4Rec(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	public synchronized boolean changeModeVideoIndex() {
		boolean ret = false;
		if (null != cameraControl) {
			ret = cameraControl.modeVideoIndex(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	public synchronized boolean changeModeVideoIndexMP4() {
		boolean ret = false;
		if (null != cameraControl) {
			ret = cameraControl.modeVideoIndexMP4(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	/**
	 * The boolean is only the request's return value; the count and last date reach the listener
	 * later through onMediaTotal.
	 */
	public synchronized boolean getMediaTotal() {
		boolean ret = false;
		if (null != cameraMedia) {
			ret = cameraMedia.total(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	/**
	 * mediaIndex and count are passed unchanged, and the entries come back later as a DataBundle
	 * array through onMediaInfo.
	 */
	public synchronized boolean getMediaInfo(int mediaIndex, int count) {
		boolean ret = false;
		if (null != cameraMedia) {
			ret = cameraMedia.info(cameraConnect.getConnectInfo(), mediaIndex, count);
		}
		
		return ret;
	}
	
	/**
	 * Returns true in every case, even before any connection exists.
	 */
	public synchronized boolean abortMedia() {
		boolean ret = true;
		if (null != cameraMedia) {
			cameraMedia.abort();
		}
		
		return ret;
	}
	
	public synchronized boolean startMonitor() {
		boolean ret = false;
		if (null != cameraMonitor) {
			ret = cameraMonitor.start(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	/**
	 * Returns true in every case; the stop outcome arrives only as onMonitorStopped.
	 */
	public synchronized boolean stopMonitor() {
		boolean ret = true;
		if (null != cameraMonitor) {
			cameraMonitor.stop();
		}
		
		return ret;
	}
	
	/**
	 * The arguments go unchanged to CameraTransfer, which was built with the temp file and media
	 * scanner given to the constructor; progress comes back through onTransferPrepare and
	 * onTransferProgress.
	 */
	public synchronized boolean startTransfer(int index, int startTime, int duration, String type, boolean isReduce) {
		boolean ret = false;
		if (null != cameraTransfer) {
			ret =  cameraTransfer.start(cameraConnect.getConnectInfo(), index, startTime, duration, type, isReduce);
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when a transfer component exists, regardless of how stop ends.
	 */
	public synchronized boolean stopTransfer() {
		boolean ret = false;
		if (null != cameraTransfer) {
			cameraTransfer.stop();
			ret = true;
		}
		
		return ret;
	}
	
	public synchronized boolean startTagging() {
		boolean ret = false;
		if (null != cameraTagging) {
			ret =  cameraTagging.start(cameraConnect.getConnectInfo());
		}
		
		return ret;
	}
	
	public synchronized boolean stopTagging() {
		boolean ret = true;
		if (null != cameraTagging) {
			cameraTagging.stop();
		}
		
		return ret;
	}
	
	/**
	 * This and setTaggingCheck always return true; a marker is placed only when the tagging
	 * component exists.
	 */
	public synchronized boolean setTaggingGood() {
		boolean ret = true;
		if (null != cameraTagging) {
			cameraTagging.putGeneralMarkerGood();
		}

		return ret;
	}

	public synchronized boolean setTaggingCheck() {
		boolean ret = true;
		if (null != cameraTagging) {
			cameraTagging.putGeneralMarkerCheck();
		}

		return ret;
	}
	
	/**
	 * Control, media, monitor and tagging all share the control connection, while status, MJPEG,
	 * downloader and tagging state each get their own. The listener is told only after all six
	 * exist, so commands issued from onConnected find them ready.
	 */
	protected synchronized void onCameraConnected() {
		cameraStatus = new CameraStatus(cameraConnect.getStatusConnection(), onCameraStatusListenerImpl);
		cameraControl = new CameraControl(cameraConnect.getControlConnection(), onControlCompletedListenerImpl);
		cameraMedia = new CameraMedia(cameraConnect.getControlConnection(), onMediaListenerImpl);
		cameraMonitor = new CameraMonitor(cameraConnect.getControlConnection(), cameraConnect.getMJpegConnection(), onMonitorListenerImpl);
		cameraTransfer = new CameraTransfer(cameraConnect.getDownloaderConnection(), tempFile, this.mediaScanner, onTransferListenerImpl);
		cameraTagging = new CameraTagging(cameraConnect.getControlConnection(), cameraConnect.getTaggingStateConnection(), onTaggingListenerImpl);
		
		if (null != listener) {
    		listener.onConnected();
		}
	}
	
	/**
	 * Each existing component is stopped or aborted before being nulled, so its pending work ends;
	 * the listener hears of the disconnect only afterwards, and commands return false until the
	 * next connect.
	 */
	protected synchronized void onCameraDisconnected() {
		if (null != cameraStatus) {
			cameraStatus.stop();
			cameraStatus = null;
		}
		
		if (null != cameraControl) {
			cameraControl.abort();
			cameraControl = null;
		}
		
		if (null != cameraMedia) {
			cameraMedia.abort();
			cameraMedia = null;
		}
		
		if (null != cameraMonitor) {
			cameraMonitor.abort();
			cameraMonitor = null;
		}
		
		if (null != cameraTransfer) {
			cameraTransfer.abort();
			cameraTransfer = null;
		}
		
		if (null != cameraTagging) {
			cameraTagging.stop();
			cameraTagging = null;
		}
		
		if (null != listener) {
    		listener.onDisconnected();
		}
	}
	
	protected synchronized void onCameraAuthFailed() {
		if (null != listener) {
			listener.onAuthError();
		}
	}
		
	protected synchronized void onCameraConnectFailed(int error) {
		// Map connect error codes to listener callbacks
		if (null != listener) {
			// For example, -3 becomes onVersionError, -2 takes the same callback as
			// onCameraAuthFailed, and -1, 0 or any other unlisted value becomes onConnectFailed.
			switch(error) {
			case -3:
				listener.onVersionError();
				break;
			case -4:
				listener.onSessionError();
				break;
			case -5:
				listener.onDirectError();
				break;
			case -2:
				listener.onAuthError();
				break;
			default:
				listener.onConnectFailed();
				break;
			}
		}
	}
	
	/**
	 * Dropping the listener after this last callback means that anything arriving after deinit
	 * completes is ignored.
	 */
	protected synchronized void onCameraDeinitCompleted() {
		if (null != listener) {
			listener.onDeinitCompleted();
			listener = null;
		}
	}
	
	protected synchronized void onControl(boolean isSuccess) {
		if (null != listener) {
			listener.onCameraControl(isSuccess);
		}
	}
	
	protected synchronized void onMediaTotalUpdate(int count, String lastDateTime) {
		if (null != listener) {
			listener.onMediaTotal(count, lastDateTime);
		}
	}
	
	protected synchronized void onMediaInfoUpdate(DataBundle[] infos) {
		if (null != listener) {
			listener.onMediaInfo(infos);
		}
	}
	
    /**
     * Clearing before putAll makes the snapshot hold exactly the new push, so keys absent from it
     * do not linger. The listener gets its own bundle built from data rather than the stored one.
     */
    protected synchronized void onCameraStatusUpdate(DataBundle data) {
    	currentCameraStatus.clear();
        currentCameraStatus.putAll(data);
        
        if (null != listener) {
            listener.onCameraStatusUpdate(new DataBundle(data));
        }
    }
    
    private synchronized void onTransferCompleted(String uri) {
    	if (null != listener) {
    		listener.onTransferCompleted(uri);
    	}
    }
    
    private synchronized void onTransferStopped() {
    	if (null != listener) {
    		listener.onTransferStopped();
    	}
    }
    
    private synchronized void onTransferPrepare(int progress, int max) {
    	if (null != listener) {
    		listener.onTransferPrepare(progress, max);
    	}
    }
    
    private synchronized void onTransferProgress(int progress, int max) {
    	if (null != listener) {
    		listener.onTransferProgress(progress, max);
    	}
    }
    
    private synchronized void onMonitorUpdate(byte[] data, int length) {
    	if (null != listener) {
    		listener.onMonitorUpdate(data, length);
    	}
    }
    
    private synchronized void onMonitorStopped() {
    	if (null != listener) {
    		listener.onMonitorStopped();
    	}
    }
    
    /**
     * The lists are converted only when a listener exists. For example, cmd with two entries and
     * disablePutmk holding 3 become a String[2] and an int array {3}. A null Integer element
     * throws NullPointerException on unboxing.
     */
    private synchronized void onTaggingGeneralMarkerStateChanged(final ArrayList<String> cmd, final ArrayList<Integer> disablePutmk) {
    	if (null != listener) {
    		String[] cmdArray;
    		{
    			final int cmdSize = cmd.size();
    			cmdArray = new String[cmdSize];
    			for (int i = 0; i < cmdSize; i++) {
    				cmdArray[i] = cmd.get(i);
    			}
    		}
    		
    		int[] putmkArray;
    		{
    			final int putmkSize = disablePutmk.size();
    			putmkArray = new int[putmkSize];
    			for (int i = 0; i < putmkSize; i++) {
    				putmkArray[i] = disablePutmk.get(i);
    			}
    		}
    		
    		listener.onTaggingEnableCommandChanged(cmdArray, putmkArray);
    	}
    }
	
	/**
	 * Callbacks CameraCore delivers; the four error callbacks are chosen from codes in
	 * onCameraConnectFailed.
	 */
	public interface OnCameraCoreListener {
        public void onConnected();
        public void onAuthError();
		public void onVersionError();
		public void onSessionError();
		public void onDirectError();
        public void onConnectFailed();
        public void onDisconnected();
        public void onDeinitCompleted();
        public void onCameraControl(boolean isSuccess);
        public void onMediaTotal(int count, String lastDateTime);
        public void onMediaInfo(DataBundle[] infos);
        public void onCameraStatusUpdate(DataBundle data);
        public void onTransferCompleted(String uri);
        public void onTransferPrepare(int progress, int max);
        public void onTransferProgress(int progress, int max);
        public void onTransferStopped();
        public void onMonitorUpdate(byte[] data, int length);
        public void onMonitorStopped();
        public void onTaggingEnableCommandChanged(String[] cmd, int[] putmk);
	}
	
    /**
     * Routes connection events into the synchronized outer methods, which create or tear down the
     * components.
     */
    private class OnConnectStateListenerImpl implements CameraConnect.OnConnectStateListener {
		@Override
		public void onConnected() {
			onCameraConnected();
		}
		
		@Override
		public void onConnectFailed(int error) {
			onCameraConnectFailed(error);
		}
		
		@Override
		public void onDisconnected() {
			onCameraDisconnected();
		}

		@Override
		public void onDeinitCompleted() {
			onCameraDeinitCompleted();
		}
    }
	
	private class OnControlCompletedListenerImpl implements CameraControl.OnControlCompletedListener {
		@Override
		public void onControlCompleted(boolean isSuccess) {
			onControl(isSuccess);
		}
	}
	
	private class OnMediaListenerImpl implements CameraMedia.OnMediaListener {
		@Override
		public void onMediaTotal(int count, String lastDateTime) {
			onMediaTotalUpdate(count, lastDateTime);
		}
		
		@Override
		public void onMediaInfo(DataBundle[] infos) {
			onMediaInfoUpdate(infos);
		}
	}
	
    private class OnCameraStatusListenerImpl implements CameraStatus.OnCameraStatusListener {
        @Override
        public void onCameraStatusChanged(DataBundle data) {
            onCameraStatusUpdate(data);
        }
    }
	
	/**
	 * Transcode progress is reported as onTransferPrepare, download progress as
	 * onTransferProgress, and a finished download as onTransferCompleted with its uri.
	 */
	private class OnTransferListenerImpl implements CameraTransfer.OnTransferListener {
		@Override
		public void onTranscodeCompleted() {
			
		}
		
		@Override
		public void onDownloadProgress(int progress, int max) {
			onTransferProgress(progress, max);
		}
		
		@Override
		public void onDownloadCompleted(String uri) {
			onTransferCompleted(uri);
		}
		
		@Override
		public void onTranscodeProgress(int progress, int max) {
			onTransferPrepare(progress, max);
		}
		
		@Override
		public void onStopped() {
			onTransferStopped();
		}

		/**
		 * An error stop reaches the listener as onTransferCompleted with a null uri, and the error
		 * code is not passed on.
		 */
		@Override
		public void onErrorStopped(int error) {
			onTransferCompleted(null);
		}
	}
	
	/**
	 * A successful start produces no core callback. A failed start, any stop reply, successful or
	 * not, and the stream's own stop all become onMonitorStopped.
	 */
	private class OnMonitorListenerImpl implements CameraMonitor.OnMonitorListener {
		@Override
		public void onMonitorStart(boolean isSuccess) {
			if (!isSuccess) {
				onMonitorStopped();
			}
		}
		
		@Override
		public void onMonitorStop(boolean isSuccess) {
			onMonitorStopped();
		}

		@Override
		public void onUpdate(byte[] data, int length) {
			onMonitorUpdate(data, length);
		}
		
		@Override
		public void onStopped() {
			onMonitorStopped();
		}
	}
	
    private class OnTaggingListenerImpl implements CameraTagging.OnCameraTaggingListener {
        @Override
        public void onTaggingGeneralMarkerStateChanged(ArrayList<String> cmd, ArrayList<Integer> disablePutmk) {
        	// The CameraCore.this qualifier is needed because the bare name resolves to this same
        	// inner method and would recurse.
        	CameraCore.this.onTaggingGeneralMarkerStateChanged(cmd, disablePutmk);
        }
    }
}
