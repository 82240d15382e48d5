/*
 * Follows the camera's status through a Status poller and passes each update on to a listener.
 * start and stop only forward to Status under the object's lock. Each non-null update replaces,
 * rather than merges into, the stored statusData, and the listener receives a new DataBundle built
 * from it.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.webapi.Status;
import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class CameraStatus {

    public static final String TAG = "C3Z CameraStatus";
    public static final boolean D = false;

    public interface OnCameraStatusListener {
        void onCameraStatusChanged(DataBundle statusData);
    }

    private final OnCameraStatusListener listener;
    private final Status status;
    private final DataBundle statusData;

    /* **********************************************************

        public methods

     * **********************************************************/
    public CameraStatus(HttpClientCommunication httpClient, OnCameraStatusListener listener) {
        this.listener = listener;
        // The inner listener routes Status updates to onCameraModeUpdated and ignores onStopped.
        this.status = new Status(httpClient, new OnStatusListenerImpl());
        this.statusData = new DataBundle();
        this.statusData.clear();
    }

    public synchronized boolean start(HttpConnectInfo connectInfo) {
        return this.status.start(connectInfo);
    }
    public synchronized void stop() {
        this.status.stop();
    }

    /* **********************************************************

        inner methods

     * **********************************************************/

    protected void onCameraModeUpdated(DataBundle data) {
        // A null update is dropped, leaving the previous status in place and notifying nobody.
        if (null != data) {
            this.statusData.clear();
            this.statusData.putAll(data);
            if (null != this.listener) {
                // The listener gets a separate bundle object, not statusData itself, which is
                // cleared and refilled on the next update.
                this.listener.onCameraStatusChanged(new DataBundle(this.statusData));
            }
        }
    }

    private class OnStatusListenerImpl implements Status.OnStatusListener {
        @Override
        public void onUpdate(DataBundle data) {
            CameraStatus.this.onCameraModeUpdated(data);
        }

        @Override
        public void onStopped() {
            // nothing.
        }
    }
}
