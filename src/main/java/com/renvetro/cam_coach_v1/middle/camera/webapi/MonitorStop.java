/*
 * Posts the monitor-stop command and reports whether it succeeded. The result is true only if a
 * body was received and CommandParser.isSuccess accepts it. Request and response errors report
 * false once ControlBase's matching handler has run.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class MonitorStop extends ControlBase {
    private static final String TAG = "MonitorStop";
    private static final boolean D = false;

    public interface OnMonitorStopListener {
        void onMonitorStop(boolean isSuccess);
    }

    private final OnMonitorStopListener listener;

    public MonitorStop(final HttpClientCommunication client, final OnMonitorStopListener listener) {
        super(client);
        this.listener = listener;
    }

    /**
     * A true return means only that the POST was started; the outcome arrives through
     * onMonitorStop.
     */
    public boolean exec(final HttpConnectInfo info) {
        return super.execPost(info, CommandBuilder.toStringCmdPath(), CommandBuilder.toStringMonitorStop(), 0);
    }

    @Override
    public void onRequestError() {
        super.onRequestError();
        if (listener != null) {
            listener.onMonitorStop(false);
        }
    }

    @Override
    public void onResponseError(final int errorCode) {
        super.onResponseError(errorCode);
        if (listener != null) {
            listener.onMonitorStop(false);
        }
    }

    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        String contentString = getContentBody();
        boolean isSuccess = false;
        // A missing body is treated as failure, since isSuccess keeps its false default.
        if (contentString != null) {
            // 応答の成否を判定
            isSuccess = CommandParser.isSuccess(contentString);
        }
        if (listener != null) {
            listener.onMonitorStop(isSuccess);
        }
    }
}
