/*
 * Requests information on a run of media entries starting at an index and returns it as a
 * DataBundle array, one bundle per entry. exec records the requested count before posting, and
 * onResponseCompleted uses that count as the upper bound for the array size.
 * CommandParser.getMediaInfoArray then fills the entries, guided by the response's RequestType.
 * Errors, a Result other than "Success", or an out-of-range count all give the listener null.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

public class GetMediaInfo extends ControlBase {
    private static final String TAG = "GetMediaInfo";
    private static final boolean D = false;

    public interface OnMediaInfoListener {
        void onMediaInfo(DataBundle[] result);
    }

    private final OnMediaInfoListener listener;
    /**
     * Written by each exec and read when the response completes, so requests must not overlap if
     * the bound is to match its own request.
     */
    private int requestedCount;

    public GetMediaInfo(final HttpClientCommunication client, final OnMediaInfoListener listener) {
        super(client);
        this.listener = listener;
    }

    /**
     * Single-entry form: asks for one entry at index.
     */
    public boolean exec(final HttpConnectInfo info, final int index) {
        return exec(info, index, 1);
    }

    public boolean exec(final HttpConnectInfo info, final int index, final int count) {
        requestedCount = count;
        return super.execPost(info, CommandBuilder.toStringCmdPath(), CommandBuilder.toStringGetMediaInfo(index, count), 0);
    }

    @Override
    public void onRequestError() {
        super.onRequestError();
        if (listener != null) {
            listener.onMediaInfo(null);
        }
    }

    @Override
    public void onResponseError(final int errorCode) {
        super.onResponseError(errorCode);
        if (listener != null) {
            listener.onMediaInfo(null);
        }
    }

    @Override
    public void onResponseCompleted() {
        super.onResponseCompleted();
        String contentString = getContentBody();
        final DataBundle resultData = new DataBundle();
        DataBundle[] info = null;
        if (contentString != null) {
            // Stringの設定データをDataBundleに変換
            CommandParser.parse(contentString, resultData);
            if ("Success".equals(resultData.getString("Result"))) {
                // メディア情報を詰める配列を生成
                final int count = resultData.getInt("ResCount");
                // The array is built only when ResCount lies between 1 and the requested count.
                // For example, asking for 5 and receiving ResCount 3 gives an array of 3, while
                // ResCount 0 or 6 leaves info null.
                if (count > 0 && count <= requestedCount) {
                    info = new DataBundle[count];
                    for (int i = 0; i < count; i++) {
                        // Every slot gets its own empty bundle so that getMediaInfoArray can fill
                        // the array in place.
                        info[i] = new DataBundle();
                        info[i].clear();
                    }
                }
                // メディア情報を設定データから変換し、メディア情報の配列に詰める(JSON⇔DataBundle変換を気をつけながらやらないといけない)
                if (info != null) {
                    CommandParser.getMediaInfoArray(contentString, resultData.getString("RequestType"), info);
                }
            }
        }
        if (listener != null) {
            listener.onMediaInfo(info);
        }
    }
}
