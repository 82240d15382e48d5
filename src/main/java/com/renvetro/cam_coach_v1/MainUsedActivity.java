/*
 * A variant with all three tabs that starts SelectorService. It shows a busy dialog until the
 * camera reports the monitor mode that matches the saved camera setting, and a disconnect dialog
 * when the link is lost. The camera mode arrives either from the binder when the service connects
 * or from status broadcasts, and both paths go through setCameraMode. OK on either dialog finishes
 * the activity. The active tab index is saved in the instance state and selected again on restore.
 */
package com.renvetro.cam_coach_v1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.dialog.OkDialogFragment;
import com.renvetro.cam_coach_v1.platform.dialog.ProgressDialogFragment;

/**
 * Mainアクティビティ.<br>
 * 
 */
public class MainUsedActivity extends MainBaseActivity {

	/** デバッグフラグ */
	private static final boolean D = false;
	/** TAG */
	private static final String TAG = "MainUsedActivity";
	
	/** 基本ベース */
	private static final String BASE = MainUsedActivity.class.getName();
	
	/** ダイアログタグ：接続中 */
	private static final String DIALOG_BUSY = BASE + ".BUSY";
	/** ダイアログタグ：切断 */
	private static final String DIALOG_DISC = BASE + ".DISC";
	
	/** 有効状態のタブ */
	private int activeTabIndex = 0;

	/** ダイアログ:接続中 */
	private ProgressDialogFragment busyDialog = null;
	/** ダイアログ:切断 */
	private OkDialogFragment disconnectDialog = null;

	/** ダイアログリスナー（接続中） */
	private OkDialogFragment.OnOkListener busyCancelListener = new OkDialogFragment.OnOkListener() {
		/** {@inheritDoc} */
		@Override
		public void onOk() {
			finish();
		}
		/** {@inheritDoc} */
		@Override
		public void onCancel(){
			
		}
	};

	/** ダイアログリスナー（切断） */
	private OkDialogFragment.OnOkListener disconnectListener = new OkDialogFragment.OnOkListener() {
		/** {@inheritDoc} */
		@Override
		public void onOk() {
			finish();
		}
		/** {@inheritDoc} */
		@Override
		public void onCancel(){
			
		}
	};

	/** {@inheritDoc} */
	@Override
	protected boolean hasReplay() {
		return true;
	}
	/** {@inheritDoc} */
	@Override
	protected boolean hasRemocon() {
		return true;
	}
	/** {@inheritDoc} */
	@Override
	protected boolean hasSelfcheck() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// サービスをスタートさせる
		try {
			// A SecurityException from starting the service is ignored, and the activity carries
			// on.
			startService(new Intent(getApplicationContext(), SelectorService.class));
		} catch (SecurityException e) {
		}

		// This picks up a busy dialog the fragment manager restored after recreation, so
		// showBusyDialog does not add a second copy.
		busyDialog = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(DIALOG_BUSY);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Every resume shows the busy dialog unless one is already up. It stays until
		// setCameraMode sees the expected mode.
		showBusyDialog();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putInt( getString(R.string.str_fragment_main_fragment_index), getActiveFragmentIndex() );
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// If no index was saved, the default 0 is used, which selectTab turns into the remote
			// control tab.
			activeTabIndex = savedInstanceState.getInt( getString(R.string.str_fragment_main_fragment_index), 0 ); 
		}
		selectTab(activeTabIndex);
	}

	/** {@inheritDoc} */
	@Override
	protected void onInitGui() {
		super.onInitGui();
		// On a fresh start activeTabIndex is 0, so the remote control tab is selected.
		selectTab(activeTabIndex);
	}

	/** {@inheritDoc} */
	@Override
	protected void actionBroadcastReceived(Context context, Intent intent) {
		super.actionBroadcastReceived(context, intent);

		String action = intent.getAction();
		if (action != null) {
			if (action.equals(SelectorService.ACTION_STATUS)) {
				actionBroadcastStatus(intent);
			} else if (action.equals(SelectorService.ACTION_CONNECT)) {
				actionBroadcastConnect(intent);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void actionServiceConnected() {
		super.actionServiceConnected();

		// 接続されているか
		IBindSelectorService binder = getBinder();
		// If the camera is not connected, the disconnect dialog is shown. A RemoteException leaves
		// both dialogs as they are.
		if (binder != null) {
			boolean connection = false;
			try {
				connection = binder.isConnected();
				if (true == connection) {
					setCameraMode(binder.getCameraMode());
				} else {
					showDisconnectDialog();
				}
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * ブロードキャスト(ステータス情報)を受信した.
	 * 
	 * @param intent インテント
	 * 
	 */
	protected void actionBroadcastStatus(Intent intent) {
		// The status extra carries a DataBundle, and its "CamMode" string is the camera's current
		// mode.
		DataBundle bundle = intent
				.getParcelableExtra(getString(R.string.str_key_status));
		String cameraMode = bundle.getString("CamMode");
		setCameraMode(cameraMode);
	}

	/**
	 * ブロードキャスト(接続)を受信した.
	 * 
	 * @param intent インテント
	 * 
	 */
	protected void actionBroadcastConnect(Intent intent) {
		int message = intent.getIntExtra(SelectorService.KEY_MESSAGE, SelectorService.CONNECT_UNKNOWN);
		// Only a disconnect is acted on. A missing message and other values are ignored.
		switch (message) {
		case SelectorService.CONNECT_DISCONNECTED:
			// 切断
			showDisconnectDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * カメラモードを設定する.
	 * 
	 * @param currentMode 現在のカメラモード
	 * 
	 */
	private void setCameraMode(String currentMode) {
		IBindSelectorService binder = null;
		// The MP4 setting expects "MonitorMP4Rec" and AVCHD expects "Monitor". On a mismatch the
		// mode change is requested and the busy dialog stays up. A later status broadcast with the
		// matching mode dismisses it. Other settings leave the dialog as it is.
		switch (getCameraSettingFromPreferences()) {
		case CustomActionView.CAMERA_SETTING_MP4:
			if (!"MonitorMP4Rec".equals(currentMode)) {
				// 接続中
				showBusyDialog();
				binder = getBinder();
				if (binder != null) {
					try {
						binder.changeModeMonitorMP4();
					} catch (RemoteException e) {
					}
				}
			} else {
				// 接続終了
				dismissBusyDialog();
			}
			break;
		case CustomActionView.CAMERA_SETTING_AVCHD:
			if (!"Monitor".equals(currentMode)) {
				// 接続中
				showBusyDialog();
				binder = getBinder();
				if (binder != null) {
					try {
						binder.changeModeMonitor();
					} catch (RemoteException e) {
					}
				}
			} else {
				// 接続終了
				dismissBusyDialog();
			}
			break;
		default:
			break;
		}
	}

	/** ダイアログ表示：接続中 */
	private void showBusyDialog(){
		// A null field means no busy dialog is showing. dismissBusyDialog clears the field so the
		// dialog can be shown again later.
		if (busyDialog == null){
			busyDialog = new ProgressDialogFragment();
			busyDialog.init(busyCancelListener, -1, R.string.SS3030STpsgpysmf);
			busyDialog.show(getFragmentManager(), DIALOG_BUSY);
		}
	}

	/** ダイアログを削除する：接続中 */
	private void dismissBusyDialog(){
		if (busyDialog != null){
			busyDialog.dismiss();
			busyDialog = null;
		}
	}

	/** ダイアログ表示：切断時 */
	private void showDisconnectDialog(){
		// The busy dialog is removed first so only the disconnect dialog stays up.
		// disconnectDialog is never reset to null, so it is shown at most once per activity
		// instance.
		dismissBusyDialog();

		if (disconnectDialog == null){
			disconnectDialog = new OkDialogFragment();
			disconnectDialog.init(disconnectListener, R.string.SS3030STjbwqmxyl, R.string.SS3030STnvqewvrg);
			disconnectDialog.show(getFragmentManager(), DIALOG_DISC);
		}
	}
	
}
