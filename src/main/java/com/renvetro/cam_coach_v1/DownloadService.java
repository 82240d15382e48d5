/*
 * Runs one video download from a camera over a bound SelectorService, with progress tracked by a
 * StateMachine. ACTION_START registers a broadcast receiver and binds. After that, each
 * SelectorService broadcast moves one step forward: stop recording, switch to an index mode, fetch
 * the media total, fetch one item's info, transfer the last videoLength of the clip, then return
 * the camera to a monitor mode. Each step is re-broadcast as ACTION_STATE so a client can follow
 * it. ACTION_CANCEL aborts according to the current step, and ACTION_STATE only reports. Two
 * timers bound the waits for the recording stop and the mode change, and negative states end the
 * service.
 */
package com.renvetro.cam_coach_v1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.utils.StateMachine;

public class DownloadService extends Service {
	private static final String TAG = "C3Z DownloadService";
	private static final boolean D = false;
	
	public static final String BASE = DownloadService.class.getName();
	public static final String ACTION_START = BASE + ".ACTION_START";
	public static final String ACTION_CANCEL = BASE + ".ACTION_CANCEL";
	public static final String ACTION_STATE = BASE + ".ACTION_STATE";

	/**
	 * Timeouts in milliseconds, as passed to Handler.postDelayed, for the camera to report the
	 * recording stop and the mode change after the command was accepted.
	 */
	public static final int TO_STOP_RECORDING = 5000;
	public static final int TO_CHANGE_MODE = 5000;
	
	/**
	 * Steps of one download, in the order the service goes through them; CANCELED is set only from
	 * SERVICE_BINDING. Every error code is negative, which the receiver, the timers and
	 * onServiceConnected test with state < 0. DownloadFragment switches on PREPARING, DOWNLOADING
	 * and FINISHED and treats any negative value as failure.
	 */
	public interface State {
		int START = 0;
		int SERVICE_BINDING = 1;
		int WAIT_STOP_RECORDING = 2;
		int WAIT_MODE_INDEX = 3;
		int WAIT_TOTAL = 4;
		int WAIT_INFO = 5;
		int WAIT_DOWNLOAD = 6;
		int PREPARING = 7;
		int DOWNLOADING = 8;
		int WAIT_MODE_MONITOR = 9;
		int FINISHED = 10;
		int CANCELED = 11;

		int ERROR_ILLEGAL_MOTION = -1;
		int ERROR_ILLEGAL_MODE = -2;
		int ERROR_TOTAL = -3;
		int ERROR_INFO = -4;
		int ERROR_STOP_RECORDING = -5;
		int ERROR_CHANGE_MODE = -6;

	} // State

	@Override
	public IBinder onBind(Intent i) {
		// Binding is not offered; clients control the service only through startService intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		uri = null;
		state.set(State.START);
	} // onCreate

	@Override
	public void onDestroy() {
		// A timeout still pending would report a stale error after the service is gone.
		handler.removeCallbacks(eventStopRec);
		handler.removeCallbacks(eventChangeMode);

		// serviceBinder is set only in onServiceConnected, so a service stopped before connecting
		// skips unbinding.
		if (serviceBinder != null) {
			try {
				unbindService(serviceConnection);
				serviceBinder = null;
			} catch (Exception e) {
			}
		}

		// registReceiver is set just before registration is attempted, so it marks whether
		// unregistering is needed.
		if (registReceiver != null) {
			try {
				unregisterReceiver(registReceiver);
				registReceiver = null;
			} catch (Exception e) {
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		String action = null;

		if (intent != null) {
			action = intent.getAction();
		}

		if (action != null) {
			if (action.equals(ACTION_START)) {
				actionStartCommand(intent);
			} else if (action.equals(ACTION_CANCEL)) {
				actionCancelCommand(intent);
			} else if (action.equals(ACTION_STATE)) {
				actionStateCommand(intent);
			} // if
		} // if

		// A null intent, an unknown action, or a cancel or state request before any start leaves
		// the state at START and stops the service at once.
		if (state.get() == State.START) {
			stopSelf();
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it, so an
		// interrupted download is not resumed.
		return START_NOT_STICKY;
	} // onStartCommand

	protected void actionStartCommand(Intent intent) {
		// The two-argument set serves here as a guarded move from START, so only the first
		// ACTION_START for this instance registers and binds. Later starts only report the current
		// state.
		if (state.set(State.SERVICE_BINDING, State.START)) {
			// Reads -1 when the extra is missing.
			videoLength = intent.getIntExtra(getString(R.string.str_key_video_length), -1);
			// broadcast受信登録
			registReceiver = receiver;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// Android 13 and later take an export flag; RECEIVER_NOT_EXPORTED limits this
					// receiver to broadcasts from this app.
					registerReceiver(registReceiver, onCreateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(registReceiver, onCreateIntentFilter());
				}
			} catch (Exception e) {
			}
			// Serviceのバインド
			try {
				bindService(new Intent(this, SelectorService.class), serviceConnection,
						BIND_AUTO_CREATE);
			} catch (Exception e) {
			}
		} else if(state.isThisState(State.FINISHED)) {
			// Re-sends the saved uri so a client that missed the first FINISHED broadcast can
			// still open the video.
			sendBroadcastStateFinished(uri);
		} else {
			sendBroadcastState();
		} // if
	} // actionStartCommand

	protected void actionCancelCommand(Intent intent) {
		switch (state.get()) {
		case State.START:
			stopSelf();
			break;

		case State.SERVICE_BINDING:
			// The bind is already in flight; actionServiceConnected will then find CANCELED
			// instead of SERVICE_BINDING and stop the service.
			state.set(State.CANCELED);
			break;

		case State.WAIT_STOP_RECORDING:
			//録画停止のキャンセルは出来ない。完了まで待つのみ。
			stopSelf();
			break;

		case State.WAIT_MODE_INDEX:
			//モード変更のキャンセルは出来ない。完了まで待つのみ。
			stopSelf();
			break;

		// Pending media queries are aborted on the selector side; the transfer states further down
		// stop the transfer instead.
		case State.WAIT_TOTAL:
			actionAbortMedia();
			break;

		case State.WAIT_INFO:
			actionAbortMedia();
			break;

		case State.WAIT_DOWNLOAD:
			actionStopTransfer();
			break;

		case State.PREPARING:
			actionStopTransfer();
			break;

		case State.DOWNLOADING:
			actionStopTransfer();
			break;

		default:
			// Covers FINISHED, CANCELED and the error states, which only stop the service.
			stopSelf();
			break;
		} // switch
	} // actionCancelCommand

	protected void actionStateCommand(Intent intent) {
		sendBroadcastState();
	} // actionStateCommand

	/**
	 * Best effort: with no binder, or on a RemoteException, the service still stops.
	 */
	protected void actionStopTransfer() {
		if (serviceBinder != null) {
			try {
				serviceBinder.stopTransfer();
			} catch (RemoteException e) {
			}
		}

		stopSelf();
	} // actionStopTransfer

	/**
	 * Same as actionStopTransfer, but aborts a pending media query.
	 */
	protected void actionAbortMedia() {
		if (serviceBinder != null) {
			try {
				serviceBinder.abortMedia();
			} catch (RemoteException e) {
			}
		}

		stopSelf();
	} // actionAbortMedia

	/**
	 * Runs right after connecting, and only a recording camera can go on. If the camera is idle,
	 * or isRecording fails and rec stays false, the state becomes ERROR_ILLEGAL_MOTION and
	 * onServiceConnected then stops the service. Otherwise the service waits in
	 * WAIT_STOP_RECORDING for the control result and the status broadcasts.
	 */
	protected void actionStopRecording() {
		boolean rec = false;

		if (serviceBinder != null) {
			try {
				rec = serviceBinder.isRecording();
				if (rec == true) {
					serviceBinder.stopRecording();
				}
			} catch (RemoteException e) {
			}
		}
		if (rec == false) {
			state.set(State.ERROR_ILLEGAL_MOTION);
			sendBroadcastState();
		}
	} // actionStopRecording

	/**
	 * Polled on each status broadcast while in WAIT_STOP_RECORDING. rec starts true, so a failed
	 * binder call keeps waiting. The step completes only once the camera reports that it is not
	 * recording and returns a mode.
	 */
	protected void actionWaitStopRecording() {
		boolean rec = true;
		String mode = null;

		try {
			rec = serviceBinder.isRecording();
			mode = serviceBinder.getCameraMode();
		} catch (RemoteException e) {
		}

		if((rec == false) && (mode != null)) {
			handler.removeCallbacks(eventStopRec);

			if (state.set(State.WAIT_MODE_INDEX, State.WAIT_STOP_RECORDING)) {
				sendBroadcastState();
	
				// Each monitor mode maps to an index mode: Monitor to VideoIndex and MonitorMP4Rec
				// to VideoIndexMP4, which actionWaitModeChange waits for. Any other mode sets
				// ERROR_ILLEGAL_MODE, which the receiver broadcasts before stopping the service.
				if (mode.equals("Monitor")) {
					try {
						serviceBinder.changeModeVideoIndex();
					} catch (RemoteException e) {
					}
				} else if (mode.equals("MonitorMP4Rec")) {
					try {
						serviceBinder.changeModeVideoIndexMP4();
					} catch (RemoteException e) {
					}
				} else {
					state.set(State.ERROR_ILLEGAL_MODE);
				} // if
			} else {
				// Reached only when the guarded move is refused; the current state is reported and
				// the service ends.
				sendBroadcastState();
				stopSelf();
			} // if
		} // if
	} // actionWaitStopRecording

	/**
	 * Polled on each status broadcast while in WAIT_MODE_INDEX. Any mode other than the two index
	 * modes, or a failed query, leaves the state unchanged until the next status broadcast or the
	 * change-mode timeout.
	 */
	protected void actionWaitModeChange() {
		String mode = null;
		boolean change = false;
		
		try {
			mode = serviceBinder.getCameraMode();
		} catch (RemoteException e) {
		}

		if (mode != null) {
			if (mode.equals("VideoIndex")) {
				change = true;
			} else if (mode.equals("VideoIndexMP4")) {
				change = true;
			} else {
				change = false;
			} // if
		} // if

		if (true == change) {
			// モード切替完了。
			// 切り替え完了待受タイマーの停止
			handler.removeCallbacks(eventChangeMode);

			// モード状態をWaitTotalへ遷移
			state.set(State.WAIT_TOTAL, State.WAIT_MODE_INDEX);
			sendBroadcastState();

			// 動画総数を問い合わせる
			try {
				// The answer arrives as an ACTION_MEDIA_TOTAL broadcast, which actionWaitTotal
				// handles.
				serviceBinder.getMediaTotal();
			} catch (RemoteException e) {
			}
		} // if
	} // actionWaitModeChange

	protected void actionWaitTotal(Intent intent) {
		// A missing extra reads as -1, so a zero or missing total both end in ERROR_TOTAL.
		int count = intent.getIntExtra(SelectorService.KEY_MEDIA_TOTAL_COUNT, -1);
		if (count > 0) {
			// 動画総数OK
			// データ状態をWaitInfoへ遷移
			state.set(State.WAIT_INFO, State.WAIT_TOTAL);
			sendBroadcastState();
			// 動画詳細情報の問い合わせ
			try {
				// Passes the total and 1; the ACTION_MEDIA_INFO reply must hold exactly one
				// DataBundle for actionWaitInfo to continue.
				serviceBinder.getMediaInfo(count, 1);
			} catch (RemoteException e) {
			}
		} else {
			state.set(State.ERROR_TOTAL);
			// エラーをBroadcast
			sendBroadcastState();
		} // if
	} // actionWaitTotal

	protected void actionWaitInfo(Intent intent) {
		Parcelable[] param = intent.getParcelableArrayExtra(SelectorService.KEY_MEDIA_INFO);
		DataBundle data = null;
		if (param != null) {
			if ((param.length == 1) && (param[0] instanceof DataBundle)) {
				data = (DataBundle) param[0];
			}
		}

		if (data != null) {
			// 動画詳細のOK
			// 状態をWaitDownloadへ変更
			state.set(State.WAIT_DOWNLOAD);
			sendBroadcastState();

			// ダウンロード範囲の算出
			int duration = data.getInt("Duration");
			int indexNum = data.getInt("IndexNum");
			String type = data.getString("RequestType");
			int offset;
			int length;

			// Takes the last videoLength of the clip. Example: duration 25 with videoLength 10
			// gives offset 15 and length 10. Duration 6 gives offset 0 and length 6, and
			// videoLength drops to 6.
			if (duration > videoLength) {
				offset = duration - videoLength;
				length = videoLength;
			} else {
				offset = 0;
				length = duration;
				videoLength = duration; 
			} // if

			// ダウンロード開始の問い合わせ
			try {
				// The requested type is video/mp4 in both calls; only the final flag differs,
				// false when the clip is already video/mp4 and true otherwise.
				if ("video/mp4".equals(type)) {
					serviceBinder.startTransfer(indexNum, offset, length,
							"video/mp4", false);
				} else {
					serviceBinder.startTransfer(indexNum, offset, length, "video/mp4",
							true);
				} // if
			} catch (RemoteException e) {
			}
		} else {
			state.set(State.ERROR_INFO);
			// エラーをBroadcast
			sendBroadcastState();
		} // if
	} // actionWaitInfo

	protected void actionTransferPrepare(Intent intent) {
		// Only the first prepare message moves out of WAIT_DOWNLOAD. Later ones find PREPARING and
		// just forward progress, and prepare messages in any other state are dropped.
		state.set(State.PREPARING, State.WAIT_DOWNLOAD);

		if (state.isThisState(State.PREPARING)) {
			int max = intent.getIntExtra(getString(R.string.str_key_prepare_max), -1);
			int progress = intent.getIntExtra(getString(R.string.str_key_prepare_progress), -1);

			sendBroadcastStatePrepare(progress, max);

		}
	} // actionTransferPrepare

	protected void actionTransferProgress(Intent intent) {
		// Progress may come straight after WAIT_DOWNLOAD when no prepare phase is reported. Once
		// in DOWNLOADING, both moves are refused but progress is still forwarded.
		state.set(State.DOWNLOADING, State.PREPARING);
		state.set(State.DOWNLOADING, State.WAIT_DOWNLOAD);

		if (state.isThisState(State.DOWNLOADING)) {
			int max = intent.getIntExtra(getString(R.string.str_key_download_max), -1);
			int progress = intent.getIntExtra(getString(R.string.str_key_download_progress), -1);

			sendBroadcastStateDownload(progress, max);

		}
	} // actionTransferProgress

	protected void actionTransferCompleted(Intent intent) {
		// Completion is accepted from any of the three transfer states; from any other state the
		// state is kept and FINISHED is not broadcast.
		if (state.set(State.FINISHED, State.DOWNLOADING) == true) {
		} else if (state.set(State.FINISHED, State.PREPARING) == true) {
		} else if (state.set(State.FINISHED, State.WAIT_DOWNLOAD) == true) {
		}

		if (state.isThisState(State.FINISHED)) {
			// Kept so a later ACTION_START can re-send it; the service stays alive in FINISHED
			// until an ACTION_CANCEL arrives.
			uri = intent.getStringExtra(SelectorService.KEY_DOWNLOAD_URI);

			sendBroadcastStateFinished(uri);
		}

		String mode = null;
		try {
			mode = serviceBinder.getCameraMode();
		} catch (RemoteException e) {
		}

		// Returns the camera to the monitor mode that matches its index mode, whatever the move
		// above did. An unexpected mode sets ERROR_ILLEGAL_MODE even after FINISHED was broadcast,
		// and the receiver then broadcasts the error and stops the service.
		if ("VideoIndex".equals(mode)) {
			try {
				serviceBinder.changeModeMonitor();
			} catch (RemoteException e) {
			}
		} else if ("VideoIndexMP4".equals(mode)) {
			try {
				serviceBinder.changeModeMonitorMP4();
			} catch (RemoteException e) {
			}
		} else {
			state.set(State.ERROR_ILLEGAL_MODE);
		} // if
	} // actionTransferCompleted

	/******** Service接続状態 ********/
	protected void actionServiceConnected() {
		// Fails when a cancel changed the state to CANCELED during binding.
		if(state.set(State.WAIT_STOP_RECORDING, State.SERVICE_BINDING)) {
			sendBroadcastState();
			actionStopRecording();
		} else {
			stopSelf();
		} // if
	} // actionServiceConnected

	/******** DataControl制御処理 ********/
	protected void actionBroadcastStatus(Intent intent) {
		// Status broadcasts matter only in the two wait states, where they are polled for the
		// recording stop and the mode change.
		switch (state.get()) {
		case State.WAIT_STOP_RECORDING:
			actionWaitStopRecording();
			break;
		case State.WAIT_MODE_INDEX:
			actionWaitModeChange();
			break;
		default:
			break;
		}
	} // actionBroadcastStatus

	/******** DataControl制御処理 ********/
	protected void actionBroadcastMediaTotal(Intent intent) {
		if (state.get() == State.WAIT_TOTAL) {
			actionWaitTotal(intent);
		}
	} // actionBroadcastMediaTotal

	/******** DataControl制御処理 ********/
	protected void actionBroadcastMediaInfo(Intent intent) {
		if (state.get() == State.WAIT_INFO) {
			actionWaitInfo(intent);
		}
	}// actionBroadcastMediaInfo

	/******** DataControl制御処理 ********/
	protected void actionBroadcastTransfer(Intent intent) {
		int message = intent.getIntExtra(SelectorService.KEY_MESSAGE, SelectorService.TRANSFER_UNKNOWN);
		switch (message) {
		case SelectorService.TRANSFER_PREPARE:
			actionTransferPrepare(intent);
			break;
		case SelectorService.TRANSFER_PROGRESS:
			actionTransferProgress(intent);
			break;
		case SelectorService.TRANSFER_COMPLETED:
			actionTransferCompleted(intent);
			break;
		default:
			break;
		} // switch
	}// actionBroadcastTransfer

	/******** DataControl制御処理 ********/
	protected void actionBroadcastControl(Intent intent) {
		// A missing result counts as a failure.
		boolean result = intent.getBooleanExtra(SelectorService.KEY_RESULT, false);

		switch (state.get()) {
		case State.WAIT_STOP_RECORDING:
			if(true == result) {
				// The stop command was accepted; the camera now has TO_STOP_RECORDING ms to report
				// the stop, and actionWaitStopRecording removes this timer once it does.
				handler.postDelayed(eventStopRec, TO_STOP_RECORDING);
			} else {
				// A rejected command is an error, which the receiver broadcasts before stopping
				// the service.
				state.set(State.ERROR_STOP_RECORDING);
				// エラーの場合の処理
			} // if
			break;

		case State.WAIT_MODE_INDEX:
			if(true == result) {
				// The same pattern for the mode change; actionWaitModeChange removes this timer.
				handler.postDelayed(eventChangeMode, TO_CHANGE_MODE);
			} else {
				state.set(State.ERROR_CHANGE_MODE);
				// エラーの場合の処理
			} // if
			break;
		default:
			break;
		} // switch
	}// actionBroadcastControl
 
	/******** Broadcastの受信制御処理 ********/
	protected void actionBroadcastReceived(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(SelectorService.ACTION_STATUS)) {
				actionBroadcastStatus(intent);
			} else if (action.equals(SelectorService.ACTION_MEDIA_INFO)) {
				actionBroadcastMediaInfo(intent);
			} else if (action.equals(SelectorService.ACTION_MEDIA_TOTAL)) {
				actionBroadcastMediaTotal(intent);
			} else if (action.equals(SelectorService.ACTION_TRANSFER)) {
				actionBroadcastTransfer(intent);
			} else if (action.equals(SelectorService.ACTION_CONTROL)) {
				actionBroadcastControl(intent);
			} // if
		} // if
	} // actionBroadcastReceived

	protected IntentFilter onCreateIntentFilter() {
		IntentFilter ret = new IntentFilter();
		ret.addAction(SelectorService.ACTION_CONTROL);
		ret.addAction(SelectorService.ACTION_STATUS);
		ret.addAction(SelectorService.ACTION_MEDIA_INFO);
		ret.addAction(SelectorService.ACTION_MEDIA_TOTAL);
		ret.addAction(SelectorService.ACTION_TRANSFER);
		return ret;
	} // onCreateIntentFilter

	/**
	 * setPackage restricts delivery to receivers in this app. Every state broadcast carries the
	 * current state, and the variants below add progress or the uri.
	 */
	protected void sendBroadcastState() {
		Intent sendIntent = new Intent(ACTION_STATE);
		sendIntent.setPackage(getPackageName());
		sendIntent.putExtra(getString(R.string.str_key_download_state), state.get());

		sendBroadcast(sendIntent);
	} // sendBroadcastState

	protected void sendBroadcastStatePrepare(int progress, int max) {
		Intent sendIntent = new Intent(ACTION_STATE);
		sendIntent.setPackage(getPackageName());
		sendIntent.putExtra(getString(R.string.str_key_download_state), state.get());
		sendIntent.putExtra(getString(R.string.str_key_prepare_max), max);
		sendIntent.putExtra(getString(R.string.str_key_prepare_progress), progress);

		sendBroadcast(sendIntent);
	} // sendBroadcastStatePrepare

	protected void sendBroadcastStateDownload(int progress, int max) {
		Intent sendIntent = new Intent(ACTION_STATE);
		sendIntent.setPackage(getPackageName());
		sendIntent.putExtra(getString(R.string.str_key_download_state), state.get());
		sendIntent.putExtra(getString(R.string.str_key_download_progress), progress);
		sendIntent.putExtra(getString(R.string.str_key_download_max), max);

		sendBroadcast(sendIntent);
	} // sendBroadcastStateDownload

	protected void sendBroadcastStateFinished(String uri) {
		Intent sendIntent = new Intent(ACTION_STATE);
		sendIntent.setPackage(getPackageName());
		sendIntent.putExtra(getString(R.string.str_key_download_state), state.get());
		sendIntent.putExtra(getString(R.string.str_key_uri), uri);

		sendBroadcast(sendIntent);
	} // sendBroadcastStateFinished

	private class ServiceConnectionImpl implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Some steps and onDestroy null-check this field to tell whether the connection has
			// arrived.
			serviceBinder = IBindSelectorService.Stub.asInterface(binder);
			actionServiceConnected();
			// actionStopRecording may leave an error such as ERROR_ILLEGAL_MOTION, already
			// broadcast, which ends the service here.
			if(state.get() < 0) {
				stopSelf();
			} // if
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName name) {
		} // onServiceDisconnected

	} // ServiceConnectionImpl

	private class BroadcastReceiverImpl extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			actionBroadcastReceived(context, intent);

			// Any error left after handling a broadcast is reported once and ends the service.
			if((state.get() != State.FINISHED) && (state.get() < 0)) {
				sendBroadcastState();
				stopSelf();
			}
		}

	} // BroadcastReceiverImpl

	private class EventStopRecordingTimer implements Runnable {

		@Override
		public void run() {
			// Acts only if status polling has not moved past WAIT_STOP_RECORDING within the
			// timeout.
			if(state.get() == State.WAIT_STOP_RECORDING) {
				state.set(State.ERROR_STOP_RECORDING);
				sendBroadcastState();
				stopSelf();
			} // if
		} //run

	} // EventStopRecordingTimer

	private class EventChangeModeTimer implements Runnable {

		@Override
		public void run() {
			// Acts only if the camera has not reached an index mode within the timeout.
			if(state.get() == State.WAIT_MODE_INDEX) {
				state.set(State.ERROR_CHANGE_MODE);
				sendBroadcastState();
				stopSelf();
			} // if
		} //run

	} // EventChangeModeTimer
	
	private final ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl();
	private final BroadcastReceiver receiver = new BroadcastReceiverImpl();
	/**
	 * The single record of the current download step; starts in START and is set back there by
	 * onCreate.
	 */
	private final StateMachine state = new StateMachine(State.START);
	/**
	 * Created on the thread that builds the service, so both timeout runnables run on that thread.
	 */
	private final Handler handler = new Handler();

	private final EventStopRecordingTimer eventStopRec = new EventStopRecordingTimer();
	private final EventChangeModeTimer eventChangeMode = new EventChangeModeTimer();

	private BroadcastReceiver registReceiver = null;
	private IBindSelectorService serviceBinder = null;
	/**
	 * The requested clip length from ACTION_START; actionWaitInfo may lower it to the clip's own
	 * duration.
	 */
	private int videoLength = 0;
	/**
	 * The downloaded media uri from the completion broadcast, re-sent to clients that start the
	 * service again.
	 */
	private String uri = null;
}
