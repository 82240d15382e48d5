/*
 * Sends a POST request to the tag endpoint carrying a custom marker-type command built from a
 * caller-supplied key, and reports the outcome to an optional listener as one boolean. Each
 * overridden handler runs the base-class handler first and then notifies the listener. Request and
 * HTTP errors report false, and a completed response reports whatever TagCommandParser.isSuccess
 * finds in the body.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class TagSetMarkerType extends ControlBase {
    private static final boolean D = false;
    private static final String TAG = "TagSetMarkerType";
    
    /**
     * May be null; every handler checks it, so the request still runs when nobody is told the
     * result.
     */
    private final OnTagSetMarkerTypeListener listener;

    public interface OnTagSetMarkerTypeListener {
        void onTagSetMarkerType(boolean success);
    }

    public TagSetMarkerType(final HttpClientCommunication protocol, final OnTagSetMarkerTypeListener listener) {
        super(protocol);
        this.listener = listener;
    }

    public boolean exec(final HttpConnectInfo info, final String typeKey) {
        // The final argument is the same slot that TagState.exec(info, delay) fills with its
        // delay; here it is always 0.
        return super.execPost(info, TagCommandBuilder.toStringPath(), TagCommandBuilder.toStringSetmtypeCustom(typeKey), 0);
    }

    @Override
    public void onRequestError() {
        super.onRequestError();
        if (listener != null) {
            listener.onTagSetMarkerType(false);
        }
    }

    @Override
    public void onResponseError(final int responseCode) {
        super.onResponseError(responseCode);
        if (listener != null) {
            listener.onTagSetMarkerType(false);
        }
    }

    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        // Starts false, so a completed response with no body is reported as a failure.
        boolean success = false;
        final String body = getContentBody();
        if (body != null) {
            success = TagCommandParser.isSuccess(body);
        }
        if (listener != null) {
            listener.onTagSetMarkerType(success);
        }
    }
}
