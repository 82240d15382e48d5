/*
 * Remote-control screen with three buttons and a time picker. The service's status broadcasts turn
 * the start button on only while the camera reports recording, and its tagging broadcasts set the
 * GOOD and CHECK tag buttons. A cursor loader counts stored replay videos so the start button can
 * refuse once a limit is reached. Start checks storage size and that count, then opens
 * DownloadActivity with the picked replay length in seconds. Tagging is started through the binder
 * in actionServiceConnected and stopped in onPause, and the picker's index is saved to and
 * restored from default preferences.
 */
package com.renvetro.cam_coach_v1;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.middle.camera.webapi.TagWebApi;
import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.dialog.OkDialogFragment;
import com.renvetro.cam_coach_v1.platform.storage.ExternalStorage;

/**
 * Handles clicks for all three buttons itself, dispatching on the clicked view's id.
 */
public class RemoconFragment extends SelectorServiceFragment implements View.OnClickListener {
	private static final boolean D = false;
	private static final String TAG = "RemoconFragment";

	/**
	 * The fragment tags used when showing the two OK dialogs.
	 */
	private static final String BASE = RemoconFragment.class.getName();
	private static final String DIALOG_LIMIT = BASE + ".LIMIT";
	private static final String DIALOG_CAPACITY = BASE + ".CAPACITY";

	/**
	 * Only _id is queried because the loader is used just to count rows.
	 */
	static final String[] PROJECTION_SIZE = { "_id" };

	private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderCallbacksImpl();
	private final Handler uiHandler = new Handler();

	/**
	 * DISP_TIME and TIME_VALUE are parallel: the picker's value is an index into both, so index 1
	 * shows "10" and sends 10. Keep their lengths equal.
	 */
	private static final String[] DISP_TIME = { "5", "10", "15" };
	private static final int[] TIME_VALUE = { 5, 10, 15 };
	private static final int TIME_MIN = 0;
	/**
	 * Picker range is 0..2, derived from the label count.
	 */
	private static final int TIME_MAX = DISP_TIME.length - 1;

	private NumberPicker timePicker = null;
	private View goodButton = null;
	private View checkButton = null;
	private View startButton = null;

	/**
	 * Holds -1 whenever the replay count is not loaded, which onClickStart treats as over the
	 * limit.
	 */
	private int replayCount = -1;
	/**
	 * Set for 5 seconds after a successful tag so tagging broadcasts cannot re-enable GOOD/CHECK
	 * during that time.
	 */
	private boolean tagGuardFlag = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		// Reuses an existing loader with this id if one exists, otherwise creates it.
		setMyLoader(getResources().getInteger(R.integer.int_loader_replaylist), this.loaderCallbacks);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Buttons start disabled on each resume and are enabled only by later status and tagging
		// broadcasts.
		if (this.goodButton != null) {
			this.goodButton.setEnabled(false);
		}
		if (this.checkButton != null) {
			this.checkButton.setEnabled(false);
		}
		if (this.startButton != null) {
			this.startButton.setEnabled(false);
		}

		if (this.timePicker != null) {
			// Restores the stored index, defaulting to 1 (10 seconds).
			this.timePicker.setValue(getReplayTimeIndexFromPreferences());
		}
	}
	
	@Override
	public void onPause() {
		// Tagging is stopped before the picker is saved and the superclass pauses. A
		// RemoteException is ignored.
		if (getBinder() != null) {
			try {
				getBinder().stopTagging();
			} catch (RemoteException e) {
			}
		}
		if (this.timePicker != null) {
			// プリファレンスに保存
			putReplayTimeIndexToPreferences(this.timePicker.getValue());
		}
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.remocon_fragment, container, false);

		this.goodButton = ret.findViewById(R.id.remocon_fragment_good_button);
		if (this.goodButton != null) {
			this.goodButton.setEnabled(false);
			this.goodButton.setOnClickListener(this);
		}
		this.checkButton = ret.findViewById(R.id.remocon_fragment_check_button);
		if (this.checkButton != null) {
			this.checkButton.setEnabled(false);
			this.checkButton.setOnClickListener(this);
		}
		this.startButton = ret.findViewById(R.id.remocon_fragment_start_button);
		if (this.startButton != null) {
			this.startButton.setEnabled(false);
			this.startButton.setOnClickListener(this);
		}

		this.timePicker = (NumberPicker) ret.findViewById(R.id.remocon_fragment_time_picker);
		if (this.timePicker != null) {
			this.timePicker.setMinValue(TIME_MIN);
			this.timePicker.setMaxValue(TIME_MAX);
			// Labels replace the raw indexes 0..2 shown by the picker.
			this.timePicker.setDisplayedValues(DISP_TIME);
		}

		// 選択する動画の補助説明表示の**を削除する
		TextView secView = (TextView) ret.findViewById(R.id.remocon_fragment_time_sec);
		if (secView != null) {
			// Strips every "**" from the layout text before it is shown.
			String sec = secView.getText().toString().replace("**", "");
			secView.setText(sec);
		}
	
		return ret;
	}


	@Override
	protected IntentFilter onCreateIntentFilter() {
		IntentFilter ret = new IntentFilter();
		// Subscribes to the two service actions that actionBroadcastReceived handles.
		ret.addAction(SelectorService.ACTION_TAGGING_COMMAND_CHANGED);
		ret.addAction(SelectorService.ACTION_STATUS);
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remocon_fragment_start_button:
			onClickStart();
			break;
		case R.id.remocon_fragment_good_button:
			onClickGood();
			break;
		case R.id.remocon_fragment_check_button:
			onClickCheck();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void actionServiceConnected() {
		if (getBinder() != null) {
			try {
				// Starts tagging once the binder is available. Failures are ignored, so the
				// buttons simply stay disabled.
				getBinder().startTagging();
			} catch (RemoteException e) {
			}
		}

	}

	@Override
	protected void actionBroadcastReceived(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals(SelectorService.ACTION_STATUS)) {
				actionBroadcastStatus(intent);
			} else if (action.equals(SelectorService.ACTION_TAGGING_COMMAND_CHANGED)) {
				actionBroadcastTagging(intent);
			}
		}
	}
	
	protected void actionBroadcastStatus(Intent intent) {
		DataBundle status = intent.getParcelableExtra(getString(R.string.str_key_status));

		// Only "Recording" enables the start button. "Normal" and any other value disable it. A
		// missing value leaves it unchanged.
		String cameraMotion = status.getString("CamMotion");
		if (cameraMotion != null) {
			if (cameraMotion.equals("Normal")) {	// Normal
				this.startButton.setEnabled(false);		
			} else if (cameraMotion.equals("Recording")) {	// Recording
				this.startButton.setEnabled(true);		
			} else {
				this.startButton.setEnabled(false);		
			}
		}
	}

	protected void actionBroadcastTagging(Intent intent) {
		String[] enableCmd = intent.getStringArrayExtra(SelectorService.KEY_TAGGING_ENABLE_COMMANDS);
		int[] disablePutmk = intent.getIntArrayExtra(SelectorService.KEY_TAGGING_DISABLE_PUTMK);
		// When the command list is absent, the tag buttons keep their current state.
		if (enableCmd != null) {
			boolean flag = false;
			for (String cmd : enableCmd) {
				if (cmd != null) {
					if ("putmk".equals(cmd)) {
						flag = true;
					}
				}
			}
			// GOOD and CHECK can be enabled only if "putmk" is among the enabled commands.
			if (flag) {
				boolean good = true;
				boolean check = true;

				// Each button begins enabled and is disabled if its tag id is listed. For example,
				// a list holding only TID_GOOD enables CHECK alone.
				for (int tid : disablePutmk) {
					// GOODのタグID
					if (tid == TagWebApi.TID_GOOD) {
						good = false;
					}
					// CHECKのタグID
					if (tid == TagWebApi.TID_TO_BE_CHECKED) {
						check = false;
					}
				}
				// While the guard is set, new tagging states are ignored and both buttons stay
				// disabled.
				if (!this.tagGuardFlag) {
					this.goodButton.setEnabled(good);
					this.checkButton.setEnabled(check);
				}
			} else {
				this.goodButton.setEnabled(false);
				this.checkButton.setEnabled(false);
			}
		}

	}

	private void onClickGood() {
		if (getBinder() != null) {
			try {
				// Buttons are disabled and the guard set only when the service accepts the tag.
				if (getBinder().setTaggingGood()) {
					this.tagGuardFlag = true;

					// GOOD/CHECKを無効化
					this.goodButton.setEnabled(false);
					this.checkButton.setEnabled(false);
					// 5秒後にガードフラグを解除
					this.uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tagGuardFlag = false;
						}
					}, 5000);
				}
			} catch (RemoteException e) {
			}
		}
	}
	
	private void onClickCheck() {
		if (getBinder() != null) {
			try {
				// Mirrors onClickGood, using the CHECK tag instead.
				if (getBinder().setTaggingCheck()) {
					this.tagGuardFlag = true;
					// GOOD/CHECKを無効化
					this.goodButton.setEnabled(false);
					this.checkButton.setEnabled(false);
					// 5秒後にガードフラグを解除
					this.uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tagGuardFlag = false;
						}
					}, 5000);
				}
			} catch (RemoteException e) {
			}
		}		
	}


	private void onClickStart() {
		int index = this.timePicker.getValue();
		long size = ExternalStorage.getSize();
		// Storage size is checked before the replay count, so low capacity shows the capacity
		// dialog even when the limit is also reached.
		if (size < getResources().getInteger(R.integer.int_download_capacity)) {
			showDownloadCapacityInsufficient();
		} else if ((this.replayCount >= 0) && (this.replayCount < getResources().getInteger(R.integer.int_download_limit))) {
			// Clamps the index into TIME_VALUE. For example, picker value 2 sends 15 seconds.
			if (index >= TIME_VALUE.length) {
				index = TIME_VALUE.length - 1;
			}
			if (index < 0) {
				index = 0;
			}
			Intent intent = new Intent(getActivity().getApplicationContext(), DownloadActivity.class);
			Bundle data = new Bundle();
			data.putInt(getString(R.string.str_key_video_length), TIME_VALUE[index]);
			intent.putExtras(data);
			startActivity(intent);
		} else {
			showDownloadLimitDialog();
		}
	}

	private void setMyLoader(int id, LoaderManager.LoaderCallbacks<Cursor> callbacks) {
		Loader<Object> loader = getLoaderManager().getLoader(id);

		if (loader == null) {
			getLoaderManager().initLoader(id, null, callbacks);
		} else {
			getLoaderManager().restartLoader(id, null, callbacks);
		}
	}

	private void showDownloadCapacityInsufficient() {
		OkDialogFragment dialog = new OkDialogFragment();
		dialog.init(null, R.string.SS3030STjbwqmxyl, R.string.SS3030STanwidtbb);
		dialog.show(getFragmentManager(), DIALOG_CAPACITY);
	}

	private void showDownloadLimitDialog() {
		OkDialogFragment dialog = new OkDialogFragment();
		dialog.init(null, R.string.SS3030STjbwqmxyl, R.string.SS3030STnuvpjtew);
		dialog.show(getFragmentManager(), DIALOG_LIMIT);
	}
	private class LoaderCallbacksImpl implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Clears the count while a new query runs, so start is refused until it finishes.
			RemoconFragment.this.replayCount = -1;
			return new CursorLoader(getActivity(), ReplayVideoProvider.CONTENT_URI, PROJECTION_SIZE, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The row count is the number of replay videos compared against the download limit.
			RemoconFragment.this.replayCount = data.getCount();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			RemoconFragment.this.replayCount = -1;
		}
	}

	protected int getReplayTimeIndexFromPreferences() {
		// Index 1 is used when nothing has been saved yet.
		int ret = 1;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		ret = preferences.getInt(getString(R.string.str_pref_replay_time_index), ret);
		return ret;
	}

	protected void putReplayTimeIndexToPreferences(int index) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			// commit writes synchronously while the fragment is pausing.
			editor.putInt(getString(R.string.str_pref_replay_time_index), index).commit();
		}
	}
}
