package com.renvetro.cam_coach_v1.platform.http;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Send HTTP request using HttpURLConnection
 */
public class HttpRequestRunnableBase implements Runnable {

    private static final String TAG = "C3Z HttpRequestRunnableBase";
    private static final boolean D = false;

    /**
     * The largest chunk passed to onProgress in one call.
     */
    private static final int BUFFER_SIZE_MAX = 1024;
    /**
     * 10 seconds, covering only connection setup. No read timeout is set here.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    private final Callback callback;
    private final HttpRequestInfo requestInfo;
    /**
     * Created in the constructor and disconnected at the end of run or by abort, so one instance
     * serves a single run.
     */
    private final HttpURLConnection urlConnection;
    private int statusCode;

    private boolean isKeepAlive;
    /**
     * Constructor.
     */
    public HttpRequestRunnableBase(HttpRequestInfo info, HttpRequestRunnableBase.Callback callback, boolean isKeepAlive) {
        this.callback = callback;
        requestInfo = info;

        if (null != requestInfo) {
            // Null when no URL can be built. run then reports onErrorStop(-1).
            urlConnection = requestInfo.getConnectInfo().toHttpURLConnection();

            if (null != urlConnection) {
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);    //unit:milliseconds
            }
        } else {
            urlConnection = null;
        }

        // Stays -1 until a response code is read, so failures before that report -1.
        statusCode = -1;
        this.isKeepAlive = isKeepAlive;
    }

    /**
     * Constructor.
     */
    public HttpRequestRunnableBase(HttpRequestInfo info, HttpRequestRunnableBase.Callback callback) {
        // Defaults to a keep-alive connection.
        this(info,callback,true);
    }

    /**
     * abort()
     */
    public boolean abort() {
        boolean ret = false;

        if (null != urlConnection) {
            urlConnection.disconnect();
            ret = true;
        }

        return ret;
    }

    /**
     * is set keep-alive
     */
    public boolean isKeepAlive() {
        return  isKeepAlive;
    }

    @Override
    public void run() {
        if (null != urlConnection) {
            // Must come before the request is written, because setDoOutput cannot change once the
            // connection is connected.
            setRequestMethod(urlConnection, requestInfo);

            try {
                //  Request
                setHeader(urlConnection, requestInfo);
                // For POST, getOutputStream connects on its own, so the body is sent before the
                // explicit connect.
                setEntity(urlConnection, requestInfo);

                urlConnection.connect();

                //  Result code
                statusCode = urlConnection.getResponseCode();

                //  Response
                readResponse(urlConnection, requestInfo, callback);
            } catch (IOException e) {
                // Any IOException ends up here, including a failed connect. statusCode is then
                // still -1.
                requestError(urlConnection, requestInfo, callback);
            }

            // Releases the connection on both the success and the error path.
            abort();
        } else {
            urlError(callback);
        }
    }

//protected methods
//------------------------------------------------------------------------------------

    protected void setRequestMethod(HttpURLConnection urlConnection, HttpRequestInfo requestInfo) {
        //  Request method
        if (requestInfo.isPost()) {
            //  POST (implied by setDoOutput(true))
            urlConnection.setDoOutput(true);
        } else {
            //  GET (the default method)
            urlConnection.setDoOutput(false);
        }
    }

    protected void setHeader(HttpURLConnection urlConnection, HttpRequestInfo requestInfo) throws IOException {
        //  Keep-Alive
        if (isKeepAlive) {
            urlConnection.addRequestProperty(HttpClientCommunication.FIELD_CONNECTION, HttpClientCommunication.VALUE_KEEP_ALIVE);
        } else {
            urlConnection.addRequestProperty(HttpClientCommunication.FIELD_CONNECTION, HttpClientCommunication.VALUE_CLOSE);
        }
    }

    protected void setEntity(HttpURLConnection urlConnection, HttpRequestInfo requestInfo) throws IOException {
        if (true == requestInfo.isPost()) {
            String data = requestInfo.getData();
            if (null != data) {
                // Set before the body is written, because headers cannot change once
                // getOutputStream has connected.
                urlConnection.setRequestProperty("Content-type",requestInfo.getContentType());

                byte[] bytes = data.getBytes();
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(bytes, 0, bytes.length);
                out.flush();
                out.close();
            }
        }
    }

    protected void readResponse(HttpURLConnection urlConnection, HttpRequestInfo requestInfo, Callback callback) throws IOException {
        long contentLength;
        byte[] rxBufferTemp;

        DataInputStream in = new DataInputStream(urlConnection.getInputStream());

        //  Content-Length
        String contentLengthString = urlConnection.getHeaderField("Content-Length");

        if (null != contentLengthString) {
            contentLength = Long.parseLong(contentLengthString);
        } else {
            // -1 means the length is unknown, for example when the header is absent.
            contentLength = -1;
        }

        if (null != callback) {
            callback.onStart(statusCode,contentLength,urlConnection.getContentType());
        }

        // Set-Cookie header
        urlConnection.getHeaderField("Set-Cookie");

        int bufSize = BUFFER_SIZE_MAX;
        {
            //  Allocate small capacity if body is small
            if ((0 < contentLength)&&(BUFFER_SIZE_MAX > contentLength)) {
                bufSize = (int) contentLength;    // cast is OK
            }
        }

        //  Read a response
        rxBufferTemp = new byte[bufSize];

        if (null != rxBufferTemp) {
            int readSize;

            try {
                // loop until the end of the stream
                do {
                    readSize = in.available();

                    // Never ask for more than the buffer holds; with nothing available, wait for data.
                    if (readSize > bufSize || readSize == 0) {
                        readSize = bufSize;
                    }

                    readSize = in.read(rxBufferTemp, 0, readSize);

                    if (readSize > 0) {
                        //  Null termination
                        if (readSize < bufSize) {
                            // Marks the byte after the data only when the buffer has room left.
                            rxBufferTemp[readSize] = 0;
                        }

                        if (null != callback) {
                            // only the first readSize bytes (1 to BUFFER_SIZE_MAX) are valid
                            callback.onProgress(rxBufferTemp, readSize);
                        }
                        continue;
                    }
                } while (-1 != readSize);
            } catch (NegativeArraySizeException |IllegalStateException e) {
            }
        }

        in.close();

        // onStop follows even when reading ended on a caught exception. A lost connection throws
        // out of here instead and ends the request as an error.
        if (null != callback) {
            callback.onStop();
        }
    }

    protected void requestError(HttpURLConnection urlConnection, HttpRequestInfo requestInfo, Callback callback) {
        //Error handling.
        InputStream errorStream = urlConnection.getErrorStream();

        if (null != errorStream) {
            try {
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));

                if (null != errorReader) {
                    while (null != errorReader.readLine()) {
                        //  Discard data
                    }

                    errorReader.close();
                }
            } catch (IOException e) {
                //  Do nothing
            }
        }

        if (null != callback) {
            // Only 401 goes to onErrorAuth, passing the WWW-Authenticate value, which may be null.
            if (HttpClientCommunication.UNAUTHORIZED == statusCode) {
                callback.onErrorAuth(statusCode, urlConnection.getHeaderField("WWW-Authenticate"));
            } else {
                callback.onErrorStop(statusCode);
            }
        }
    }
    protected void urlError(Callback callback) {
        if (null != callback) {
            // -1 means no URL could be built, so no HTTP status exists.
            callback.onErrorStop(-1);
        }
    }
    public interface Callback {
        /**
         * Called when HTTP result code and headers were received
         *
         * @param code HTTP response code
         * @param length Content-Length
         * @param type Content-Type
         */
        public void onStart(int code, long length, String type);

        /**
         * Called when HTTP error occurred.
         *
         * @param code HTTP response code
         */
        public void onErrorStop(int code);

        /**
         * Called when HTTP 401 Unauthorized occurred.
         *
         * @param code HTTP response code
         * @param authHeader WWW-Authenticate header
         */
        public void onErrorAuth(int code, String authHeader);

        /**
         * Called when receiving data
         *
         * @param data body data stream
         * @param len  data len
         */
        public void onProgress(byte[] data, int len);

        /**
         * Called when communication is done successfully
         */
        public void onStop();
    }
}
