/*
 * Wraps one SetCamCtrl request object built on a single HTTP connection. Each recording or mode
 * command is passed on with the caller's connection info, and SetCamCtrl's boolean result is
 * returned. Completion comes back asynchronously through an inner listener and is forwarded to
 * OnControlCompletedListener.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.webapi.SetCamCtrl;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class CameraControl {
	private static final String TAG = "CameraControl";
	private static final boolean D = false;

	public interface OnControlCompletedListener {
		public void onControlCompleted(boolean completedSuccess);
	}

	private final OnControlCompletedListener listener;
	private final SetCamCtrl setCamCtrl;

	/**
	 * Builds one SetCamCtrl per instance; its client and listener are fixed for the life of this
	 * object.
	 */
	public CameraControl(HttpClientCommunication client,
			OnControlCompletedListener l) {
		super();
		this.listener = l;
		this.setCamCtrl = new SetCamCtrl(client,
				new OnSetCamCtrlListenerImpl());
	}

	public boolean recStart(HttpConnectInfo connectInfo) {
		return this.setCamCtrl.recStart(connectInfo);
	}

	public boolean recStop(HttpConnectInfo connectInfo) {
		return this.setCamCtrl.recStop(connectInfo);
	}

	public boolean modeMonitor(HttpConnectInfo connectInfo) {
		return this.setCamCtrl.modeMonitor(connectInfo);
	}

	public boolean modeMonitorMP4Rec(HttpConnectInfo connectInfo) {
		return this.setCamCtrl.modeMonitorMP4Rec(connectInfo);
	}

	public boolean modeVideoIndex(HttpConnectInfo connectInfo) {
		return this.setCamCtrl.modeVideoIndex(connectInfo);
	}

	public boolean modeVideoIndexMP4(HttpConnectInfo connectInfo) {
		return this.setCamCtrl.modeVideoIndexMP4(connectInfo);
	}

	/**
	 * Aborts whatever command SetCamCtrl is running.
	 */
	public void abort() {
		this.setCamCtrl.abort();
	}

	private class OnSetCamCtrlListenerImpl implements
			SetCamCtrl.OnSetCamCtrlListener {

		@Override
		public void onSetCamCtrlCompleted(boolean success) {
			// The null check allows the constructor to be given a null listener, in which case
			// results are dropped.
			if (CameraControl.this.listener != null) {
				CameraControl.this.listener.onControlCompleted(success);
			}
		}
	}
}
