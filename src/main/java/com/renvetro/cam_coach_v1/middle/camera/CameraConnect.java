/*
 * Drives one camera connection through a state machine. init stores the host, port and credentials
 * and moves to DISCONNECTED. connect sends a session-start request, then a hello request once the
 * start completes. A valid hello reply starts the session-continue chain and reports the
 * connection as made. Each asynchronous request answers through an inner listener that forwards to
 * one protected callback, which moves the state and notifies OnConnectStateListener. Failures,
 * disconnect and deinit end the session with a session-finish request, and its completion releases
 * all pooled connections and settles the state.
 */
package com.renvetro.cam_coach_v1.middle.camera;

import com.renvetro.cam_coach_v1.middle.camera.connect.Connections;
import com.renvetro.cam_coach_v1.middle.camera.connect.SessionContinue;
import com.renvetro.cam_coach_v1.middle.camera.connect.SessionFinish;
import com.renvetro.cam_coach_v1.middle.camera.connect.SessionStart;
import com.renvetro.cam_coach_v1.middle.camera.webapi.CommandParser;
import com.renvetro.cam_coach_v1.middle.camera.webapi.Hello;
import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;
import com.renvetro.cam_coach_v1.utils.StateMachine;

public class CameraConnect {
	public static final String TAG = "C3Z CameraConnect";
	public static final boolean D = false;

	/**
	 * The hello reply's CamVer must equal this exactly; any other value makes the connection fail
	 * with ERROR_VERSION.
	 */
	private static final int VALID_VERSION = 4;

	public static final int SUCCESS = 1; /** カメラ接続に成功した */
	public static final int ERROR_REQUEST = -1; /** カメラ接続に失敗した */
	public static final int ERROR_AUTH = -2; /** カメラ接続時に認証に失敗した */
	public static final int ERROR_VERSION = -3; /** カメラ接続時にカメラのバージョンが対応外だった */
	public static final int ERROR_SESSION = -4; /** カメラ接続時にセッションエラーを受け取った */
	public static final int ERROR_DIRECT = -5; /** カメラ接続時にWifiDirectが対応外だった */

	/**
	 * START holds before init and after deinit has finished; INIT holds only inside init.
	 */
	private static interface State {
		public static final int START = 0;
		public static final int INIT = 1;
		public static final int DISCONNECTED = 2;
		public static final int CONNECTING_START = 3;
		public static final int CONNECTING_HELLO = 4;
		public static final int CONNECTED = 5;
		public static final int DISCONNECTING = 6;
		public static final int DEINIT_DISCONNECTING = 7;
		public static final int DEINIT = 8;
	}

	public interface OnConnectStateListener {
		/**
		 * カメラとの接続に失敗した。
		 * 
		 * @param errorNo
		 */
		public void onConnectFailed(int errorNo);

		/**
		 * カメラとの接続が完了した。
		 */
		public void onConnected();

		/**
		 * カメラとの通信が切断された。
		 */
		public void onDisconnected();

		/**
		 * 終了処理が完了した。
		 */
		public void onDeinitCompleted();
	}

	private final HttpConnectInfo connectInfo = new HttpConnectInfo();
	private final Connections connections = new Connections();
	/**
	 * The boolean returned by set(INIT, START) decides whether init goes on.
	 */
	private final StateMachine state = new StateMachine(State.START);
	/**
	 * Receives a copy of the entries of the last successful hello reply; it is cleared on every
	 * reply, including failed ones.
	 */
	private final DataBundle helloData = new DataBundle();

	private final OnSessionStartListenerImpl onSessionStartListenerImpl = new OnSessionStartListenerImpl();
	private final OnSessionContinueListenerImpl onSessionContinueListenerImpl = new OnSessionContinueListenerImpl();
	/**
	 * The delay passed to SessionContinue.exec for every keep-alive after the first, which
	 * onHelloReceived sends with 0.
	 */
	private static final int DELAY_MILLIS = 5000;
	private final OnSessionFinishListenerImpl onSessionFinishListenerImpl = new OnSessionFinishListenerImpl();
	private final OnHelloListenerImpl onHelloListenerImpl = new OnHelloListenerImpl();

	private OnConnectStateListener connectListener = null;

	private SessionStart sessionStart = null;
	private SessionContinue sessionContinue = null;
	private SessionFinish sessionFinish = null;
	private Hello hello = null;

	public CameraConnect() {
		super();
		clearConnectInfo();
	}

	/**
	 * Returns false and changes nothing when the state transition is refused; otherwise it drops
	 * any request objects, keeps the listener and ends in DISCONNECTED.
	 */
	public boolean init(String hostName, int portNumber, String authUser,
			String authPass, OnConnectStateListener l) {
		boolean ret = false;
		if (state.set(State.INIT, State.START)) {
			this.setConnectInfo(hostName, portNumber, authUser, authPass);
			this.connections.init();
			this.sessionStart = null;
			this.sessionContinue = null;
			this.sessionFinish = null;
			this.hello = null;
			this.connectListener = l;
			state.set(State.DISCONNECTED);
			ret = true;
		}
		return ret;
	}

	/**
	 * Calls itself to step through the states. From DISCONNECTED it sets DEINIT and recurses into
	 * the cleanup at once. From CONNECTED it sets DEINIT_DISCONNECTING and sends a finish request;
	 * when that completes, onFinishCompleted calls deinit again, which reaches DEINIT and the
	 * cleanup. From DISCONNECTING it only relabels the state, because a finish request is already
	 * running. In START nothing happens.
	 */
	public void deinit() {
		switch (state.get()) {
		case State.INIT:
		case State.DISCONNECTED:
		case State.CONNECTING_START:
			state.set(State.DEINIT);
			deinit();
			break;
		case State.CONNECTING_HELLO:
		case State.CONNECTED:
			state.set(State.DEINIT_DISCONNECTING);
			execSessionFinish();
			break;
		case State.DISCONNECTING:
			state.set(State.DEINIT_DISCONNECTING);
			break;
		case State.DEINIT_DISCONNECTING:
			state.set(State.DEINIT);
			break;
		// Final step: all requests are aborted and the pool is shut down. The listener is told
		// once and then dropped, so a later init must pass it again.
		case State.DEINIT:
			this.abortAll();
			this.clearConnectInfo();
			this.connections.deinit();
			state.set(State.START);
			if (this.connectListener != null) {
				this.connectListener.onDeinitCompleted();
				this.connectListener = null;
			}
			break;
		}
	}

	/**
	 * Connects with the credentials stored by init.
	 */
	public boolean connect() {
		return connect(null, null);
	}

	/**
	 * Acts only in DISCONNECTED. A non-null credential replaces the stored one and a null one
	 * keeps it. Returns false when not disconnected or when the start request could not be sent.
	 */
	public boolean connect(String authUser, String authPass) {
		boolean ret = false;
		if (state.isThisState(State.DISCONNECTED)) {
			state.set(State.CONNECTING_START);
			if (authUser != null) {
				this.connectInfo.user = new String(authUser);
			}
			if (authPass != null) {
				this.connectInfo.pass = new String(authPass);
			}
			ret = execSessionStart();
		}
		return ret;
	}

	/**
	 * While only the start request is pending, no session exists yet, so the request is aborted
	 * and the failure is reported here. Once the hello phase or the connection is reached, a
	 * finish request is sent instead, and onFinishCompleted then reports onDisconnected from
	 * DISCONNECTING. Any other state is ignored.
	 */
	public void disconnect() {
		switch (state.get()) {
		case State.CONNECTING_START:
			this.abortAll();
			state.set(State.DISCONNECTED);

			if (this.connectListener != null) {
				this.connectListener.onConnectFailed(ERROR_REQUEST);
			}
			break;
		case State.CONNECTING_HELLO:
		case State.CONNECTED:
			state.set(State.DISCONNECTING);
			// abortAll also drops any pending finish, so execSessionFinish builds a new
			// SessionFinish.
			this.abortAll();
			execSessionFinish();
			break;
		default:
			break;
		}
	}

	public boolean isConnected() {
		boolean ret = state.isThisState(State.CONNECTED);
		return ret;
	}

	/**
	 * True during both connecting phases: waiting for the start reply or for the hello reply.
	 */
	public boolean isConnecting() {
		boolean ret = state.isThisState(State.CONNECTING_START);
		if (ret == false) {
			ret = state.isThisState(State.CONNECTING_HELLO);
		}
		return ret;
	}

	/**
	 * Returns a new object built from the stored info, not the field itself.
	 */
	public HttpConnectInfo getConnectInfo() {
		HttpConnectInfo ret = new HttpConnectInfo(this.connectInfo);
		return ret;
	}

	/**
	 * Each get/release pair works on one named slot of the Connections pool; onFinishCompleted
	 * releases every slot when a session ends.
	 */
	public HttpClientCommunication getStatusConnection() {
		return this.connections.get(Connections.STATUS);
	}

	public void releaseStatusConnection() {
		this.connections.release(Connections.STATUS);
	}

	public HttpClientCommunication getControlConnection() {
		return this.connections.get(Connections.CONTROLLER);
	}

	public void releaseControlConnection() {
		this.connections.release(Connections.CONTROLLER);
	}

	public HttpClientCommunication getDownloaderConnection() {
		return this.connections.get(Connections.DOWNLOADER);
	}

	public void releaseDownloaderConnection() {
		this.connections.release(Connections.DOWNLOADER);
	}

	public HttpClientCommunication getMJpegConnection() {
		return this.connections.get(Connections.MJPEG);
	}

	public void releaseMJpegConnection() {
		this.connections.release(Connections.MJPEG);
	}

	public HttpClientCommunication getTaggingStateConnection() {
		return this.connections.get(Connections.TAGGING_STATE);
	}

	public void releaseTaggingStateConnection() {
		this.connections.release(Connections.TAGGING_STATE);
	}

	public int getState() {
		int ret = state.get();
		return ret;
	}

	/**
	 * Drops the finished start request and its connection before sending hello. If hello cannot be
	 * sent, the failure is reported here. The finish request then completes from CONNECTING_HELLO,
	 * which only sets DISCONNECTED, so onDisconnected is not reported as well.
	 */
	protected void onStartCompleted() {
		abortSessionStart();
		// The camera has opened the session, so from here a failure or a disconnect finishes it.
		state.set(State.CONNECTING_HELLO);
		boolean ret = execHello();
		if (ret == false) {
			abortHello();
			if (this.connectListener != null) {
				this.connectListener.onConnectFailed(ERROR_REQUEST);
			}
			execSessionFinish();
		}
	}

	/**
	 * A start failure that arrives after disconnect or deinit has moved the state is ignored.
	 */
	protected void onStartFailed() {
		if (state.isThisState(State.CONNECTING_START)) {
			abortSessionStart();
			state.set(State.DISCONNECTED);

			if (this.connectListener != null) {
				this.connectListener.onConnectFailed(ERROR_REQUEST);
			}
		}
	}

	protected void onStartFailedAuth() {
		abortSessionStart();
		state.set(State.DISCONNECTED);

		if (this.connectListener != null) {
			this.connectListener.onConnectFailed(ERROR_AUTH);
		}
	}

	/**
	 * Each successful keep-alive schedules the next one with DELAY_MILLIS, but only while
	 * CONNECTED, so any state change stops the chain. If the next keep-alive cannot be sent, the
	 * session is finished, and that completion reports onDisconnected.
	 */
	protected void onContinueCompleted() {
		if (state.isThisState(State.CONNECTED)) {
			boolean ret = execSessionContinue(DELAY_MILLIS);
			if (ret == false) {
				abortSessionContinue();
				execSessionFinish();
			}
		}
	}

	/**
	 * The request is always dropped, but the session is finished only when connected.
	 */
	protected void onContinueFailed() {
		abortSessionContinue();
		if (state.isThisState(State.CONNECTED)) {
			execSessionFinish();
		}
	}

	/**
	 * Runs after a finish whether it succeeded or failed. In the connecting states the failure has
	 * already been reported, so they go to DISCONNECTED without a callback. CONNECTED and
	 * DISCONNECTING report onDisconnected. The two deinit states carry the deinit sequence on.
	 */
	protected void onFinishCompleted() {
		abortSessionFinish();
		this.connections.releaseAll();

		switch (state.get()) {
		case State.START:
		case State.DISCONNECTED:
			break;
		case State.INIT:
			state.set(State.DISCONNECTED);
			break;
		case State.CONNECTING_START:
		case State.CONNECTING_HELLO:
			state.set(State.DISCONNECTED);
			break;
		case State.CONNECTED:
		case State.DISCONNECTING:
			state.set(State.DISCONNECTED);
			if (this.connectListener != null) {
				this.connectListener.onDisconnected();
			}
			break;
		case State.DEINIT_DISCONNECTING:
		case State.DEINIT:
			deinit();
		default:
			// 不明な状態管理の状態の場合は、deinit()する
			deinit();
			break;
		}
	}

	/**
	 * Example: a successful reply with CamVer 4 and WiFiDirect true starts the first keep-alive
	 * with delay 0 and reports connected. A reply with CamVer 3 gives ERROR_VERSION, so
	 * onConnectFailed(-3) is called and a finish request is sent. A null reply or an unrecognised
	 * error gives ERROR_REQUEST, and a session error gives ERROR_SESSION.
	 */
	protected void onHelloReceived(DataBundle data) {
		abortHello();
		this.helloData.clear();

		int errorNo = SUCCESS;

		if (data != null) {
			if (CommandParser.isSuccess(data)) {
				this.helloData.putAll(data);

				int version = data.getInt("CamVer");
				if (VALID_VERSION == version) {
					if (true == data.getBool("WiFiDirect")) {
						boolean ret = execSessionContinue(0);
						if (ret == false) {
							abortSessionContinue();
							errorNo = ERROR_REQUEST;
						}
					} else {
						errorNo = ERROR_DIRECT;
					}
				} else {
					errorNo = ERROR_VERSION;
				}
			} else if (CommandParser.isErrorSession(data)) {
				errorNo = ERROR_SESSION;
			} else {
				errorNo = ERROR_REQUEST;
			}
		} else {
			errorNo = ERROR_REQUEST;
		}

		// CONNECTED is set only after the first keep-alive was sent; onContinueCompleted needs
		// this state to schedule the next one.
		if (errorNo == SUCCESS) {
			state.set(State.CONNECTED);

			if (this.connectListener != null) {
				this.connectListener.onConnected();
			}
		} else {
			if (this.connectListener != null) {
				this.connectListener.onConnectFailed(errorNo);
			}
			execSessionFinish();
		}
	}

	/**
	 * The camera reported a session error for hello, so the failure is reported and the session is
	 * finished.
	 */
	protected void onHelloSessionError() {
		abortHello();
		if (this.connectListener != null) {
			this.connectListener.onConnectFailed(ERROR_SESSION);
		}
		execSessionFinish();
	}

	/**
	 * Does nothing here; being protected, it can be overridden by a subclass.
	 */
	protected void onCameraModeChanged(DataBundle data) {
	}

	/**
	 * These inner classes only forward each request callback to the matching protected method of
	 * the enclosing instance.
	 */
	private class OnSessionStartListenerImpl implements
			SessionStart.OnSessionStartListener {

		@Override
		public void onSessionStartCompleted() {
			CameraConnect.this.onStartCompleted();
		}

		@Override
		public void onSessionStartFailed() {
			CameraConnect.this.onStartFailed();
		}

		@Override
		public void onSessionStartAuthError() {
			CameraConnect.this.onStartFailedAuth();
		}
	}

	private class OnSessionContinueListenerImpl implements
			SessionContinue.OnSessionContinueListener {

		@Override
		public void onSessionContinueSuccess() {
			CameraConnect.this.onContinueCompleted();
		}

		@Override
		public void onSessionContinueFailed() {
			CameraConnect.this.onContinueFailed();
		}
	}

	/**
	 * Success and failure both lead to onFinishCompleted, so even a failed finish releases the
	 * connections and settles the state.
	 */
	private class OnSessionFinishListenerImpl implements
			SessionFinish.OnSessionFinishListener {

		@Override
		public void onSessionFinishSuccess() {
			CameraConnect.this.onFinishCompleted();
		}

		@Override
		public void onSessionFinishFailed() {
			CameraConnect.this.onFinishCompleted();
		}
	}

	private class OnHelloListenerImpl implements Hello.OnHelloListener {

		@Override
		public void onHello(DataBundle helloData) {
			CameraConnect.this.onHelloReceived(helloData);
		}

		@Override
		public void onErrorSession() {
			CameraConnect.this.onHelloSessionError();
		}
	}

	/**
	 * Reuses the pending SessionStart or builds one on the SESSION_START connection.
	 * abortSessionStart clears the field, so the next attempt builds a new one.
	 */
	private synchronized boolean execSessionStart() {
		if (this.sessionStart == null) {
			this.sessionStart = new SessionStart(
					this.connections.get(Connections.SESSION_START),
					this.onSessionStartListenerImpl);
		}
		boolean ret = this.sessionStart.exec(this.connectInfo);
		return ret;
	}

	private synchronized void abortSessionStart() {
		if (this.sessionStart != null) {
			this.sessionStart.abort();
			this.sessionStart = null;

			this.connections.release(Connections.SESSION_START);
		}
	}

	private synchronized boolean execSessionContinue(int delayMillis) {
		if (this.sessionContinue == null) {
			this.sessionContinue = new SessionContinue(
					this.connections
							.get(Connections.SESSION_CONTINUE),
					this.onSessionContinueListenerImpl);
		}
		boolean ret = this.sessionContinue.exec(this.connectInfo, delayMillis);
		return ret;
	}

	private synchronized void abortSessionContinue() {
		if (this.sessionContinue != null) {
			this.sessionContinue.abort();
			this.sessionContinue = null;

			this.connections.release(Connections.SESSION_CONTINUE);
		}
	}

	/**
	 * Stops the keep-alive chain and any pending start, and releases their connections, before the
	 * finish request is sent.
	 */
	private synchronized boolean execSessionFinish() {
		if (this.sessionContinue != null) {
			this.sessionContinue.abort();
			this.sessionContinue = null;

			this.connections.release(Connections.SESSION_CONTINUE);
		}
		if (this.sessionStart != null) {
			this.sessionStart.abort();
			this.sessionStart = null;

			this.connections.release(Connections.SESSION_START);
		}

		if (this.sessionFinish == null) {
			this.sessionFinish = new SessionFinish(
					this.connections.get(Connections.SESSION_FINISH),
					this.onSessionFinishListenerImpl);
		}
		boolean ret = this.sessionFinish.exec(this.connectInfo);
		return ret;
	}

	private synchronized void abortSessionFinish() {
		if (this.sessionFinish != null) {
			this.sessionFinish.abort();
			this.sessionFinish = null;

			this.connections.release(Connections.SESSION_FINISH);
		}
	}

	private synchronized boolean execHello() {
		if (this.hello == null) {
			this.hello = new Hello(this.connections
					.get(Connections.HELLO), this.onHelloListenerImpl);
		}
		boolean ret = this.hello.exec(this.connectInfo);
		return ret;
	}

	private synchronized void abortHello() {
		if (this.hello != null) {
			this.hello.abort();
			this.hello = null;
		}
	}

	/**
	 * Drops every request object; this is used before a forced disconnect and in the final deinit
	 * step.
	 */
	private synchronized void abortAll() {
		abortSessionStart();
		abortSessionContinue();
		abortSessionFinish();
		abortHello();
	}

	/**
	 * The scheme is always http. Null arguments are stored as null and the others as new String
	 * objects.
	 */
	private void setConnectInfo(String hostName, int portNumber,
			String authUser, String authPass) {
		this.connectInfo.scheme = "http";
		if (hostName != null) {
			this.connectInfo.host = new String(hostName);
		} else {
			this.connectInfo.host = null;
		}
		this.connectInfo.port = portNumber;
		if (authUser != null) {
			this.connectInfo.user = new String(authUser);
		} else {
			this.connectInfo.user = null;
		}
		if (authPass != null) {
			this.connectInfo.pass = new String(authPass);
		} else {
			this.connectInfo.pass = null;
		}
	}

	/**
	 * Clears host and credentials and sets port to -1; the scheme is left as it is.
	 */
	private void clearConnectInfo() {
		this.connectInfo.host = null;
		this.connectInfo.port = -1;
		this.connectInfo.user = null;
		this.connectInfo.pass = null;
	}
}
