/*
 * Searches for cameras by sending one JSON search command through a SimpleClient and collecting
 * the replies it calls back with. start moves the search from IDLE to WORK and sends the request.
 * onResponse parses each reply while in WORK, keeps the first reply per host in searchList and
 * reports it. onFinished returns the state to IDLE and hands over every collected entry. abort
 * moves WORK to ABORT so later replies are ignored, and it also runs once the collected hosts
 * reach SEARCH_MAX.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.search.SearchApi;
import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.multicast.SimpleClient;
import com.renvetro.cam_coach_v1.utils.StateMachine;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CameraSearch implements SimpleClient.Callback, SearchApi {

    private static final String TAG = "C3Z CameraSearch";
    private static final boolean D = false;

    // State
    public interface State {
        int ERROR  = -1;
        int INIT   = 0;
        int IDLE   = 1; // 停止中
        int WORK   = 2; // 稼働中
        int ABORT  = 3; // 停止中
    }

    public interface OnDiscoveredListener {
        void onDiscovered(DataBundle discovered);
        void onFinished(ArrayList<DataBundle> discovered);
    }

    private final StateMachine state;
    private final SimpleClient client;
    private final OnDiscoveredListener listener;
    private final int retryCount;
    /**
     * Collected cameras keyed by Host, so a second reply from the same host is neither stored nor
     * reported again.
     */
    private final HashMap<String, DataBundle> searchList;


    /* **********************************************************

        public methods

     * **********************************************************/
    public CameraSearch(int timeout_ms, OnDiscoveredListener listener) throws IllegalArgumentException {
        // The client is built into a local so the final field can be assigned exactly once after
        // the try block, whether or not construction failed.
        boolean isError = false;
        SimpleClient client = null;

        try {
            client = new SimpleClient(System.getProperty(ADDR_PROPERTY, REQ_ADDR), REQ_PORT, TO_MILLIS, RX_SIZE, TTL, this);
        } catch (UnknownHostException e) {
            isError = true;
        }

        this.state =  new StateMachine(State.INIT);
        this.client = client;
        this.listener = listener;
        // Integer division drops the remainder: a timeout_ms of 2500 with a TO_MILLIS of 1000
        // gives 2, and any timeout below TO_MILLIS gives 0.
        this.retryCount = timeout_ms / TO_MILLIS;
        this.searchList = new HashMap<>();

        if (true == isError) {
            this.state.set(State.ERROR);
            throw new IllegalArgumentException();
        }
        this.state.set(State.IDLE);
    }

    /**
     * Returns false and does nothing unless the search is IDLE; with isAllRemove false, hosts
     * found before are not reported again by onDiscovered but still appear in onFinished.
     */
    public boolean start(boolean isAllRemove) {
        boolean ret = false;
        if (this.state.isThisState(State.IDLE)) {
            // WORK is set before the request goes out so that replies arriving from the client are
            // accepted by onResponse.
            this.state.set(State.WORK);
            this.client.request("{\"Command\":\"Search_Everio2012Regular\"}", this.retryCount);
            if (isAllRemove) {
                this.searchList.clear();
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Only a running search is aborted; the state becomes IDLE again only when onFinished is
     * called.
     */
    public void abort() {
        if (this.state.isThisState(State.WORK)) {
            this.state.set(State.ABORT);
            this.client.abort();
        }
    }

    public boolean isIdle() {
        boolean ret = this.state.isThisState(State.IDLE);
        return ret;
    }

    /* **********************************************************

        inner methods

     * **********************************************************/
    @Override
    public void onResponse(String response) {
        DataBundle discovered = null;
        if (this.state.isThisState(State.WORK)) {
            JSONObject json = null, data = null;
            String cameraName = null, scheme = null, host = null;
            int port = -1;

            try {
                Object parseTemp = new JSONTokener(response).nextValue();
                if (parseTemp instanceof JSONObject) {
                    json = (JSONObject) parseTemp;
                }
                if (json != null && true == json.has("Data")) {
                    parseTemp = json.get("Data");
                    if (parseTemp instanceof JSONObject) {
                        data = (JSONObject) parseTemp;
                    }
                }
                if (null != data) {
                    if (true == data.has("CameraName")) {
                        cameraName = data.getString("CameraName");
                    }
                    if (true == data.has("Scheme")) {
                        scheme = data.getString("Scheme");
                    }
                    if (true == data.has("Host")) {
                        host = data.getString("Host");
                    }
                    if (true == data.has("Port")) {
                        port = data.getInt("Port");
                    }

                    // Scheme and Host are both required; a reply missing either is dropped, while
                    // CameraName and Port are optional.
                    if (null != scheme && null != host) {
                        if (!this.searchList.containsKey(host)) {
                            discovered = new DataBundle();
                            discovered.putString("CameraName", cameraName);
                            discovered.putString("Scheme", scheme);
                            discovered.putString("Host", host);
                            discovered.putInt("Port", port);
                            this.searchList.put(host, discovered);
                        }
                    }
                }
            } catch (JSONException e) {
                // ignore
            }

            if (null != discovered && null != this.listener) {
                this.listener.onDiscovered(discovered);
            }
        }

        // 多すぎる場合（16台以上)は、切って次へ。
        if (this.searchList.size() >= SEARCH_MAX) {
            // The size check runs for every reply, even outside WORK, but abort only acts in WORK,
            // so it takes effect at most once per search.
            abort();
        }
    }

    @Override
    public void onFinished() {
        this.state.set(State.IDLE);
        if (this.listener != null) {
            // The list follows HashMap iteration order, not the order in which cameras replied.
            ArrayList<DataBundle> list = new ArrayList<>(this.searchList.size());
            Set<String> keys = this.searchList.keySet();
            for (String key : keys)
            {
                DataBundle value = this.searchList.get(key);
                list.add(value);
            }
            this.listener.onFinished(list);
        }
    }

}
