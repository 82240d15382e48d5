/*
 * Tracks the HttpClientBase lifecycle, START, INIT, IDLE, BUSY and DEINIT, on top of StateMachine.
 * setStart, setInit and setBusy each name the state to come from (DEINIT, START, IDLE) and return
 * StateMachine's answer. setIdle and setDeinit set the state without any condition and always
 * return true.
 */
package com.renvetro.cam_coach_v1.platform.http;

import com.renvetro.cam_coach_v1.utils.StateMachine;

/**
 * HTTP status
 */
public class HttpState extends StateMachine {

    private static final String TAG = "HttpState";
    private static final boolean D = false;

    private static final int STATE_START = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_IDLE = 2;
    private static final int STATE_BUSY = 3;
    private static final int STATE_DEINIT = 4;

    /**
     * Constructor.
     */
    public HttpState() {
        super(STATE_START);
    }

    public boolean setStart() {
        return set(STATE_START,STATE_DEINIT);
    }

    public boolean setInit() {
        return set(STATE_INIT,STATE_START);
    }

    public boolean setIdle() {
        boolean ret = true;

        set(STATE_IDLE);

        return ret;
    }

    /**
     * Requires IDLE, which keeps HttpClientBase to one request at a time.
     */
    public boolean setBusy() {
        return set(STATE_BUSY,STATE_IDLE);
    }

    public boolean setDeinit() {
        boolean ret = true;

        set(STATE_DEINIT);

        return ret;
    }

    public boolean isIdle() {
        return isThisState(STATE_IDLE);
    }
}
