/*
 * Holds the one request HttpClientBase is about to send. The caller's thread fills it and the work
 * thread reads it while the request runs, so every method is synchronized.
 */
package com.renvetro.cam_coach_v1.platform.http;

/**
 * HTTP request info.
 */
public class HttpRequestInfo {

    private final HttpConnectInfo connectInfo;
    private String data;
    private String contentType;
    private boolean isPost;

    /**
     * Constructor.
     */
    public HttpRequestInfo() {
        connectInfo = new HttpConnectInfo();
        data = null;
        contentType = null;
        isPost = false;
    }

    public synchronized void clear() {
        data = null;
        contentType = null;
        isPost = false;
    }

    public synchronized void setGET(HttpConnectInfo info) {
        connectInfo.set(info);

        data = null;
        contentType = null;

        isPost = false;
    }

    public synchronized void setPOST(HttpConnectInfo info, String data, String contentType) {
        connectInfo.set(info);

        if (null != data) {
            this.data = new String(data);
        } else {
            // Null data or content type become empty strings so the copying getters can read them.
            // After setGET or clear both are null and getData and getContentType throw, so those
            // getters are for POST requests only.
            this.data = "";
        }

        if (null != contentType) {
            this.contentType = new String(contentType);
        } else {
            this.contentType = "";
        }

        isPost = true;
    }

    /**
     * Returns the live object, not a copy; HttpClientBase writes authHeader into it.
     */
    public synchronized HttpConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public synchronized boolean isPost() {
        return isPost;
    }

    public synchronized String getData() {
        return new String(data);
    }

    public synchronized String getContentType() {
        return new String(contentType);
    }
}
