package com.renvetro.cam_coach_v1.platform.http;

public interface HttpClientCommunication {

    String FIELD_AUTHORIZATION = "Authorization";
    String FIELD_CONNECTION = "Connection";
    String VALUE_KEEP_ALIVE = "keep-alive";
    String VALUE_CLOSE = "close";
    /**
     * A response with this status gets one retry with credentials.
     */
    int UNAUTHORIZED = 401;

    /**
     * Initializes the object.
     * It should be called prior to any other call.
     */
    public boolean init();

    /**
     * Deinitializes the object.
     */
    public void deinit();

    /**
     * Aborts a currently existing request.
     */
    public boolean abort();

    /**
     * Issues the GET request.
     */
    public boolean requestGet(HttpConnectInfo info, Callback cb, long delayMillis, boolean isKeepAlive);

    /**
     * Issues the POST request.
     */
    public boolean requestPost(HttpConnectInfo info, Callback cb, long delayMillis, String data, String contentType, boolean isKeepAlive);

    /**
     * Clears all cookies.
     */
    public void clearCookie();

    /**
     * Gets the cookie.
     */
    public String[] getCookie();

    /**
     * onResponseStarted comes first, then zero or more onResponseProgress calls, then either
     * onResponseError or onResponseCompleted ends the request.
     */
    public interface Callback {
        /** Issued when the request stopped because of an error. ( This will be the last API to be called ) */
        public void onResponseError(int code);

        public void onRequestError();

        /** Issued when the response was received completely. ( This will be the last API to be called ) */
        public void onResponseCompleted();

        public void onResponseStarted(int code, long length, String type);

        /**
         * Only the first size bytes of data are valid. The same array is refilled between calls,
         * so copy what you keep.
         */
        public void onResponseProgress(byte[] data, int size);
    }
}
