/*
 * Sends a GET to the hello path and gives the listener the parsed response body as a DataBundle.
 * Unlike its sibling commands, its callbacks never call ControlBase's handlers. It keeps one
 * resultData bundle, clears it at the start of every callback and hands that same instance to the
 * listener. HTTP 503 goes to onErrorSession instead of onHello.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;

import java.net.HttpURLConnection;

public class Hello extends ControlBase {
    private static final String TAG = "Hello";
    private static final boolean D = false;

    public interface OnHelloListener {
        void onHello(DataBundle response);
        void onErrorSession();
    }

    private final OnHelloListener listener;
    /**
     * The same instance is passed on every success, so a listener that keeps the reference will
     * see it cleared and refilled by the next response.
     */
    private final DataBundle resultData;

    public Hello(final HttpClientCommunication client, final OnHelloListener listener) {
        super(client);
        this.listener = listener;
        resultData = new DataBundle();
    }

    public synchronized boolean exec(final HttpConnectInfo info) {
        return super.execGet(info, CommandBuilder.toStringHelloPath(), 0);
    }

    @Override
    public void onRequestError() {
        resultData.clear();
        if (listener != null) {
            listener.onHello(null);
        }
    }

    @Override
    public void onResponseError(final int errorCode) {
        resultData.clear(); // データの初期化

        // 503はセッションエラーとして通知
        if ( errorCode == HttpURLConnection.HTTP_UNAVAILABLE ) {
            if (listener != null) {
                listener.onErrorSession();
            }
            return;
        }

        if (listener != null) {
            listener.onHello(null);
        }
    }

    // 正常応答の通知
    @Override
    public void onResponseCompleted() {
        String contentString;
        resultData.clear(); // データの初期化
        contentString = getContentBody();
        if (contentString != null) {
            // Stringの設定データをDataBundleに変換
            CommandParser.parse(contentString, resultData);
        }
        if (listener != null) {
            // On a completed response the listener always gets this non-null bundle, which is
            // empty when the body was null; null comes only from the error callbacks.
            listener.onHello(resultData);
        }
    }

}
