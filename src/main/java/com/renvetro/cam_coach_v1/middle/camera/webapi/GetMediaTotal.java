/*
 * Asks the camera for its total number of media entries and a last-date string, through a POST to
 * the command path. Error callbacks, and any response without Result "Success", report -1 and
 * null, so a negative totalCount marks failure. ControlBase's handlers run first in each callback.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class GetMediaTotal extends ControlBase {
    private static final String TAG = "GetMediaTotal";
    private static final boolean D = false;

    public interface OnMediaTotalListener {
        void onMediaTotal(int totalCount, String lastDate);
    }

    private final OnMediaTotalListener listener;

    public GetMediaTotal(final HttpClientCommunication client, final OnMediaTotalListener listener) {
        super(client);
        this.listener = listener;
    }

    public boolean exec(final HttpConnectInfo info) {
        return super.execPost(info, CommandBuilder.toStringCmdPath(), CommandBuilder.toStringGetMediaTotal(), 0);
    }

    @Override
    public void onRequestError() {
        super.onRequestError();
        if (listener != null) {
            listener.onMediaTotal(-1, null);
        }
    }

    @Override
    public void onResponseError(final int errorCode) {
        super.onResponseError(errorCode);
        if (listener != null) {
            listener.onMediaTotal(-1, null);
        }
    }

    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        String contentString = getContentBody();
        final DataBundle resultData = new DataBundle();
        // These defaults remain when the body is null or the Result is not "Success"; on success
        // both values come straight from TotalCount and LastDate.
        int totalCount = -1;
        String lastDate = null;
        if (contentString != null) {
            // Stringの設定データをDataBundleに変換
            CommandParser.parse(contentString, resultData);
            if ("Success".equals(resultData.getString("Result"))) {
                totalCount = resultData.getInt("TotalCount");
                lastDate = resultData.getString("LastDate");
            }
        }
        if (listener != null) {
            listener.onMediaTotal(totalCount, lastDate);
        }
    }

}
