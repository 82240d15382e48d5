/*
 * Issues a GET to the tag endpoint and hands a DataBundle to an optional listener, whatever the
 * outcome. The bundle is created once in the constructor and then reused. Request errors, HTTP
 * errors and completion each clear it before passing that same instance on, so on every path the
 * listener receives an empty bundle. A listener that keeps the reference sees it emptied by the
 * next callback.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class TagSpecData extends ControlBase {
    private static final boolean D = false;
    private static final String TAG = "TagSpecData";

    private final OnTagSpecDataListener listener;
    private final DataBundle resultData;

    public interface OnTagSpecDataListener {
        void onTagSpecData(DataBundle resultData);
    }

    public TagSpecData(final HttpClientCommunication protocol, final OnTagSpecDataListener listener) {
        super(protocol);
        this.listener = listener;
        this.resultData = new DataBundle();
    }

    /**
     * Synchronized on this instance, so threads sharing one object enter execGet one at a time;
     * the handlers below are not synchronized.
     */
    public synchronized boolean exec(final HttpConnectInfo info) {
        return super.execGet(info, TagCommandBuilder.toStringPath(), 0);
    }

    @Override
    public void onRequestError() {
        resultData.clear();
        if (listener != null) {
            listener.onTagSpecData(this.resultData);
        }
    }

    @Override
    public void onResponseError(int responseCode) {
        this.resultData.clear();
        if (listener != null) {
            listener.onTagSpecData(this.resultData);
        }
    }

    @Override
    public void onResponseCompleted() {
        this.resultData.clear();
        if (listener != null) {
            listener.onTagSpecData(this.resultData);
        }
    }

}
