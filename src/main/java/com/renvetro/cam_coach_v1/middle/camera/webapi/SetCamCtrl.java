/*
 * Sends camera control commands such as recording start and stop or mode changes. Each public
 * method posts a SetCamCtrl command, built by CommandBuilder from the given name, to the command
 * path through ControlBase. The single listener later receives one boolean: false when the request
 * or response fails, otherwise whether CommandParser accepts the returned body.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class SetCamCtrl extends ControlBase {
    
    private static final String TAG = "SetCamCtrl";
    
    private static final boolean D = false;
    
    private final OnSetCamCtrlListener listener;
    
    public static interface OnSetCamCtrlListener {
        void onSetCamCtrlCompleted(boolean isSuccess);
    }
    
    public SetCamCtrl(HttpClientCommunication client, OnSetCamCtrlListener listener) {
        super(client);
        this.listener = listener;
    }
    
    public boolean recStart(HttpConnectInfo info) {
        return exec(info, "RecStart");
    }
    
    public boolean recStop(HttpConnectInfo info) {
        return exec(info, "RecStop");
    }
    
    public boolean modeMonitor(HttpConnectInfo info) {
        return exec(info, "ModeMonitor");
    }
    
    public boolean modeMonitorMP4Rec(HttpConnectInfo info) {
        return exec(info, "ModeMonitorMP4Rec");
    }
    
    public boolean modeVideoIndex(HttpConnectInfo info) {
        return exec(info, "ModeVideoIndex");
    }
    
    public boolean modeVideoIndexMP4(HttpConnectInfo info) {
        return exec(info, "ModeVideoIndexMP4");
    }
    
    @Override
    public void onRequestError() {
        // Each callback of this class runs the base handling before the listener is told.
        super.onRequestError();
        if (this.listener != null) {
            this.listener.onSetCamCtrlCompleted(false);
        }
    }
    
    @Override
    public void onResponseError(int statusCode) {
        super.onResponseError(statusCode);
        if (this.listener != null) {
            this.listener.onSetCamCtrlCompleted(false);
        }
    }
    
    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        // A missing body counts as failure.
        boolean isSuccess = false;
        final String contentString = getContentBody();
        if (contentString != null) {
            isSuccess = CommandParser.isSuccess(contentString);
        }
        if (this.listener != null) {
            this.listener.onSetCamCtrlCompleted(isSuccess);
        }
    }
    
    /**
     * Synchronized, so command calls from several threads are serialized on this object; the final
     * 0 is passed through to execPost unchanged.
     */
    private synchronized boolean exec(HttpConnectInfo info, String setCamCtrl) {
        return super.execPost(info, CommandBuilder.toStringCmdPath(),
                CommandBuilder.toStringSetCamCtrl(setCamCtrl), 0);
    }
    
}
