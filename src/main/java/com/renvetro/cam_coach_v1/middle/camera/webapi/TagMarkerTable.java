/*
 * Fetches the user marker table document from the tag endpoint. exec posts the getdoc command for
 * MT_USER.JSN. The listener receives the parsed table, or null when the request or response fails,
 * the body is missing, or TagCommandParser cannot read it.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class TagMarkerTable extends ControlBase {
    
    private static final String TAG = "TagMarkerTable";
    
    private static final boolean D = false;
    
    private final OnTagMarkerTableListener listener;
    
    public interface OnTagMarkerTableListener {
        void onTagMarkerTable(TagWebApi.MarkerTable markerTable);
    }
    
    public TagMarkerTable(HttpClientCommunication client, OnTagMarkerTableListener listener) {
        super(client);
        this.listener = listener;
    }
    
    public boolean exec(HttpConnectInfo info) {
        return super.execPost(info, TagCommandBuilder.toStringPath(),
                TagCommandBuilder.toStringGetdocUserMarkerTable(), 0);
    }
    
    @Override
    public void onRequestError() {
        super.onRequestError();
        if (this.listener != null) {
            this.listener.onTagMarkerTable(null);
        }
    }
    
    @Override
    public void onResponseError(int statusCode) {
        super.onResponseError(statusCode);
        if (this.listener != null) {
            this.listener.onTagMarkerTable(null);
        }
    }
    
    @Override
    public void onResponseCompleted() {
        // Because null covers every failure, a listener cannot tell a network error from an
        // unreadable reply; a reply with an empty marker-types array still gives a non-null, empty
        // table.
        super.onResponseCompleted();
        final String contentString = getContentBody();
        TagWebApi.MarkerTable markerTable = null;
        if (contentString != null) {
            markerTable = TagCommandParser.parseMarkerTable(contentString);
        }
        if (this.listener != null) {
            this.listener.onTagMarkerTable(markerTable);
        }
    }
    
}
