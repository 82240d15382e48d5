/*
 * CameraMonitor runs a live preview in two steps. First it sends a start request on the control
 * client; when the reply reports success, it opens an MJPEG push stream on a separate client and
 * passes each frame to the listener. isWorking blocks a second start while one is pending or
 * running, and it is cleared by a failed start, a stop reply, a refused stop and the stream
 * ending. The connect info stored by an accepted start is reused both to open the stream and to
 * send the stop request.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.webapi.MJpegServerPush;
import com.renvetro.cam_coach_v1.middle.camera.webapi.MonitorStart;
import com.renvetro.cam_coach_v1.middle.camera.webapi.MonitorStop;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class CameraMonitor {
    private static final String TAG = "CameraControl";
    private static final boolean D = false;
    
    private final OnMonitorListener listener;
    
    private final MonitorStart monitorStart;
    private final MonitorStop monitorStop;
    private final MJpegServerPush mjpeg;
    
    /**
     * Set only when a start request is accepted, and left set afterwards.
     */
    private HttpConnectInfo connectInfo;
    private boolean isWorking;
    
    public CameraMonitor(HttpClientCommunication clientControl, HttpClientCommunication clientMJpeg, OnMonitorListener listener) {
        this.listener = listener;
        
        monitorStart = new MonitorStart(clientControl, new OnMonitorStartListenerImpl());
        monitorStop = new MonitorStop(clientControl, new OnMonitorStopListenerImpl());
        mjpeg = new MJpegServerPush(clientMJpeg, new OnMJpegServerPushListenerImpl());
        
        connectInfo = null;
        isWorking = false;
    }
       
    public boolean start(HttpConnectInfo connectInfo) {
    	boolean ret = false;
    	
    	// A start while already working returns false without sending anything; isWorking is
    	// raised before exec and lowered again if exec refuses.
    	if (false == isWorking) {
    		isWorking = true;
	    	ret = monitorStart.exec(connectInfo);
	    	if (true == ret) {
	    		this.connectInfo = connectInfo;
	    	} else {
	    		isWorking = false;
	    	}
    	}
    	
    	return ret;
    }
    
    /**
     * The stream is stopped first, and a stop request is sent only if some start was accepted.
     * With no stored connect info, or a refused request, it returns false and clears isWorking at
     * once; otherwise isWorking waits for the stop reply.
     */
    public boolean stop() {
        boolean ret = false;
        mjpeg.stop();
        if (null != connectInfo) {
        	ret = monitorStop.exec(connectInfo);
        }
        
        if(false == ret) {
        	isWorking = false;
        }
        
        return ret;
    }
    
    /**
     * Cancels both requests and the stream but leaves isWorking unchanged.
     */
    public void abort() {
    	monitorStart.abort();
    	monitorStop.abort();
    	mjpeg.stop();
    }
    
    public boolean isWorking() {
    	return isWorking;
    }
    
    public interface OnMonitorListener {
        public void onMonitorStart(final boolean isSuccess);
        public void onMonitorStop(final boolean isSuccess);
        public void onUpdate(final byte[] data, final int length);
        public void onStopped();
    }
    
    public class OnMonitorStopListenerImpl implements MonitorStop.OnMonitorStopListener {
		@Override
		public void onMonitorStop(boolean isSuccess) {
			if (null != listener) {
				isWorking = false;
				listener.onMonitorStop(isSuccess);
			}
		}
    }
    
    public class OnMonitorStartListenerImpl implements MonitorStart.OnMonitorStartListener {
		@Override
		public void onMonitorStart(boolean isSuccess) {
			// A refused start leaves the monitor idle, so a later start is accepted.
			if (false == isSuccess) {
				isWorking = false;
			}
			if (null != listener) {
				listener.onMonitorStart(isSuccess);
				if (isSuccess) {
					// The stream uses the connect info saved by start and is opened only when a
					// listener is set.
					mjpeg.start(connectInfo);
				}
			}
		}
    }
    
    public class OnMJpegServerPushListenerImpl implements MJpegServerPush.OnMJpegServerPushListener {
		@Override
		public void onUpdate(byte[] data, int length) {
			if (null != listener) {
				listener.onUpdate(data, length);
			}
		}

		@Override
		public void onStopped() {
			isWorking = false;
			if (null != listener) {
				listener.onStopped();
			}
		}
    }
}
