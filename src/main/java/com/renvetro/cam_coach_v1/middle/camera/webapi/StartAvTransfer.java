/*
 * Requests a StartAvTransfer command from the camera. exec builds the command and posts it to the
 * command path. The listener gets false on request or response errors, and otherwise the result of
 * CommandParser.isSuccess on the body.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class StartAvTransfer extends ControlBase {
    
    private static final String TAG = "StartAvTransfer";
    
    private static final boolean D = false;
    
    private final OnStartAvListener listener;
    
    public interface OnStartAvListener {
        void onStartAv(boolean isSuccess);
    }
    
    public StartAvTransfer(HttpClientCommunication client, OnStartAvListener listener) {
        super(client);
        this.listener = listener;
    }
    
    public boolean exec(HttpConnectInfo info, int index, int startTime, int duration, long freeSpace,
            String type, boolean isTranscode) {
        boolean ret = false;
        // The builder takes freeSpace before startTime and duration, so the arguments are passed
        // in its order rather than in the order of exec.
        final String command = CommandBuilder.toStringStartAvTransfer(index, freeSpace, startTime,
                duration, type, isTranscode);
        // A null command sends nothing and returns false, and in that case the listener is not
        // called.
        if (command != null) {
            ret = super.execPost(info, CommandBuilder.toStringCmdPath(), command, 0);
        }
        return ret;
    }
    
    @Override
    public void onRequestError() {
        super.onRequestError();
        if (this.listener != null) {
            this.listener.onStartAv(false);
        }
    }
    
    @Override
    public void onResponseError(int statusCode) {
        super.onResponseError(statusCode);
        if (this.listener != null) {
            this.listener.onStartAv(false);
        }
    }
    
    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        boolean isSuccess = false;
        final String contentString = getContentBody();
        if (contentString != null) {
            isSuccess = CommandParser.isSuccess(contentString);
        }
        if (this.listener != null) {
            this.listener.onStartAv(isSuccess);
        }
    }
    
}
