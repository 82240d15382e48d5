/*
 * Streams MJPEG data from the camera through ServerPushBase and passes each received chunk to the
 * listener's onUpdate. start connects to the MJPEG path. A normal stop and an error stop both
 * produce the same onStopped call, so the listener cannot tell the two apart.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class MJpegServerPush extends ServerPushBase {
    private static final String TAG = "MJpegServerPush";
    private static final boolean D = false;

    public interface OnMJpegServerPushListener {
        void onUpdate(byte[] data, int size);
        void onStopped();
    }

    private final OnMJpegServerPushListener listener;

    public MJpegServerPush(final HttpClientCommunication client, final OnMJpegServerPushListener listener) {
        super(client);
        this.listener = listener;
    }

    public boolean start(final HttpConnectInfo info) {
        return super.start(info, CommandBuilder.toStringMJpegPath());
    }

    /**
     * Only delegates to ServerPushBase; the listener hears of the stop through onStopped or
     * onErrorStopped.
     */
    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void onResponsed(final byte[] data, final int size) {
        // The buffer and its size are passed through unchanged.
        listener.onUpdate(data, size);
    }

    @Override
    public void onStopped() {
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public void onErrorStopped() {
        if (listener != null) {
            listener.onStopped();
        }
    }

}
