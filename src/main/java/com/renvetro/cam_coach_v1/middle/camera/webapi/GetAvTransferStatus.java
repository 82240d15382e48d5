/*
 * Asks the camera for its AV transfer status with a POST to the command path and routes the answer
 * to one of three listener methods. Each override first runs ControlBase's handler of the same
 * name; once the response is complete, getContentBody supplies the body for CommandParser. A
 * transport or HTTP error, or any Result other than "Success" or "SizeError", ends in
 * onAvTransferError.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class GetAvTransferStatus extends ControlBase {
    private static final String TAG = "GetAvTransferStatus";
    private static final boolean D = false;

    /**
     * When a listener is set, each client callback leads to exactly one call on it.
     */
    public interface OnAvTransferStatusListener {
        void onAvTransferStatus(boolean isReady, int progressNumerator, int progressDenominator, final String cloudPath);
        void onAvTransferError();
        void onAvTransferSizeError();
    }

    private final OnAvTransferStatusListener listener;

    public GetAvTransferStatus(final HttpClientCommunication client, final OnAvTransferStatusListener listener) {
        super(client);
        this.listener = listener;
    }

    /**
     * The returned flag comes from ControlBase.execPost; the status itself arrives only through
     * the listener.
     */
    public boolean exec(final HttpConnectInfo info) {
        return super.execPost(info, CommandBuilder.toStringCmdPath(), CommandBuilder.toStringGetAvTransferStatus(), 0);
    }

    @Override
    public void onRequestError() {
        super.onRequestError();
        if (listener != null) {
            listener.onAvTransferError();
        }
    }

    @Override
    public void onResponseError(final int errorCode) {
        super.onResponseError(errorCode);
        if (listener != null) {
            listener.onAvTransferError();
        }
    }

    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        String contentString = getContentBody();
        final DataBundle resultData = new DataBundle();
        // A null body skips parsing, so the Result checks below run against an empty bundle.
        if (contentString != null) {
            // Stringの設定データをDataBundleに変換
            CommandParser.parse(contentString, resultData);
        }
        // リスナー呼び出し
        if (null != listener) {
            if ("Success".equals(resultData.getString("Result"))) {
                // Progress is passed on as a raw numerator and denominator pair; no division
                // happens here.
                final boolean isReady = resultData.getBool("ReadyStatus");
                final int progressNumerator = resultData.getInt("ProgressNumerator");
                final int progressDenominator = resultData.getInt("ProgressDenominator");
                final String cloudPath = resultData.getString("Path");
                listener.onAvTransferStatus(isReady, progressNumerator, progressDenominator, cloudPath);
            } else if ("SizeError".equals(resultData.getString("Result"))) {
                listener.onAvTransferSizeError();
            } else {
                // 通信エラー等の場合
                listener.onAvTransferError();
            }
        }
    }
}
