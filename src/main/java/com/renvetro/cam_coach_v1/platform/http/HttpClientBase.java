/*
 * Runs one HTTP GET or POST at a time on a WorkHandler thread and reports its progress through a
 * HttpClientCommunication.Callback. requestGet and requestPost store the request in the shared
 * HttpRequestInfo, move HttpState from idle to busy, and post an HttpRequestRunnableBase. That
 * runnable's events come back through the inner callback, which forwards them and returns the
 * state to idle on the final one. A 401 that carries a WWW-Authenticate challenge is retried once
 * with HttpRequestRunnableAuth. init must run first, and deinit brings the object back to its
 * start state so that init can be called again.
 */
package com.renvetro.cam_coach_v1.platform.http;

import com.renvetro.cam_coach_v1.utils.WorkHandler;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.List;

public class HttpClientBase implements HttpClientCommunication {

    private static final String TAG = "HttpClientBase";
    private static final boolean D = false;

    static {
        // Installed once per process as the default cookie handler, so HttpURLConnection stores
        // the cookies it receives and sends them back; clearCookie and getCookie work on this same
        // handler.
        CookieHandler.setDefault(new CookieManager());
    }

    private final HttpState state;
    private final HttpRequestInfo requestInfo;
    private final RequestRunnableCallbackImpl requestRunnableCallbackImpl;
    private final WorkHandler handler;

    /**
     * The runnable posted last; abort uses it to disconnect and unschedule. It is not cleared when
     * a request finishes normally.
     */
    private HttpRequestRunnableBase currentRequest;
    private HttpClientCommunication.Callback callback;
    /**
     * Set once the single 401 retry has been used; each new requestGet or requestPost clears it.
     */
    private boolean authRetryFlag;

    /**
     * Constructor.
     */
    public HttpClientBase() {
        state = new HttpState();
        requestInfo = new HttpRequestInfo();
        requestRunnableCallbackImpl = new RequestRunnableCallbackImpl();
        handler = new WorkHandler();
        currentRequest = null;
        callback = null;

        authRetryFlag = false;
    }

    /**
     * Initializes the object.
     * It should be called prior to any other call.
     */
    public boolean init() {
        boolean ret = false;

        // setInit asks HttpState to move from START to INIT; if it refuses, for example after an
        // earlier init, nothing changes and false is returned.
        if (true == state.setInit()) {
            if (true == handler.init()) {
                currentRequest = null;

                state.setIdle();

                ret = true;
            }

            //  Error handling
            if (false == ret) {
                // deinit walks through DEINIT back to START, so a failed init can be tried again.
                deinit();
            }
        }

        return ret;
    }

    /**
     * Deinitializes the object.
     */
    public void deinit() {
        abort();
        state.setDeinit();
        handler.deinit();
        currentRequest = null;
        state.setStart();
    }

    /**
     * Aborts a currently existing request.
     */
    public boolean abort() {
        boolean ret = false;

        if (currentRequest != null) {
            ret = currentRequest.abort();

            // Drops the runnable if it is still waiting out its delay; a runnable that is already
            // running sees its connection disconnected instead.
            handler.removeCallbacks(currentRequest);
            currentRequest = null;
            state.setIdle();
        }

        return ret;
    }

    /**
     * Issues the GET request.
     */
    public boolean requestGet(HttpConnectInfo info, Callback cb, long delayMillis, boolean isKeepAlive) {
        boolean ret = false;

        // setBusy names IDLE as the state to come from, so a second request while one is pending
        // returns false and leaves the first request's HttpRequestInfo untouched.
        if (true == state.setBusy()) {
            authRetryFlag = false;

            requestInfo.setGET(info);

            // Set before posting: the request may end on the work thread before request returns.
            callback = cb;
            if (true == request(delayMillis,isKeepAlive)) {
                ret = true;
            } else {
                state.setIdle();
            }
        }

        return ret;
    }

    /**
     * Issues the POST request.
     */
    public boolean requestPost(HttpConnectInfo info, Callback cb, long delayMillis, String data, String contentType, boolean isKeepAlive) {
        boolean ret = false;

        if (true == state.setBusy()) {
            authRetryFlag = false;

            requestInfo.setPOST(info, data, contentType);

            // Set before posting: the request may end on the work thread before request returns.
            callback = cb;
            if (true == request(delayMillis, isKeepAlive)) {
                ret = true;
            } else {
                state.setIdle();
            }
        }

        return ret;
    }

    /**
     * Clears all cookies.
     */
    public void clearCookie() {
        // Does nothing if the default handler has been replaced by one that is not a
        // CookieManager.
        CookieHandler cookieHandler = CookieHandler.getDefault();

        if (true == (cookieHandler instanceof CookieManager)) {
            CookieManager cookieManager = (CookieManager) cookieHandler;

            cookieManager.getCookieStore().removeAll();
        }
    }

    /**
     * Gets the cookie.
     */
    public String[] getCookie() {
        // Stays null when the default handler is not a CookieManager; with no stored cookies the
        // result is an empty array.
        String[] ret = null;
        CookieHandler cookieHandler = CookieHandler.getDefault();

        if (true == (cookieHandler instanceof CookieManager)) {
            CookieManager cookieManager = (CookieManager) cookieHandler;
            List<HttpCookie> list = cookieManager.getCookieStore().getCookies();

            ret = new String[list.size()];

            for (int i = 0;i < ret.length;i++) {
                ret[i] = list.get(i).toString();
            }
        }

        return ret;
    }

    private boolean request(long delayMillis, boolean isKeepAlive) {
        boolean ret = false;

        //  Create a runnable to perform the processing on the work handler
        HttpRequestRunnableBase requestTemp = new HttpRequestRunnableBase(requestInfo, requestRunnableCallbackImpl, isKeepAlive);

        // The runnable builds its HttpURLConnection in its constructor from the connect info as it
        // is now; the delay only postpones sending.
        if (true == handler.postDelayed(requestTemp, delayMillis)) {
            currentRequest = requestTemp;

            ret = true;
        }

        return ret;
    }

    private boolean requestAuth() {
        boolean ret = false;

        //  Create a runnable to perform the processing on the work handler
        HttpRequestRunnableAuth requestTemp = new HttpRequestRunnableAuth(requestInfo, requestRunnableCallbackImpl, currentRequest.isKeepAlive());

        // The retry is posted with no delay and keeps the keep-alive choice of the request that
        // got the 401. currentRequest is non-null here because onErrorAuth only follows a request
        // that request() has posted.
        if (true == handler.post(requestTemp)) {
            currentRequest = requestTemp;

            ret = true;
        }

        return ret;
    }

    /**
     * Runs on the work thread and passes runnable events on to the listener; onErrorStop and
     * onStop are the two ways a request ends.
     */
    private class RequestRunnableCallbackImpl implements HttpRequestRunnableBase.Callback {
        @Override
        public void onStart(int code, long length, String type) {
            if (null != callback) {
                callback.onResponseStarted(code, length, type);
            }
        }

        @Override
        public void onErrorStop(int code) {
            // The callback is cleared and the state set to IDLE before the listener is notified,
            // so the listener may start a new request inside onResponseError without being refused
            // or having its new callback wiped.
            HttpClientCommunication.Callback temp = callback;

            callback = null;
            state.setIdle();

            if (null != temp) {
                temp.onResponseError(code);
            }
        }

        @Override
        public void onErrorAuth(int code, String authHeader) {
            if (false == authRetryFlag) {
                authRetryFlag = true;

                if (null != authHeader) {
                    // Stored in the shared connect info, where HttpRequestRunnableAuth.setHeader
                    // reads it. Example: a first 401 with a Basic challenge posts the auth retry;
                    // a second 401 reaches the else branch and ends with onResponseError(401).
                    requestInfo.getConnectInfo().authHeader = new String(authHeader);

                    if (false == requestAuth()) {
                        onErrorStop(code);
                    }
                } else {
                    // With no challenge there is nothing to retry, so the 401 ends the request.
                    onErrorStop(code);
                }
            } else {
                onErrorStop(code);
            }
        }

        @Override
        public void onProgress(byte[] data, int size) {
            if (null != callback) {
                callback.onResponseProgress(data, size);
            }
        }

        @Override
        public void onStop() {
            // Same order as onErrorStop: clear the callback, go idle, then notify.
            HttpClientCommunication.Callback temp = callback;

            callback = null;
            state.setIdle();

            if (null != temp) {
                temp.onResponseCompleted();
            }
        }
    }
}
