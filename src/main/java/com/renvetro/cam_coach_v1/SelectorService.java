/*
 * Runs the camera side of the app as a started and bound Android service. An ACTION_API start
 * intent puts it in the foreground with a notification, and a stop intent deinitialises every
 * camera core and ends it. Clients call the AIDL binder. Its methods forward to the CameraCore
 * picked by activePort, or to the shared CameraSearch. Results come back later through the
 * listener classes, which turn each callback into an Intent limited to this app's package and
 * broadcast it. Cores and listeners are built in onCreate, which the service lifecycle runs before
 * any start intent or binder call.
 */
package com.renvetro.cam_coach_v1;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvetro.cam_coach_v1.middle.camera.CameraCore;
import com.renvetro.cam_coach_v1.middle.camera.CameraSearch;
import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.media.MediaScanner;
import com.renvetro.cam_coach_v1.platform.storage.TempFile;

import java.util.ArrayList;

public class SelectorService extends Service {

	/**
	 * Every action and key name is prefixed with the fully qualified class name, so ACTION_API
	 * becomes com.renvetro.cam_coach_v1.SelectorService.ACTION_API and cannot clash with another
	 * app's strings.
	 */
	public static final String BASE = SelectorService.class.getName();
	public static final String ACTION_API = BASE + ".ACTION_API";
	public static final String ACTION_PORT = BASE + ".ACTION_PORT";
	public static final String ACTION_SEARCH = BASE + ".ACTION_SEARCH";
	public static final String ACTION_SEARCH_FINISHED = BASE + ".ACTION_SEARCH_FINISHED";
	public static final String ACTION_CONNECT = BASE + ".ACTION_CONNECT";
	public static final String ACTION_CONTROL = BASE + ".ACTION_CONTROL";
	public static final String ACTION_STATUS = BASE + ".ACTION_STATUS";
	public static final String ACTION_MEDIA_INFO = BASE + ".ACTION_MEDIA_INFO";
	public static final String ACTION_MEDIA_TOTAL = BASE + ".ACTION_MEDIA_TOTAL";
	public static final String ACTION_TRANSFER = BASE + ".ACTION_TRANSFER";
	public static final String ACTION_MONITOR = BASE + ".ACTION_MONITOR";
	public static final String ACTION_MONITOR_STOPPED = BASE + ".ACTION_MONITOR_STOPPED";
	public static final String ACTION_TAGGING_COMMAND_CHANGED = BASE + ".ACTION_TAGGING_COMMAND_CHANGED";

	public static final String KEY_COMMAND = BASE + ".KEY_COMMAND";
	public static final String KEY_MESSAGE = BASE + ".KEY_MESSAGE";
	public static final String KEY_RESULT = BASE + ".KEY_RESULT";
	public static final String KEY_PORT = BASE + ".KEY_PORT";
	public static final String KEY_MEDIA_TOTAL_COUNT = BASE + ".KEY_MEDIA_TOTAL_COUNT";
	public static final String KEY_MEDIA_DATE = BASE + ".KEY_MEDIA_DATE";
	public static final String KEY_MEDIA_INFO = BASE + ".KEY_MEDIA_INFO";
	public static final String KEY_MAX = BASE + ".KEY_MAX";
	public static final String KEY_MONITOR_DATA = BASE + ".KEY_MONITOR_DATA";
	public static final String KEY_MONITOR_LENGTH = BASE + ".KEY_MONITOR_LENGTH";
	public static final String KEY_SEARCH_DATA = BASE + ".KEY_SEARCH_DATA";
	public static final String KEY_SEARCH_DATA_LIST = BASE + ".KEY_SEARCH_DATA_LIST";
	public static final String KEY_TAGGING_ENABLE_COMMANDS = BASE + ".KEY_TAGGING_ENABLE_COMMANDS";
	public static final String KEY_TAGGING_DISABLE_PUTMK = BASE + ".KEY_TAGGING_DISABLE_PUTMK";
	public static final String KEY_DOWNLOAD_URI = BASE + ".KEY_DOWNLOAD_URI";

	/**
	 * Values carried under KEY_MESSAGE in ACTION_TRANSFER broadcasts.
	 */
	public static final int TRANSFER_COMPLETED = 0;
	public static final int TRANSFER_STOPPED = 1;
	public static final int TRANSFER_PREPARE = 2;
	public static final int TRANSFER_PROGRESS = 3;
	public static final int TRANSFER_UNKNOWN = -1;

	/**
	 * Values carried under KEY_MESSAGE in ACTION_CONNECT broadcasts, one per connection callback
	 * of OnCameraCoreListenerImpl.
	 */
	public static final int CONNECT_CONNECTED = 0;
	public static final int CONNECT_DISCONNECTED = 1;
	public static final int CONNECT_AUTH_ERROR = 2;
	public static final int CONNECT_SESSION_ERROR = 3;
	public static final int CONNECT_VERSION_ERROR = 4;
	public static final int CONNECT_DIRECT_ERROR = 5;
	public static final int CONNECT_ERROR = 6;
	public static final int CONNECT_DEINIT = 7;
	public static final int CONNECT_UNKNOWN = -1;

	/**
	 * Values read from KEY_COMMAND of an ACTION_API start intent; any other value, including the
	 * API_UNKNOWN default, is ignored.
	 */
	public static final int API_STOP = 0;
	public static final int API_START = 1;
	public static final int API_UNKNOWN = -1;

	public static final int PORT_1 = 0;
	public static final int PORT_MIN = PORT_1;
	public static final int PORT_MAX = PORT_1;
	/**
	 * With PORT_MIN and PORT_MAX both 0, this is 0 - 0 + 1 = 1, so the arrays hold one core and 0
	 * is the only valid port.
	 */
	public static final int PORT_COUNT = PORT_MAX - PORT_MIN + 1;

	private static final String TAG = "C3Z SelectorService";
	private static final boolean D = false;
	/**
	 * Timeout in milliseconds handed to CameraSearch.
	 */
	private static final int SEARCH_TO_MILLIS = 3000;

	/**
	 * Index into cameraCore and onCameraCoreListenerImpl that every per-camera binder call uses;
	 * setActivePort keeps it within PORT_MIN..PORT_MAX.
	 */
	private int activePort;
	private IBindSelectorService.Stub binder;
	private CameraSearch cameraSearch;
	/**
	 * Parallel arrays of length PORT_COUNT: the listener at index i reports port i for the core at
	 * index i.
	 */
	private CameraCore[] cameraCore;
	private OnCameraCoreListenerImpl [] onCameraCoreListenerImpl;
	
	@Override
	public void onCreate() {
		super.onCreate();

		binder = new IBindStubImpl();
		cameraSearch = new CameraSearch(SEARCH_TO_MILLIS, new OnCameraSearchListenerImpl());

		cameraCore = new CameraCore[PORT_COUNT];
		onCameraCoreListenerImpl = new OnCameraCoreListenerImpl[PORT_COUNT];
		for (int i = 0; i < PORT_COUNT; i++) {
			// Each core gets its own cache file, named media0, media1 and so on by index, so no
			// two cores share a temporary file.
			cameraCore[i] = new CameraCore(new TempFile(getExternalCacheDir(), "media" + i), new MediaScanner(getApplicationContext()));
			onCameraCoreListenerImpl[i] = new OnCameraCoreListenerImpl(i);
		}
		activePort = PORT_MIN;
	}

	@Override
	public void onDestroy() {
		// Destroyed without API_STOP, e.g. by the system: the search and every core end here too.
		cameraSearch.abort();
		for (CameraCore c : cameraCore) {
			c.deinit();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		String action = null;

		// With START_STICKY the system may restart the service with a null intent, so a missing
		// intent or action does nothing.
		if(intent!=null){
			action = intent.getAction();
		}

		if( (action != null)&&(action.equals(ACTION_API)) ){
			// API
			switch(intent.getIntExtra(KEY_COMMAND, API_UNKNOWN)){
				case API_STOP:
					stop();
					break;
				case API_START:
					start();
					break;
				default:
					break;
			}
		}

		// Asks the system to recreate the service if its process is killed while started.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client receives the same stub instance created in onCreate.
		IBinder ret = binder;

		return ret;
	}

	/**
	 * Deinitialises every core before leaving the foreground and stopping; while clients are still
	 * bound, the service is only destroyed once they unbind.
	 */
	private void stop(){
		for (CameraCore c : cameraCore) {
			c.deinit();
		}

		stopForeground(true);
		stopSelf();
	}

	/**
	 * Moves the service to the foreground so it keeps running while cameras are in use.
	 */
	private void start(){
		// Foreground化
		Notification.Builder builder = new Notification.Builder(getApplicationContext());
		Intent notificationIntent = new Intent(getApplicationContext(), TopActivity.class);
		PendingIntent contentIntent;
		Notification foregroundNotification;
		
		// The main action and launcher category make a tap on the notification open TopActivity
		// the way the app icon would.
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		
		builder.setContentTitle(getString(R.string.SS3030STyecccmcn));
		builder.setSmallIcon(R.drawable.ic_stat_notify_coach);
		builder.setContentIntent(contentIntent);
		foregroundNotification = builder.build();
		// Notification id 1; stopForeground(true) in stop removes this notification.
		startForeground(1, foregroundNotification);
	}

	/**
	 * Limiting the broadcast to this package means only this app's receivers, such as
	 * SelectorServiceFragment subclasses, get camera events.
	 */
	private void sendAppBroadcast(Intent intent){
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	/**
	 * Every camera method acts on cameraCore[activePort] and returns that core's result, so
	 * changing activePort redirects all later calls.
	 */
	private class IBindStubImpl extends IBindSelectorService.Stub {

		@Override
		public void test() {
		}

		@Override
		public int getActivePort() {
			int ret;

			ret = activePort;

			return ret;
		}

		@Override
		public void setActivePort(int port) {
			// CHECK PORT NUMBER
			if(port < PORT_MIN){
				port = PORT_MIN;
			}else if(port > PORT_MAX){
				port = PORT_MAX;
			}

			// SET PORT NUMBER
			activePort = port;
		}

		@Override
		public boolean swapPort(int index1, int index2) {
			boolean ret;

			ret = false;

			return ret;
		}

		@Override
		public String getCameraName() {
			String ret;

			ret = cameraCore[activePort].getCameraName();

			return ret;
		}

		@Override
		public boolean hasCamera() {
			boolean ret;

			ret = cameraCore[activePort] != null;

			return ret;
		}

		@Override
		public boolean isConnected() {
			boolean ret;

			ret = cameraCore[activePort].isConnected();

			return ret;
		}

		@Override
		public boolean isConnecting() {
			boolean ret;

			ret = cameraCore[activePort].isConnecting();

			return ret;
		}

		@Override
		public boolean isLan() {
			boolean ret;

			ret = false;

			return ret;
		}

		@Override
		public boolean isDirect() {
			boolean ret;

			ret = false;

			return ret;
		}

		@Override
		public boolean startCameraSearch() {
			boolean ret;

			// Results arrive later as ACTION_SEARCH and ACTION_SEARCH_FINISHED broadcasts from
			// OnCameraSearchListenerImpl.
			ret = cameraSearch.start(true);

			return ret;
		}

		@Override
		public boolean stopCameraSearch() {
			boolean ret;

			cameraSearch.abort();
			ret = true;

			return ret;
		}

		@Override
		public boolean setCamera(String cameraKey, boolean isLan, String lineSelect, String ipAddr, int port) {
			boolean ret;

			// Ties the core to the listener with the same index, so its broadcasts carry the
			// active port. The user and password passed are null, while setCameraWithAuth passes
			// real credentials.
			ret = cameraCore[activePort].init(cameraKey, ipAddr, port, null, null, onCameraCoreListenerImpl[activePort]);

			return ret;
		}

		@Override
		public boolean setCameraWithAuth(String cameraKey, boolean isLan, String lineSelect, String ipAddr, int port, String user, String password) {
			boolean ret;

			ret = cameraCore[activePort].init(cameraKey, ipAddr, port, user, password, onCameraCoreListenerImpl[activePort]);

			return ret;
		}

		@Override
		public boolean clearCamera() {
			boolean ret;

			cameraCore[activePort].deinit();
			ret = true;

			return ret;
		}

		@Override
		public boolean connectCamera() {
			boolean ret;

			ret = cameraCore[activePort].connect();

			return ret;
		}

		@Override
		public boolean disconnectCamera() {
			boolean ret;

			cameraCore[activePort].disconnect();
			ret = true;

			return ret;
		}

		@Override
		public boolean isRecording() {
			boolean ret ;
			DataBundle status;
			String motion;

			ret = false;
			// True only when CamMotion in the core's latest status equals Recording; any other
			// value gives false, and so does a null one.
			status = cameraCore[activePort].getCurrentCameraStatus();
			motion = status.getString("CamMotion");
			if(motion != null){
				if(motion.equals("Recording")){
					ret = true;
				}
			}

			return ret;
		}

		@Override
		public String getCameraMode() {
			String ret;
			DataBundle status;

			status = cameraCore[activePort].getCurrentCameraStatus();
			// Reads CamMode from the core's latest status snapshot.
			ret = status.getString("CamMode");

			return ret;
		}

		@Override
		public DataBundle getCameraStatus() {
			DataBundle ret;

			ret = cameraCore[activePort].getCurrentCameraStatus();

			return ret;
		}

		@Override
		public boolean startCameraStatus() {
			boolean ret;

			ret = cameraCore[activePort].startCameraStatusPush();

			return ret;
		}

		@Override
		public boolean stopCameraStatus() {
			boolean ret;

			ret = cameraCore[activePort].stopCameraStatusPush();

			return ret;
		}

		@Override
		public boolean startRecording() {
			boolean ret;

			ret = cameraCore[activePort].startRecording();

			return ret;
		}

		@Override
		public boolean stopRecording() {
			boolean ret;

			ret = cameraCore[activePort].stopRecording();

			return ret;
		}

		@Override
		public boolean changeModeMonitor() {
			boolean ret;

			ret = cameraCore[activePort].changeModeMonitor();

			return ret;
		}

		@Override
		public boolean changeModeMonitorMP4() {
			boolean ret;

			ret = cameraCore[activePort].changeModeMonitorMP4();

			return ret;
		}

		@Override
		public boolean changeModeVideoIndex() {
			boolean ret;

			ret = cameraCore[activePort].changeModeVideoIndex();

			return ret;
		}

		@Override
		public boolean changeModeVideoIndexMP4() {
			boolean ret;

			ret = cameraCore[activePort].changeModeVideoIndexMP4();

			return ret;
		}

		@Override
		public boolean getMediaTotal() {
			boolean ret;

			ret = cameraCore[activePort].getMediaTotal();

			return ret;
		}

		@Override
		public boolean getMediaInfo(int start, int count) {
			boolean ret;

			ret = cameraCore[activePort].getMediaInfo(start, count);

			return ret;
		}

		@Override
		public boolean abortMedia() {
			boolean ret;

			ret = cameraCore[activePort].abortMedia();

			return ret;
		}

		@Override
		public boolean startMonitor() {
			boolean ret;

			ret = cameraCore[activePort].startMonitor();

			return ret;
		}

		@Override
		public boolean stopMonitor() {
			boolean ret;

			ret = cameraCore[activePort].stopMonitor();

			return ret;
		}

		@Override
		public boolean startTransfer(int selectedIndex, int before, int after, String dirName, boolean isLowfps) {
			boolean ret;

			ret = cameraCore[activePort].startTransfer(selectedIndex, before, after, dirName, isLowfps);

			return ret;
		}

		@Override
		public boolean stopTransfer() {
			boolean ret;

			ret = cameraCore[activePort].stopTransfer();

			return ret;
		}

		@Override
		public boolean startTagging() {
			boolean ret;

			ret = cameraCore[activePort].startTagging();

			return ret;
		}

		@Override
		public boolean stopTagging() {
			boolean ret;

			ret = cameraCore[activePort].stopTagging();

			return ret;
		}

		@Override
		public boolean setTaggingGood() {
			boolean ret;

			ret = cameraCore[activePort].setTaggingGood();

			return ret;
		}

		@Override
		public boolean setTaggingCheck() {
			boolean ret;

			ret = cameraCore[activePort].setTaggingCheck();

			return ret;
		}
	};


	/**
	 * Turns one core's callbacks into app broadcasts. port is the core's index, added under
	 * KEY_PORT on connection and status events.
	 */
	private class OnCameraCoreListenerImpl implements CameraCore.OnCameraCoreListener {
		private static final boolean D = false;
		private static final String TAG = "OnCameraCoreListenerImpl";
		private final int port;

		public OnCameraCoreListenerImpl(int port){
			this.port = port;
		}

		@Override
		public void onConnected() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			// The connection outcome code goes under KEY_MESSAGE, and receivers tell ports apart
			// by KEY_PORT; the other connection callbacks below follow the same pattern.
			intent.putExtra(KEY_MESSAGE, CONNECT_CONNECTED);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onDisconnected() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			intent.putExtra(KEY_MESSAGE, CONNECT_DISCONNECTED);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onAuthError() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			intent.putExtra(KEY_MESSAGE, CONNECT_AUTH_ERROR);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onSessionError() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			intent.putExtra(KEY_MESSAGE, CONNECT_SESSION_ERROR);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onConnectFailed() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			intent.putExtra(KEY_MESSAGE, CONNECT_ERROR);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onVersionError() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			intent.putExtra(KEY_MESSAGE, CONNECT_VERSION_ERROR);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onDirectError() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			intent.putExtra(KEY_MESSAGE, CONNECT_DIRECT_ERROR);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onDeinitCompleted() {
			Intent intent;

			// Will send direct or indirect?
			intent = new Intent(ACTION_CONNECT);
			intent.putExtra(KEY_MESSAGE, CONNECT_DEINIT);
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onCameraControl(boolean isSuccess) {
			Intent intent;

			intent = new Intent(ACTION_CONTROL);
			// Unlike connection events, this carries only the success flag and no port.
			intent.putExtra(KEY_RESULT, isSuccess);

			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onCameraStatusUpdate(DataBundle data) {
			Intent intent;

			intent = new Intent(ACTION_STATUS);
			// The status key name comes from a string resource, so a receiver must read it with
			// the same resource.
			intent.putExtra( getString(R.string.str_key_status) , data );
			intent.putExtra(KEY_PORT, port);
			SelectorService.this.sendAppBroadcast(intent);
		}

		@Override
		public void onMediaTotal(int total, String dateOfLatest) {
			Intent intent;

			intent = new Intent(ACTION_MEDIA_TOTAL);
			// Answers a getMediaTotal call with the count and the date of the latest media.
			intent.putExtra(KEY_MEDIA_TOTAL_COUNT, total);
			intent.putExtra(KEY_MEDIA_DATE, dateOfLatest);

			sendAppBroadcast(intent);
		}

		@Override
		public void onMediaInfo(DataBundle []infos) {
			Intent intent;

			intent = new Intent(ACTION_MEDIA_INFO);
			intent.putExtra(KEY_MEDIA_INFO, infos);
			sendAppBroadcast(intent);
		}

		@Override
		public void onTransferCompleted(String uri) {
			Intent intent;

			intent = new Intent(ACTION_TRANSFER);
			intent.putExtra(KEY_MESSAGE, TRANSFER_COMPLETED);
			intent.putExtra(KEY_DOWNLOAD_URI, uri);
			sendAppBroadcast(intent);
		}

		@Override
		public void onTransferStopped() {
			Intent intent;

			intent = new Intent(ACTION_TRANSFER);
			intent.putExtra(KEY_MESSAGE, TRANSFER_STOPPED);
			sendAppBroadcast(intent);
		}

		@Override
		public void onTransferPrepare(int progress, int max) {
			Intent intent;

			// Preparation and download progress both go out as ACTION_TRANSFER, each with its own
			// resource-named keys for progress and max.
			intent = new Intent(ACTION_TRANSFER);
			intent.putExtra(KEY_MESSAGE, TRANSFER_PREPARE);
			intent.putExtra( getString(R.string.str_key_prepare_max), max);
			intent.putExtra( getString(R.string.str_key_prepare_progress), progress);
			sendAppBroadcast(intent);
		}

		@Override
		public void onTransferProgress(int progress, int max) {
			Intent intent;

			intent = new Intent(ACTION_TRANSFER);
			intent.putExtra(KEY_MESSAGE, TRANSFER_PROGRESS);
			intent.putExtra( getString(R.string.str_key_download_max), max);
			intent.putExtra( getString(R.string.str_key_download_progress), progress);
			sendAppBroadcast(intent);
		}

		@Override
		public void onMonitorUpdate(byte[] data, int len) {
			Intent intent;

			// Caps the length at the buffer size and marks null data as -1. For example, len 120
			// with a 100-byte buffer sends 100 bytes, while null data or len 0 sends nothing.
			if(data != null){
				if(data.length < len){
					len = data.length;
				}
			}else{
				len = -1;
			}

			if(len > 0){
				byte [] sendData;
				
				// Copies only the valid bytes, so the broadcast never carries buffer contents past
				// len.
				sendData = new byte[len];
				System.arraycopy(data, 0, sendData, 0, len);
				intent = new Intent(ACTION_MONITOR);
				intent.putExtra(KEY_MONITOR_DATA, sendData);
				intent.putExtra(KEY_MONITOR_LENGTH, len);
				sendAppBroadcast(intent);
			}
		}

		@Override
		public void onMonitorStopped() {
			Intent intent;

			intent = new Intent(ACTION_MONITOR_STOPPED);
			sendAppBroadcast(intent);
		}

		@Override
		public void onTaggingEnableCommandChanged(String[] enableCommand, int[] disablePutmk) {
			Intent intent;

			intent = new Intent(ACTION_TAGGING_COMMAND_CHANGED);
			intent.putExtra(KEY_TAGGING_ENABLE_COMMANDS, enableCommand);
			intent.putExtra(KEY_TAGGING_DISABLE_PUTMK, disablePutmk);
			sendAppBroadcast(intent);
		}

	}

	/**
	 * Forwards search results: each onDiscovered bundle goes out as ACTION_SEARCH, and the final
	 * list as ACTION_SEARCH_FINISHED.
	 */
	private class OnCameraSearchListenerImpl implements CameraSearch.OnDiscoveredListener {

		@Override
		public void onDiscovered(DataBundle data) {
			Intent intent;

			intent = new Intent(ACTION_SEARCH);
			intent.putExtra(KEY_SEARCH_DATA, data);
			sendAppBroadcast(intent);
		}

		@Override
		public void onFinished(ArrayList<DataBundle> datas) {
			Intent intent;

			intent = new Intent(ACTION_SEARCH_FINISHED);
			// Sent as a parcelable list extra, which requires DataBundle to be Parcelable.
			intent.putParcelableArrayListExtra(KEY_SEARCH_DATA_LIST, datas);
			sendAppBroadcast(intent);
		}
		
	}

}
