/*
 * Registers one saved media file with the Android media scanner and reports the resulting content
 * URI through a Callback. scan stores the path, MIME type and callback, creates a
 * MediaScannerConnection with this object as its client, and calls connect(). The system then
 * calls onMediaScannerConnected, which issues scanFile, and later onScanCompleted, which forwards
 * the URI string (or null) to the callback, disconnects and clears all state. A non-null
 * connection marks a scan in progress, so each instance runs at most one scan at a time. Field
 * access goes through synchronized accessors so that scan and the scanner callbacks share one
 * lock.
 */
package com.renvetro.cam_coach_v1.platform.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * メディアスキャナ
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

/// ---------------------------------------------------------------------------
//  定数定義
/// ---------------------------------------------------------------------------
    private static final String TAG = "C3Z MediaScanner";
    private static final boolean D = false;
/// ---------------------------------------------------------------------------
//  フィールド変数
/// ---------------------------------------------------------------------------
    /**
     * コンテキスト
     */
    private final Context context;

    /**
     * メディアスキャンの接続
     */
    private MediaScannerConnection connection;

    /**
     * 保存済みメディアのパス
     */
    private String savePath;

    /**
     * 保存メディアのMIME Type
     */
    private String mimeType;

    /**
     * 完了通知用コールバック
     */
    private Callback callback;

/// ---------------------------------------------------------------------------
// 内部クラスの定義
/// ---------------------------------------------------------------------------
    /**
     * メディアスキャンの完了を受け取るコールバック
     */
    public interface Callback{
        /**
         * 完了時のコールバック
         * @param uri スキャンに成功した保存済みメディアのURI(nullの場合は失敗)
         */
        public void onMediaScannerCompleted(String uri);
    }


/// ---------------------------------------------------------------------------
// コンストラクタ/デストラクタ
/// ---------------------------------------------------------------------------

    /**
     * コンストラクタ
     * @param cont メディアスキャンに使用するコンテキスト
     * @throws IllegalArgumentException
     */
    public MediaScanner(Context cont) throws IllegalArgumentException{
        // The context is required to build each MediaScannerConnection, so a null one is rejected
        // at once.
        if(cont == null){
            throw new IllegalArgumentException();
        }
        this.context = cont;

        // メンバ初期化
        this.connection = null;
        this.savePath = null;
        this.mimeType = null;
        this.callback = null;
    }

/// ---------------------------------------------------------------------------
// メソッド
/// ---------------------------------------------------------------------------
    /**
     * スキャンを開始します.
     * @param path 保存済みメディアのフルパス
     * @param mimeType 保存メディアのMIME Type
     * @param cb スキャンの完了コールバック(nullも可)
     * @return true:スキャン開始成功、false:スキャン開始失敗(パラメータ不正、既に開始済み)
     */
    public boolean scan(String path, String mimeType,
                        Callback cb) {
        boolean ret = false;
        // A non-null connection means a scan is still pending, so a second call before
        // onScanCompleted returns false and keeps the first scan's settings.
        if((getConnection() ==  null)
                && path != null && mimeType != null){
            setConnection(path, mimeType, cb);
            MediaScannerConnection connectionTemp = getConnection();
            if(connectionTemp != null){
                // スキャン開始
                connectionTemp.connect();
                // True only means the connection was requested; the scan result arrives later
                // through the callback, with a null URI on failure.
                ret = true;
            }else{
                clearConnection();
            }
        }
        return ret;
    }

/// ---------------------------------------------------------------------------
// コールバック用メソッド
/// ---------------------------------------------------------------------------
    /**
     * メディアスキャンの接続完了通知.
     */
    @Override
    public void onMediaScannerConnected() {
        // The path and MIME type passed to scanFile are the ones stored by setConnection during
        // scan.
        MediaScannerConnection connectionTemp = getConnection();
        if(connectionTemp != null){
            // スキャン開始
            connectionTemp.scanFile(savePath, mimeType);
        }
    }

    /**
     * メディアスキャンの完了通知.
     *
     * @param path 保存済みメディアのフルパス
     * @param uri スキャンに成功した場合のみ指定される
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // While a scan is active the callback is never null, because setConnection substitutes a
        // no-op one; it is null only after clearConnection.
        Callback callbackTemp = getCallback();

        if(callbackTemp != null){
            // 呼び出し元コールバック
            if(uri != null){
                callbackTemp.onMediaScannerCompleted(uri.toString());
            }else{
                // A null URI from the scanner is passed on as null, which the Callback contract
                // treats as failure.
                callbackTemp.onMediaScannerCompleted(null);
            }
        }

        // The callback runs before the connection is cleared, so calling scan from inside
        // onMediaScannerCompleted returns false; a new scan can start only after this method
        // returns.
        MediaScannerConnection connectionTemp = getConnection();
        if(connectionTemp != null){
            // 接続解除
            connectionTemp.disconnect();
        }
        clearConnection();
    }

/// ---------------------------------------------------------------------------
// アクセッサ(スレッドセーフ)
/// ---------------------------------------------------------------------------

    /**
     * アクセッサ(set/各パラメータ/コールバック):スレッドセーフ.
     * @param path 保存済みメディアのフルパス
     * @param mimeType 保存メディアのMIME Type
     * @param cb スキャンの完了コールバック(nullも可)
     */
    private synchronized void setConnection(String path, String mimeType,
                                Callback cb) {
        // Passing this as the client routes the connected and completed notifications back to this
        // instance.
        this.connection = new MediaScannerConnection(this.context, this);
        if(cb !=  null){
            this.callback = cb;
        }else{
            // コールバック未設定時はnullオブジェクトを設定
            this.callback = new Callback() {
                @Override
                public void onMediaScannerCompleted(String uri) {
                    // NOP
                }
            };
        }
        this.savePath = new String(path);
        this.mimeType = new String(mimeType);
    }

    /**
     * アクセッサ(get/接続):スレッドセーフ.
     * @return スキャン用接続インスタンス
     */
    private synchronized MediaScannerConnection getConnection(){
        return this.connection;
    }

    /**
     * アクセッサ(クリア/スキャン情報):スレッドセーフ
     */
    private synchronized void clearConnection() {
        // 接続情報
        if(connection != null) {
            // すべて未設定状態へクリア
            this.connection = null;
        }
        this.savePath = null;
        this.mimeType = null;
        this.callback = null;
    }

    /**
     * アクセッサ(get/コールバック):スレッドセーフ.
     * @return スキャンの完了コールバック
     */
    private synchronized Callback getCallback(){
        return this.callback;
    }
}
