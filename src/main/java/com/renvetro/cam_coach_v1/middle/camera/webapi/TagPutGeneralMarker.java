/*
 * Puts a general marker through the tag endpoint. good and check use fixed marker ids from
 * TagWebApi with the default putmk form, while execCustom sends the id together with a reference
 * to MT_USER.JSN. Each call posts the command through ControlBase. The listener gets false on
 * request or response errors, and otherwise whether the reply's ret is ok.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class TagPutGeneralMarker extends ControlBase {
    
    private static final String TAG = "TagPutGeneralMarker";
    
    private static final boolean D = false;
    
    private final OnTagPutGeneralMarkerListener listener;
    
    public interface OnTagPutGeneralMarkerListener {
        void onTagPutGeneralMarker(boolean isSuccess);
    }
    
    public TagPutGeneralMarker(HttpClientCommunication client, OnTagPutGeneralMarkerListener listener) {
        super(client);
        this.listener = listener;
    }
    
    public boolean good(HttpConnectInfo info) {
        return execDefault(info, TagWebApi.TID_GOOD);
    }
    
    public boolean check(HttpConnectInfo info) {
        return execDefault(info, TagWebApi.TID_TO_BE_CHECKED);
    }
    
    /**
     * The default form sends only the tid, as in {"tid":args} inside the args array.
     */
    public boolean execDefault(HttpConnectInfo info, int args) {
        return exec(info, args, true);
    }
    
    /**
     * In the custom form the command adds "tref":"MT_USER.JSN" after the tid, e.g.
     * {"tid":7,"tref":"MT_USER.JSN"} inside args.
     */
    public boolean execCustom(HttpConnectInfo info, int args) {
        return exec(info, args, false);
    }
    
    private boolean exec(HttpConnectInfo info, int args, boolean isDefault) {
        return super.execPost(info, TagCommandBuilder.toStringPath(),
                TagCommandBuilder.toStringPutmkGeneral(args, isDefault), 0);
    }
    
    @Override
    public void onRequestError() {
        super.onRequestError();
        if (this.listener != null) {
            this.listener.onTagPutGeneralMarker(false);
        }
    }
    
    @Override
    public void onResponseError(int statusCode) {
        super.onResponseError(statusCode);
        if (this.listener != null) {
            this.listener.onTagPutGeneralMarker(false);
        }
    }
    
    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        // A missing body is reported as failure.
        boolean isSuccess = false;
        final String contentString = getContentBody();
        if (contentString != null) {
            isSuccess = TagCommandParser.isSuccess(contentString);
        }
        if (this.listener != null) {
            this.listener.onTagPutGeneralMarker(isSuccess);
        }
    }
    
}
