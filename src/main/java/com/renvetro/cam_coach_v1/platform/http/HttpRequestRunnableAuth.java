/*
 * Sends the one retry that HttpClientBase makes after a 401. It uses the base request's headers
 * and, when the server's challenge is Basic, adds an Authorization header built from the stored
 * user and password.
 */
package com.renvetro.cam_coach_v1.platform.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpRequestRunnableAuth extends HttpRequestRunnableBase {

    private static final String TAG = "HttpRequestRunnableAuth";
    private static final boolean D = false;

    /**
     * Constructor.
     */
    public HttpRequestRunnableAuth(HttpRequestInfo info, HttpRequestRunnableBase.Callback callback, boolean isKeepAlive) {
        super(info, callback, isKeepAlive);
    }


    /**
     * Constructor.
     */
    public HttpRequestRunnableAuth(HttpRequestInfo info, HttpRequestRunnableBase.Callback callback) {
        super(info, callback);
    }

//protected methods
//------------------------------------------------------------------------------------

    protected void setHeader(HttpURLConnection urlConnection, HttpRequestInfo requestInfo) throws IOException {
        super.setHeader(urlConnection, requestInfo);

        String header = requestInfo.getConnectInfo().authHeader;
        // Example: a challenge of Basic realm=cam adds Authorization: Basic with the encoded
        // user:pass. A challenge without the word Basic sends the retry with no credentials.
        if ((null != header)&&(-1 != header.indexOf("Basic"))) {
            urlConnection.addRequestProperty(HttpClientCommunication.FIELD_AUTHORIZATION, requestInfo.getConnectInfo().toStringBasicAuth());
        }
    }
}
