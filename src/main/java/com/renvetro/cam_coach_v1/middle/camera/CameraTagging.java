/*
 * Keeps a camera's tagging state up to date by polling it, and lets the caller put general markers
 * while polling runs. start issues the first TagState request and stores the connection. Every
 * update reschedules the next request while isWorking is set; stop clears isWorking, aborts
 * TagState and forgets the connection. Changes to the enabled general-marker commands are stored
 * and forwarded to the listener. The put methods send through a separate client using the stored
 * connection.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.webapi.TagMarkerTable;
import com.renvetro.cam_coach_v1.middle.camera.webapi.TagPutGeneralMarker;
import com.renvetro.cam_coach_v1.middle.camera.webapi.TagSetMarkerType;
import com.renvetro.cam_coach_v1.middle.camera.webapi.TagState;
import com.renvetro.cam_coach_v1.middle.camera.webapi.TagWebApi;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

import java.util.ArrayList;

public class CameraTagging {

    private final static String TAG = "CameraTagging";
    private final static boolean D = false;

    private final static int DELAY_MILLIS = 2000;

    private final TagState tagState;
    private final TagPutGeneralMarker tagPutGeneralMarker;

    private final OnCameraTaggingListener listener;

    /**
     * Last non-null commands reported by TagState; reset to null by stop.
     */
    private TagWebApi.EnableCommands currentEnableCommands;

    private HttpConnectInfo connectInfo;
    /**
     * Gates both the polling loop and the put methods; true from a successful start until stop.
     */
    private boolean isWorking;

    /**
     * Status polling and marker puts use separate HTTP clients, clientState and clientControl.
     */
    public CameraTagging(HttpClientCommunication clientControl, HttpClientCommunication clientState, OnCameraTaggingListener listener) {
        this.listener = listener;
        this.tagState = new TagState(clientState, new OnTagStateListenerImpl());
        this.tagPutGeneralMarker = new TagPutGeneralMarker(clientControl, new OnTagPutGeneralMarkerListenerImpl());
        this.currentEnableCommands = null;
        this.connectInfo = null;
        this.isWorking = false;
    }

    public boolean start(HttpConnectInfo connectInfo) {
        boolean ret = false;
        if (false == this.isWorking) {
            // isWorking is raised before the first request and lowered again if it cannot be
            // issued, so a failed start leaves the object ready for another start.
            this.isWorking = true;
            ret = this.tagState.exec(connectInfo);
            if (true == ret) {
                this.connectInfo = connectInfo;
            } else {
                this.isWorking = false;
            }
        }
        return ret;
    }

    public void stop() {
        // isWorking is cleared first so that an update still in flight does not reschedule another
        // poll.
        isWorking = false;
        this.tagState.abort();
        this.connectInfo = null;
        this.currentEnableCommands = null;
    }

    public boolean isGeneralMarkerEnable() {
        boolean ret = false;
        return ret;
    }

    public boolean putGeneralMarkerGood() {
        boolean ret = false;

        // Returns false without sending anything unless tagging was started and not yet stopped.
        if (true == this.isWorking) {
            ret = this.tagPutGeneralMarker.good(this.connectInfo);
        }
        return ret;
    }

    public boolean putGeneralMarkerCheck() {
        boolean ret = false;

        if (true == this.isWorking) {
            ret = this.tagPutGeneralMarker.check(this.connectInfo);
        }
        return ret;
    }

    /**
     * Each update schedules the next poll after DELAY_MILLIS (2000 ms), which forms the polling
     * loop. If scheduling fails, tagging stops completely. success is not used here.
     */
    private void onTagStateUpdate(boolean success) {
        if (true == this.isWorking) {
            boolean ret = tagState.exec(connectInfo, DELAY_MILLIS);
            if (!ret) {
                // Stopping here also clears connectInfo and currentEnableCommands, so the put
                // methods return false until start succeeds again.
                this.stop();
            }
        }
    }

    private void onGeneralMarkerStateChanged(TagWebApi.EnableCommands commands) {
        // A null commands value is ignored and leaves the previous commands and the listener
        // untouched.
        if (null != commands) {
            currentEnableCommands = commands;
            if (null != this.listener) {
                this.listener.onTaggingGeneralMarkerStateChanged(commands.getCommands(), commands.getDisablePutmk());
            }
        }
    }

    /* **********************************************************

        listeners

     * **********************************************************/

    private class OnTagStateListenerImpl implements TagState.OnTagStateListener {

        @Override
        public void onTagStateUpdate(boolean success) {
            CameraTagging.this.onTagStateUpdate(success);
        }

        @Override
        public void onGeneralMarkerStateChanged(TagWebApi.EnableCommands commands) {
            CameraTagging.this.onGeneralMarkerStateChanged(commands);
        }
    }

    private class OnTagPutGeneralMarkerListenerImpl implements TagPutGeneralMarker.OnTagPutGeneralMarkerListener{

        @Override
        public void onTagPutGeneralMarker(boolean result) {
            // nothing.
        }
    }

    private class OnTagSetMarkerTypeListenerImpl implements TagSetMarkerType.OnTagSetMarkerTypeListener{

        @Override
        public void onTagSetMarkerType(boolean result) {
            // nothing.
        }
    }

    private class OnTagMarkerTableListenerImpl implements TagMarkerTable.OnTagMarkerTableListener {

        @Override
        public void onTagMarkerTable(TagWebApi.MarkerTable markerTable) {
            // nothing.
        }
    }

    /* **********************************************************

        inner classes

     * **********************************************************/

    public interface OnCameraTaggingListener {
        void onTaggingGeneralMarkerStateChanged(ArrayList<String> commands, ArrayList<Integer> disablePutmk);
    }
}
