/*
 * Sends a text request to a multicast address and passes each reply to a Callback from a
 * background thread. request turns the text into a datagram, and startThread creates a RequestImpl
 * whose MulticastSocket uses the target port, the receive timeout and the clamped TTL. The thread
 * sends the packet once per count and after each successful send receives until the socket times
 * out or is closed, passing each trimmed reply to onResponse. When the loop ends it clears itself
 * through stopThread and calls onFinished. The thread field is the shared state guarded by the
 * instance lock; while it is set, another request returns REQUEST_ERROR_STATE, and abort closes
 * the socket to end the work early.
 */
package com.renvetro.cam_coach_v1.platform.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * マルチキャスト要求送信/応答受信クライアント
 */
public class SimpleClient {
    /// ---------------------------------------------------------------------------
//  定数定義
/// ---------------------------------------------------------------------------
    /** ログタグ */
    private static final String TAG = "C3Z SimpleClient";
    /** デバッグログフラグ(true:有効/false:無効) */
    private static final boolean D = false;

    /**
     * Result codes of request: success, a request still running, socket creation failure, and
     * invalid parameters.
     */
    public static final int REQUEST_SUCCESS      =  0;
    public static final int REQUEST_ERROR_STATE  =  1;
    public static final int REQUEST_ERROR_SOCKET =  2;
    public static final int REQUEST_UNKNOWN      = -1;

/// ---------------------------------------------------------------------------
//  フィールド変数
/// ---------------------------------------------------------------------------
    /** 通信相手のアドレス */
    private final InetAddress address;
    /** 通信ポート */
    private final int port;
    /** 受信のタイムアウト */
    private final int timeoutMillis;
    /** 受信バッファのサイズ */
    private final int rxBufferSize;
    /** マルチキャストTimeToLive値 */
    private final int timeToLive;

    /**
     * May be null; both notifications are then skipped.
     */
    private final Callback callback;
    /**
     * 送受信処理スレッド
     */
    private RequestImpl thread;

/// ---------------------------------------------------------------------------
// 内部クラス
/// ---------------------------------------------------------------------------
    /** 受信イベント用コールバックインタフェース */
    public interface Callback{
        /** マルチキャスト受信コールバック **/
        public void onResponse(String response);
        /** マルチキャスト受信終了コールバック(正常時/エラー時も発生可) **/
        public void onFinished();
    }

    /** マルチキャスト送受信処理 */
    private class RequestImpl extends Thread{
        /**
         * The buffer size is fixed per request from rxBufferSize; bytes of a reply beyond it are
         * discarded by the datagram receive.
         */
        byte[] rxBuffer = new byte[rxBufferSize];
        DatagramPacket rxPacket = new DatagramPacket(rxBuffer, rxBuffer.length);
        DatagramPacket txPacket = null;
        MulticastSocket socket = null;
        int retryCount = 0;

        public RequestImpl(DatagramPacket tx, int retry)
                throws SocketException, IOException {
            this.txPacket = tx;
            this.retryCount = retry;

            // 送信設定
            socket = new MulticastSocket(this.txPacket.getPort());
            socket.setSoTimeout(timeoutMillis);
            socket.setTimeToLive(timeToLive);
        }

        @Override
        public void run(){

            // retryCount is the total number of sends; zero or a negative count sends nothing and
            // the thread goes straight to onFinished. Each pass waits for replies until a receive
            // times out, so a run lasts at least retryCount times the timeout.
            for(int i = 0; i < this.retryCount; i++){
                if(true == send()){
                    receive();
                }
            }
            // This thread is still alive here, so stopThread also closes the socket. It clears the
            // reference first, so onFinished may start a new request. After an abort the reference
            // may already be a newer request's, which is left running.
            synchronized (SimpleClient.this) {
                if (thread == this) {
                    stopThread();
                }
            }
            if(callback != null){
                callback.onFinished();
            }
        }

        public void abort(){
            // Zeroing the count stops further sends, and closing the socket makes a blocked
            // receive throw, so run proceeds to its finish steps.
            this.retryCount = 0;
            this.socket.close();
        }

        /**
         * マルチキャスト送信
         */
        private boolean send()
        {
            boolean ret = false;

            try {
                socket.send(this.txPacket);
                ret = true;
            } catch (SocketException e) {
            } catch (IOException e) {
            }
            return ret;
        }

        /**
         * マルチキャスト受信
         * 対向からのマルチキャスト受信を行う
         */
        private void receive()
        {
            try {
                while(true != socket.isClosed()) {
                    // Zeroing the buffer keeps bytes of an earlier, longer reply out of the next
                    // string; the trailing zero characters are then removed by trim.
                    Arrays.fill(this.rxPacket.getData(), (byte)0);
                    socket.receive(this.rxPacket);

                    // 受信データをコールバックへ通知
                    if(callback != null){
                        // The whole buffer is decoded with the platform default charset, not only
                        // the received length.
                        callback.onResponse(new String(this.rxPacket.getData()).trim());
                    }
                }
            } catch (IOException e) {
                // タイムアウト/クローズで受信終了
            }
        }
    }
/// ---------------------------------------------------------------------------
// コンストラクタ/デストラクタ
/// ---------------------------------------------------------------------------

    /**
     * コンストラクタ
     * @param addr IPv4のマルチキャストアドレス
     * @param pt マルチキャストポート
     * @param to マルチキャスト受信応答のタイムアウト時間(ミリ秒)
     * @param size 受信パケット格納バッファのサイズ
     * @param ttl TTL(Time To Live:マルチキャストの有効ホップ数)
     * @param cb 受信イベント用コールバック
     * @throws UnknownHostException 指定アドレスの解決が行えない場合
     */
    public SimpleClient(
            String addr, int pt, int to, int size, int ttl, Callback cb
    ) throws UnknownHostException {
        // A null address is reported as UnknownHostException, as a name that cannot be resolved
        // is; getByName may also perform a DNS lookup.
        if(addr == null){
            this.address = null;
            throw new UnknownHostException();
        }
        this.address = InetAddress.getByName(addr);

        this.port = pt;
        this.timeoutMillis = to;
        this.rxBufferSize = size;

        // マルチキャストTimeToLive値のチェック(1Byte.minmax範囲)
        if(ttl < 0){
            ttl = 0;
        }else if(ttl > 255){
            ttl = 255;
        }
        this.timeToLive = ttl;

        this.callback = cb;
        this.thread = null;
    }

/// ---------------------------------------------------------------------------
// メソッド
/// ---------------------------------------------------------------------------
    /**
     * 要求を送信して以下の応答受信処理を行います。
     *     1.Socket(MulticastSocket)の生成
     *     2.要求送信(指定回数の送信を実施)
     *     3.応答受信(受信タイムアウトまで実施)
     * 以下の場合は即時にエラー復帰します。
     * 要求データが空の場合
     * 前回の要求送信処理が終了していない場合
     * @param req        通信要求
     * @param retryCount 通信要求送信のリトライ回数
     * @return REQUEST_SUCCESS:要求送信処理の開始に成功
     * 　　　 REQUEST_ERROR_STATE:前回の処理が終了していない
     * 　　　 REQUEST_ERROR_SOCKET:Socket生成に失敗
     * 　　　 REQUEST_UNKNOWN:パラメータ不正
     */
    public int request(String req, int retryCount){
        int ret = REQUEST_UNKNOWN;
        // パラメータチェック
        if(req == null || req.length() <= 0 || address == null){
            return ret;
        }

        // 要求送信とSocketの生成
        byte[] request = req.getBytes();
        DatagramPacket txPacket = new DatagramPacket(request, request.length, address, port);
        // Preset so that an IllegalThreadStateException, which is caught without action below,
        // returns REQUEST_ERROR_STATE.
        ret = REQUEST_ERROR_STATE;
        try {
            boolean isStarted = startThread(txPacket, retryCount);
            if(true == isStarted){
                ret = REQUEST_SUCCESS;

            }else{
                ret = REQUEST_ERROR_STATE;
            }
        } catch (IllegalThreadStateException e) {
            // ステートエラーは例外スローせずに復帰
        } catch (IOException e) {
            // Creating or configuring the MulticastSocket in the RequestImpl constructor failed;
            // no thread was stored.
            ret = REQUEST_ERROR_SOCKET;
        }
        return ret;
    }

    /**
     * 通信中断(応答受信処理を中断)
     */
    public void abort(){
        // The thread still calls onFinished afterwards, and its own stopThread call is skipped
        // because the reference no longer points to it.
        stopThread();
    }

/// ---------------------------------------------------------------------------
// アクセッサ/ミューテータ
/// ---------------------------------------------------------------------------
    /** アクセッサ(応答受信処理の開始) */
    private synchronized boolean startThread(
            DatagramPacket txPacket, int retryCount)
            throws SocketException, IOException {
        boolean ret = false;
        // A non-null reference means the previous request has not finished, so false is returned
        // and the caller reports REQUEST_ERROR_STATE.
        if(this.thread == null) {
            // ステート正常で応答受信処理開始
            this.thread = new RequestImpl(txPacket, retryCount);
            this.thread.start();
            ret = true;
        }
        return ret;
    }
    /** アクセッサ(クリア/応答受信処理):スレッドセーフ */
    private synchronized void stopThread() {

        if(this.thread != null) {
            if(this.thread.isAlive() == true) {
                // 実行中の場合のみ中断を使用
                this.thread.abort();
            }
            this.thread = null;
        }
    }
}
