/*
 * Downloads one HTTP response body into a temporary file and hands it on as a media file. execGet
 * or execPost copies the caller's connection info, sets the path and starts the request with this
 * object as the callback. The client then calls onResponseStarted, which opens the temp file only
 * for HTTP 200, then onResponseProgress for each chunk, and finally a completion or error
 * callback. The isAbort flag is set by abort() and cleared when the client accepts a new request.
 * While it is set, writes and progress stop, and the error paths report nothing.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;
import com.renvetro.cam_coach_v1.platform.media.MediaFileBuilder;
import com.renvetro.cam_coach_v1.platform.storage.TempFile;

import java.io.File;
import java.net.HttpURLConnection;

public class Download implements HttpClientCommunication.Callback {
    private static final String TAG = "Download";
    private static final boolean D = false;

    public interface OnDownloadListener {
        void onDownloadProgress(int progress, int max);
        void onDownloadCompleted(File mediaFile, String contentType);
    }

    private final OnDownloadListener listener;
    private final HttpClientCommunication client;
    /**
     * Reused for every request: execGet and execPost overwrite it with the caller's info and the
     * given path, so the caller's HttpConnectInfo is left untouched.
     */
    private final HttpConnectInfo infoTemp;

    private final TempFile tempFile;
    private boolean isAbort;
    private long downloadedLength;
    /**
     * Announced length from onResponseStarted; zero or a negative value means the length is
     * unknown.
     */
    private long contentLength;
    private String contentType;

    public Download(final HttpClientCommunication client, final TempFile tempFile, final OnDownloadListener listener) {
        this.listener = listener;
        this.client = client;
        infoTemp = new HttpConnectInfo();
        this.tempFile = tempFile;
        isAbort = false;
    }

    public synchronized boolean execGet(final HttpConnectInfo info, final String path) {
        infoTemp.set(info);
        infoTemp.path = path;
        // isAbort is reset only when the client accepts the request, so a refused request leaves
        // an earlier abort in effect.
        boolean ret = client.requestGet(infoTemp, this, 0, false);
        if (ret) {
            isAbort = false;
        }
        return ret;
    }

    public synchronized boolean execPost(final HttpConnectInfo info, final String path, final String msg) {
        infoTemp.set(info);
        infoTemp.path = path;
        boolean ret = client.requestPost(infoTemp, this, 0, msg, "application/json", false);
        if (ret) {
            isAbort = false;
        }
        return ret;
    }

    /**
     * The flag is set before the client is stopped, so callbacks arriving during shutdown already
     * see it. The partial temp file is then closed and deleted.
     */
    public synchronized void abort() {
        isAbort = true;
        client.abort();
        tempFile.close();
        tempFile.delete();
   }

    /**
     * A transport failure is reported as completion with a null file, unless the download was
     * aborted, in which case no callback is made.
     */
    @Override
    public void onRequestError() {
        if (!isAbort && listener != null) {
            listener.onDownloadCompleted(null, null);
        }
    }

    @Override
    public void onResponseError(final int errorCode) {
        if (!isAbort && listener != null) {
            listener.onDownloadCompleted(null, null);
        }
    }

    /**
     * Unlike the error paths, an aborted download still reaches the listener here, with a null
     * file and a null type.
     */
    @Override
    public void onResponseCompleted() {
        if (!isAbort) {
            // The client is stopped first. The file returned by tempFile.close() then goes with
            // the content type to MediaFileBuilder.update, and the File that update returns is
            // what the listener receives.
            client.abort();
            final File mediaFile = MediaFileBuilder.update(tempFile.close(), contentType);
            if (listener != null) {
                listener.onDownloadCompleted(mediaFile, contentType);
            }
        } else {
            if (listener != null) {
                listener.onDownloadCompleted(null, null);
            }
        }
    }

    @Override
    public void onResponseStarted(final int httpStatusCode, final long contentLength, final String contentType) {
        // Only status 200 opens the temp file and resets the counters; any other status leaves
        // contentType and contentLength as they were.
        if (!isAbort && HttpURLConnection.HTTP_OK == httpStatusCode) {
            tempFile.open();
            this.contentType = new String(contentType);
            this.contentLength = contentLength;
            this.downloadedLength = 0;
        }
    }

    @Override
    public void onResponseProgress(final byte[] data, final int size) {
        if (!isAbort) {
            tempFile.write(data, size);
            downloadedLength += size;
            // Progress is scaled to PROGRESS_MAX and multiplied before dividing to keep precision.
            // For example, 300 of 1200 bytes gives 300 * 1000 / 1200 = 250, meaning 25.0%.
            // With no announced length (-1 or 0) the progress stays at PROGRESS_MIN.
            long temp = PROGRESS_MIN;
            if (contentLength > 0) {
                temp = downloadedLength * PROGRESS_MAX / contentLength;
            }
            if (listener != null) {
                listener.onDownloadProgress((int)temp, PROGRESS_MAX);
            }
        }
    }

    /**
     * Progress units for a whole download, sent to the listener as max, so one unit is a tenth of
     * a percent.
     */
    private static final int PROGRESS_MAX = 1000;
    private static final int PROGRESS_MIN = 0;
}
