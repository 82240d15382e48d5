/*
 * Follows the camera status as a server-push stream. start opens the stream on the status path
 * through ServerPushBase, and each part is parsed by CommandParser into a DataBundle. A part is
 * passed to the listener only when the parser reports success, and both normal and failed ends of
 * the stream are reported as onStopped.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class Status extends ServerPushBase {
    
    private static final String TAG = "Status";
    
    private static final boolean D = false;
    
    private final OnStatusListener listener;
    
    public static interface OnStatusListener {
        void onUpdate(DataBundle data);
        void onStopped();
    }
    
    public Status(HttpClientCommunication client, OnStatusListener listener) {
        super(client);
        this.listener = listener;
    }
    
    public boolean start(HttpConnectInfo info) {
        return super.start(info, CommandBuilder.toStringStatusPath());
    }
    
    /**
     * Overridden only to make the protected base stop public.
     */
    @Override
    public void stop() {
        super.stop();
    }
    
    @Override
    public void onResponsed(byte[] data, int size) {
        final DataBundle resultData = new DataBundle();
        final String src = new String(data, 0, size);
        CommandParser.parse(src, resultData);
        // Parts without success are dropped silently, so listeners see only successful updates.
        if (CommandParser.isSuccess(resultData)) {
            if (this.listener != null) {
                this.listener.onUpdate(resultData);
            }
        }
    }
    
    @Override
    public void onStopped() {
        if (this.listener != null) {
            this.listener.onStopped();
        }
    }
    
    @Override
    public void onErrorStopped() {
        if (this.listener != null) {
            this.listener.onStopped();
        }
    }
    
}
