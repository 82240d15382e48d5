/*
 * Moves one video clip from the camera to the device in stages and reports progress and the
 * outcome to a listener. start sends StartAvTransfer. On success GetAvTransferStatus is polled in
 * TRANSCODE until the camera gives a file path; Download then fetches that path in DOWNLOAD, and
 * the MediaScanner scan in FINISH ends with onDownloadCompleted. Every request callback arrives
 * through an inner listener class, and each handler branches on the shared StateMachine, so one
 * handler serves normal, cancelled and aborted transfers. stop only marks CANCEL and the next
 * callback sends the cancel request, while abort drops every request at once.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.webapi.CancelAvTransfer;
import com.renvetro.cam_coach_v1.middle.camera.webapi.Download;
import com.renvetro.cam_coach_v1.middle.camera.webapi.GetAvTransferStatus;
import com.renvetro.cam_coach_v1.middle.camera.webapi.StartAvTransfer;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;
import com.renvetro.cam_coach_v1.platform.media.MediaScanner;
import com.renvetro.cam_coach_v1.platform.storage.ExternalStorage;
import com.renvetro.cam_coach_v1.platform.storage.TempFile;
import com.renvetro.cam_coach_v1.utils.StateMachine;

import java.io.File;

public class CameraTransfer {

    private static final String TAG = "CameraTransfer";
    private static final boolean D = false;

    /**
     * Codes passed to onErrorStopped: ERROR_SIZE for a size error in TRANSCODE, ERROR_START when
     * the start stage fails, ERROR_TRANSCODE for status failures, ERROR_DOWNLOAD for download
     * failures and ERROR_MEDIA when the scan result arrives in an unexpected state.
     */
    public static final int ERROR_SIZE      = 0;
    public static final int ERROR_START     = 1;
    public static final int ERROR_TRANSCODE = 2;
    public static final int ERROR_DOWNLOAD  = 3;
    public static final int ERROR_MEDIA     = 4;

    /**
     * Used as both progress and max when transcoding completes, so the listener gets a final 100
     * of 100.
     */
    public static final int PROGRESS_FINISH = 100;

    /**
     * FINISH waits for the media scan; CANCEL marks a stop request that the next callback acts on.
     */
    private interface State {
        int ERROR    = -1;
        int INIT     = 0;
        int IDLE     = 1;
        int START    = 2;
        int TRANSCODE = 3;
        int DOWNLOAD = 4;
        int FINISH   = 5; // 完了(onMediaScan)待ち
        int CANCEL   = 6;
    }

    public interface OnTransferListener {
        void onErrorStopped(int error);
        void onStopped();
        void onTranscodeProgress(int progress, int max);
        void onDownloadProgress(int progress, int max);
        void onTranscodeCompleted();
        void onDownloadCompleted(String path);
    }

    /**
     * Set only after the start request is issued, and reused by every later status, download and
     * cancel request of the same transfer.
     */
    private HttpConnectInfo connectInfo;
    private final StateMachine state = new StateMachine(State.INIT);
    private final TempFile tempFile;
    private final MediaScanner mediaScanner;
    private final OnTransferListener listener;
    private final StartAvTransfer start;
    private final CancelAvTransfer cancel;
    private final GetAvTransferStatus status;
    private final Download download;
    /**
     * Progress last reported to the listener; reset at start and abort.
     */
    private final ProgressInfo progressInfo;

    /* **********************************************************

        public methods

     * **********************************************************/
    public CameraTransfer(HttpClientCommunication httpClient, TempFile tempFile, MediaScanner mediaScanner, OnTransferListener listener) {
        this.mediaScanner = mediaScanner;
        this.tempFile = tempFile;
        this.listener = listener;
        this.start = new StartAvTransfer(httpClient, new OnStartAvListenerImpl());
        this.cancel = new CancelAvTransfer(httpClient, new OnCancelAvListenerImpl());
        this.status = new GetAvTransferStatus(httpClient, new OnAvTransferStatusListenerImpl());
        this.download = new Download(httpClient, tempFile, new OnDownloadListenerImpl());
        this.progressInfo = new ProgressInfo();
        this.state.set(State.IDLE);
    }

    public boolean start(HttpConnectInfo connectInfo, int index, int startTimeMs, int durationMs, String videoType, boolean isTranscode)
    {
        boolean ret = false;
        // The request is sent only when this state.set call returns true; otherwise start returns
        // false and nothing is sent.
        if (true == this.state.set(State.START, State.IDLE)) {
            ret = this.start.exec(connectInfo,
                    index,
                    startTimeMs,
                    durationMs,
                    ExternalStorage.getSize(),
                    videoType,
                    isTranscode);
            if (true == ret) {
                this.connectInfo = connectInfo;
                this.progressInfo.init();
            } else {
                // A request that could not be issued returns the state to IDLE so start can be
                // tried again.
                this.state.set(State.IDLE);
            }
        }
        return ret;
    }
    /**
     * In an active state stop only marks CANCEL and returns, and the cancel request and onStopped
     * follow from the next callback; in IDLE or any other state onStopped is reported at once.
     */
    public void stop()
    {
        switch (this.state.get()) {
            case State.START:
            case State.TRANSCODE:
            case State.DOWNLOAD:
            case State.FINISH:
                this.state.set(State.CANCEL);
                break;
            // A repeated stop while a cancel is pending does nothing.
            case State.CANCEL:
                break;
            case State.IDLE:
            default:
                this.state.set(State.IDLE);
                if (null != listener) {
                     listener.onStopped();
                }
                break;
        }
    }
    /**
     * Unlike stop, it sends no cancel request and calls no listener method.
     */
    public void abort()
    {
        this.start.abort();
        this.cancel.abort();
        this.status.abort();
        this.download.abort();
        this.progressInfo.init();
        this.state.set(State.IDLE);
    }

    /* **********************************************************

        inner methods

     * **********************************************************/
    protected void onStartSuccess()
    {
        // In START this begins status polling. In CANCEL the camera has just accepted the start,
        // so the cancel is sent now. In any other state, or when the request is not accepted,
        // ERROR_START is reported and the transfer ends in IDLE.
        boolean ret = false;
        switch (state.get()) {
            case State.START:
                this.state.set(State.TRANSCODE);
                ret = this.status.exec(this.connectInfo);
                break;
            case State.CANCEL:
                // The outcome of this cancel is reported later through onCancelAv as onStopped.
                ret = this.cancel.exec(this.connectInfo);
                break;
        }
        if (false == ret) {
            if (null != listener) {
                listener.onErrorStopped(ERROR_START);
            }
            this.state.set(State.IDLE);
        }
    }
    /**
     * A stop requested while the start was pending ends as onStopped, not as an error; in IDLE
     * nothing is reported.
     */
    protected void onStartFailed()
    {
        switch (state.get()) {
            case State.CANCEL:
                if (null != listener) {
                    listener.onStopped();
                }
                break;
            case State.IDLE:
                break;
            default:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_START);
                }
                break;
        }
        this.state.set(State.IDLE);
    }
    /**
     * Both cancel outcomes end the same way, so a failed cancel still reports onStopped and
     * returns to IDLE.
     */
    protected void onCancelSuccess()
    {
        if (null != listener) {
            listener.onStopped();
        }
        this.state.set(State.IDLE);
    }
    protected void onCancelFailed()
    {
        if (null != listener) {
            listener.onStopped();
        }
        this.state.set(State.IDLE);
    }
    /**
     * path names the file to download; a null path is treated as a transcode failure.
     */
    protected void onStatusCompleted(String path)
    {
        switch (this.state.get()) {
            case State.CANCEL:
                // If the cancel cannot even be sent, onCancelFailed still reports onStopped.
                if (!this.cancel.exec(this.connectInfo)) {
                    onCancelFailed();
                }
                break;
            case State.TRANSCODE:
                if (path != null) {
                    if (null != listener) {
                        // The transcode is shown as 100 of 100 before onTranscodeCompleted,
                        // whatever the last polled progress was.
                        this.progressInfo.setTranscode(PROGRESS_FINISH, PROGRESS_FINISH);
                        listener.onTranscodeProgress(PROGRESS_FINISH, PROGRESS_FINISH);
                        listener.onTranscodeCompleted();
                    }
                    // DOWNLOAD is set before execGet so download callbacks are accepted by
                    // onTransferProgress and onTransferCompleted.
                    this.state.set(State.DOWNLOAD);
                    if (!download.execGet(connectInfo, path)) {
                        if (listener != null) {
                            listener.onErrorStopped(ERROR_DOWNLOAD);
                        }
                        this.state.set(State.IDLE);
                    }
                } else {
                    if (null != listener) {
                        listener.onErrorStopped(ERROR_TRANSCODE);
                    }
                    this.state.set(State.IDLE);
                }
                break;
            case State.IDLE:
                // nothing.
                break;
            // In any other state, such as START, DOWNLOAD or FINISH, a completion ends the
            // transfer with ERROR_TRANSCODE.
            default:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_TRANSCODE);
                }
                this.state.set(State.IDLE);
                break;
        }
    }
    /**
     * Each progress reply in TRANSCODE sends the next status request straight away, which keeps
     * the polling loop going until a completion or error arrives.
     */
    protected void onStatusProgress(int progress, int max)
    {
        boolean ret = false;
        switch (this.state.get()) {
            case State.CANCEL:
                ret = this.cancel.exec(this.connectInfo);
                break;
            case State.TRANSCODE:
                if (null != this.listener) {
                    // progressInfo is updated only inside the listener check, so with no listener
                    // it stays at its reset values.
                    this.progressInfo.setTranscode(progress, max);
                    this.listener.onTranscodeProgress(progress, max);
                }
                ret = this.status.exec(this.connectInfo);
                break;
            case State.IDLE:
                // A late reply in IDLE is ignored; ret is forced true so no error is reported.
                ret = true;
                break;
            default:
                break;
        }
        if (false == ret) {
            if (null != listener) {
                listener.onErrorStopped(ERROR_TRANSCODE);
            }
            this.state.set(State.IDLE);
        }
    }

    /**
     * メモリの容量不足によるエラー
     */
    protected void onStatusSizeError()
    {
        // TRANSCODE reports ERROR_SIZE and every path ends in IDLE; in CANCEL the onStopped comes
        // later from onCancelAv.
        switch (this.state.get()) {
            case State.TRANSCODE:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_SIZE);
                }
                break;
            case State.CANCEL:
                this.cancel.exec(this.connectInfo);
                break;
            case State.IDLE:
                break;
            default:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_TRANSCODE);
                }
                break;
        }
        this.state.set(State.IDLE);
    }

    /**
     * Like the size error, except that no state gets ERROR_SIZE: any state other than CANCEL and
     * IDLE reports ERROR_TRANSCODE.
     */
    protected void onStatusError()
    {
        switch (this.state.get()) {
            case State.CANCEL:
                this.cancel.exec(this.connectInfo);
                break;
            case State.IDLE:
                break;
            default:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_TRANSCODE);
                }
                break;
        }
        this.state.set(State.IDLE);
    }
    /**
     * Unlike onStatusProgress, DOWNLOAD sends no new request here; ret is simply set true.
     */
    protected void onTransferProgress(int progress, int max) {
        boolean ret = false;
        switch (this.state.get()) {
            case State.CANCEL:
                ret = this.cancel.exec(this.connectInfo);
                break;
            case State.DOWNLOAD:
                if (null != listener) {
                    this.progressInfo.setDownload(progress, max);
                    listener.onDownloadProgress(progress, max);
                }
                ret = true;
                break;
            case State.IDLE:
                // In IDLE the running requests are aborted, and because ret stays false,
                // ERROR_DOWNLOAD is reported too.
                this.abort();
                break;
            // START, TRANSCODE or FINISH leave ret false, ending with ERROR_DOWNLOAD.
            default:
                break;
        }
        if (false == ret) {
            if (null != listener) {
                listener.onErrorStopped(ERROR_DOWNLOAD);
            }
            this.state.set(State.IDLE);
        }
    }
    /**
     * A finished download moves to FINISH and starts the media scan; the transfer is not complete
     * until onMediaScan.
     */
    protected void onTransferCompleted(File path, String type)
    {
        switch (this.state.get()) {
            case State.CANCEL:
                // The state stays CANCEL here; onCancelAv later reports onStopped and sets IDLE.
                this.cancel.exec(this.connectInfo);
                break;
            case State.DOWNLOAD:
                // FINISH is set before the scan so onMediaScan recognises a normal completion.
                this.state.set(State.FINISH);
                if (path != null) {
                    this.progressInfo.setDownloadReady(true);
                    this.mediaScanner.scan(path.getAbsolutePath(), type, new OnMediaScannerListenerImpl());
                } else {
                    if (null != listener) {
                        listener.onErrorStopped(ERROR_DOWNLOAD);
                    }
                    this.state.set(State.IDLE);
                }
                break;
            case State.IDLE:
                break;
            default:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_DOWNLOAD);
                }
                this.state.set(State.IDLE);
                break;
        }
    }
    /**
     * Reached when the download reports no file or no type; a pending stop still ends as
     * onStopped.
     */
    protected void onTransferFailed()
    {
        switch (state.get()) {
            case State.CANCEL:
                if (null != listener) {
                    listener.onStopped();
                }
                break;
            case State.DOWNLOAD:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_DOWNLOAD);
                }
                break;
            case State.IDLE:
                break;
            default:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_DOWNLOAD);
                }
                break;
        }
        this.state.set(State.IDLE);
    }
    /**
     * path is the one reported by the scanner and is what onDownloadCompleted passes on; a stop
     * during the scan ends as onStopped instead, even though the file was downloaded.
     */
    protected void onMediaScan(String path) {
        switch (this.state.get()) {
            case State.CANCEL:
                if (null != this.listener) {
                   this.listener.onStopped();
                }
                break;
            case State.FINISH:
                if (null != this.listener) {
                    this.listener.onDownloadCompleted(path);
                }
                break;
            case State.IDLE:
                break;
            default:
                if (null != listener) {
                    listener.onErrorStopped(ERROR_MEDIA);
                }
                break;
        }
        this.state.set(State.IDLE);
    }

    /**
     * Snapshot of transfer progress, filled from the progress callbacks; the copy constructor
     * duplicates all six fields.
     */
    public static class ProgressInfo {
        private int transcodeProgress;
        private int transcodeMax;
        private int downloadProgress;
        private int downloadMax;
        private boolean isDownloadReady;
        private boolean isScanCompleted;

        public ProgressInfo() {
            this.transcodeProgress = 0;
            this.transcodeMax = 0;
            this.downloadProgress = 0;
            this.downloadMax = 0;
            this.isDownloadReady = false;
            this.isScanCompleted = false;
        }
        public ProgressInfo(ProgressInfo org) {
            this.transcodeProgress = org.transcodeProgress;
            this.transcodeMax = org.transcodeMax;
            this.downloadProgress = org.downloadProgress;
            this.downloadMax = org.downloadMax;
            this.isDownloadReady = org.isDownloadReady;
            this.isScanCompleted = org.isScanCompleted;
        }
        public void init() {
            this.transcodeProgress = 0;
            this.transcodeMax = 0;
            this.downloadProgress = 0;
            this.downloadMax = 0;
            this.isDownloadReady = false;
            this.isScanCompleted = false;
        }
        public void setTranscode(int progress, int max) {
            this.transcodeProgress = progress;
            this.transcodeMax = max;
        }
        public void setDownload(int progress, int max) {
            this.downloadProgress = progress;
            this.downloadMax = max;
        }
        public void setDownloadReady(boolean isReady) {
            this.isDownloadReady = isReady;
        }
        public void setScanCompleted(boolean isCompleted) {
            this.isScanCompleted = isCompleted;
        }
        public boolean isDownloadReady() {
            return this.isDownloadReady;
        }
        public boolean isScanCompleted() {
            return this.isScanCompleted;
        }
        public int getTranscodeProgress() {
            return this.transcodeProgress;
        }
        public int getTranscodeMax() {
            return this.transcodeMax;
        }
        public int getDownloadProgress() {
            return this.downloadProgress;
        }
        public int getDownloadMax() {
            return this.downloadMax;
        }
    }

    /* **********************************************************

        inner classes

     * **********************************************************/

    private class OnStartAvListenerImpl implements StartAvTransfer.OnStartAvListener
    {
        @Override
        public void onStartAv(boolean isSuccess) {
            if (isSuccess) {
                CameraTransfer.this.onStartSuccess();
            } else {
                CameraTransfer.this.onStartFailed();
            }
        }
    }

    private class OnCancelAvListenerImpl implements CancelAvTransfer.OnCancelAvListener
    {
        @Override
        public void onCancelAv(boolean isSuccess) {
            if (true == isSuccess) {
                CameraTransfer.this.onCancelSuccess();
            } else {
                CameraTransfer.this.onCancelFailed();
            }
        }
    }

    private class OnAvTransferStatusListenerImpl implements GetAvTransferStatus.OnAvTransferStatusListener
    {

        @Override
        public void onAvTransferStatus(boolean isCompleted, int progress, int max, String path) {
            // isCompleted selects the completion branch with the file path; otherwise progress and
            // max are reported and the next poll is sent.
            if (isCompleted) {
                CameraTransfer.this.onStatusCompleted(path);
            } else {
                CameraTransfer.this.onStatusProgress(progress, max);
            }
        }
        @Override
        public void onAvTransferSizeError() {
            CameraTransfer.this.onStatusSizeError();
        }
        @Override
        public void onAvTransferError()
        {
            CameraTransfer.this.onStatusError();
        }
    }

    public class OnDownloadListenerImpl implements Download.OnDownloadListener {

        @Override
        public void onDownloadProgress(int progress, int max) {
            CameraTransfer.this.onTransferProgress(progress, max);
        }

        @Override
        public void onDownloadCompleted(File path, String type) {
            // A completion without a file or without a type is handled as a failed download.
            if (null != path && null != type) {
                CameraTransfer.this.onTransferCompleted(path, type);
            } else {
                CameraTransfer.this.onTransferFailed();
            }
        }
    }

    public class OnMediaScannerListenerImpl implements MediaScanner.Callback
    {

        @Override
        public void onMediaScannerCompleted(String path) {
            CameraTransfer.this.onMediaScan(path);
        }
    }
}
