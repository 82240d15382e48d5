/*
 * Posts the tag state command and turns the reply into up to two listener notifications. When the
 * body parses as success, TagCommandParser also extracts an EnableCommands that records which tag
 * commands and putmk arguments the camera allows. It is delivered through
 * onGeneralMarkerStateChanged before onTagStateUpdate reports the overall result. Request and HTTP
 * errors skip the state callback and report false, and each handler runs the base-class handler
 * before touching the listener.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class TagState extends ControlBase implements TagWebApi {
    private static final boolean D = false;
    private static final String TAG = "TagState";

    private final OnTagStateListener listener;

    public interface OnTagStateListener {
        void onTagStateUpdate(boolean success);
        void onGeneralMarkerStateChanged(final EnableCommands enableCommands);
    }

    public TagState(final HttpClientCommunication protocol, final OnTagStateListener listener) {
        super( protocol );
        this.listener = listener;
    }

    public boolean exec(final HttpConnectInfo info) {
        return super.execPost(info, TagCommandBuilder.toStringPath(), TagCommandBuilder.toStringState(), 0);
    }

    /**
     * Same request as exec(info), with the caller's delay passed through unchanged; exec(info) is
     * this call with 0.
     */
    public boolean exec(final HttpConnectInfo info, int delay) {
        return super.execPost(info, TagCommandBuilder.toStringPath(), TagCommandBuilder.toStringState(), delay);
    }

    @Override
    public void onRequestError() {
        super.onRequestError();
        if (listener != null) {
            listener.onTagStateUpdate(false);
        }
    }

    @Override
    public void onResponseError(int responseCode) {
        super.onResponseError(responseCode);
        if (listener != null) {
            listener.onTagStateUpdate(false);
        }
    }

    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        boolean success = false;
        final String body = getContentBody();
        if (body != null) {
            success = TagCommandParser.isSuccess(body);
            // Enable state is parsed only from successful replies. If the parser returns null, the
            // state callback is skipped but the update is still reported as true.
            if(success) {
                EnableCommands enableCommands = TagCommandParser.parseEnableCommands(body);
                if (enableCommands != null && listener != null) {
                    listener.onGeneralMarkerStateChanged(enableCommands);
                }
            }
        }
        // Runs last on every completion path, so a listener can rely on any
        // onGeneralMarkerStateChanged for this reply having arrived first.
        if (listener != null) {
            listener.onTagStateUpdate(success);
        }
    }
}
