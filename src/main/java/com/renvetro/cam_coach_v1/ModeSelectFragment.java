/*
 * Lets the user choose between connecting to a camera and going on without one. The use button
 * shows a connecting dialog and asks the bound selector service to search. The service's
 * broadcasts then drive the flow: a found host stops the search and is set and connected, while an
 * empty search result or a failed connect clears the camera and shows an error dialog. A
 * successful connect starts the service's API and opens the used screen. The no-camera button is
 * enabled once the replay video query loads.
 */
package com.renvetro.cam_coach_v1;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.dialog.OkDialogFragment;
import com.renvetro.cam_coach_v1.platform.dialog.ProgressDialogFragment;

import java.util.ArrayList;

public class ModeSelectFragment extends SelectorServiceFragment implements
		View.OnClickListener, OkDialogFragment.OnOkListener {

	final private static boolean D = false;

	final private static String TAG = "ModeSelectFragment";

	final private static String CAMERANAME = "CameraName";

	private static final String BASE = ModeSelectFragment.class.getName();
	private static final String DIALOG_CONNECTING = BASE + ".CONNECTING";

	private static final String DIALOG_SESSION = BASE + ".SESSION";

	private static final String DIALOG_VERSION = BASE + ".VERSION";

	private static final String DIALOG_DIRECT = BASE + ".DIRECT";

	private static final String DIALOG_ERROR = BASE + ".ERROR";

	static final String[] PROJECTION_LOADER = { "_id" };

	private static final int BUTTON_CAMUSE = 0;

	private static final int BUTTON_CAMUNUSE = 1;

	private static final int TEXT_CAMUSE = 2;

	private static final int TEXT_CAMUNUSE = 3;

	private static final int VIEW_COUNT = 4;

	/**
	 * Indexed by the BUTTON_ and TEXT_ constants. Slots stay null until onCreateView, and a view
	 * missing from the layout stays null, so every access checks for null.
	 */
	private final TextView[] views = new TextView[VIEW_COUNT];

	private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderCallbacksImpl();

	private View cameraDisabled;

	private View cameraEnabled;

	private ProgressDialogFragment connectDialog = null;

	/**
	 * Set only once a connection has been handed to the service with API_START, so onPause leaves
	 * the camera alone and the used screen keeps it. onResume resets it, so a later return to this
	 * screen clears the camera again.
	 */
	private boolean isStartService = false;

	/**
	 * Enables or disables the use button together with its label; onCreateView starts both
	 * disabled.
	 */
	public void setCamUse(boolean en) {
		setViewEnabled(BUTTON_CAMUSE, en);
		setViewEnabled(TEXT_CAMUSE, en);
	}

	/**
	 * Driven by the loader: enabled when the replay video query finishes and disabled on reset.
	 */
	public void setCamUnuse(boolean en) {
		setViewEnabled(BUTTON_CAMUNUSE, en);
		setViewEnabled(TEXT_CAMUNUSE, en);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.mode_select_fragment, container,
				false);
		// ボタン部分
		views[BUTTON_CAMUSE] = (TextView) ret
				.findViewById(R.id.mode_select_fragment_btn_enable);
		views[BUTTON_CAMUNUSE] = (TextView) ret
				.findViewById(R.id.mode_select_fragment_btn_disable);

		// テキスト部分
		views[TEXT_CAMUSE] = (TextView) ret
				.findViewById(R.id.mode_select_fragment_text_enable);
		views[TEXT_CAMUNUSE] = (TextView) ret
				.findViewById(R.id.mode_select_fragment_text_disable);

		/* 各部品にクリックリスナーを設定し、無効状態にする */
		for (View v : views) {
			if (v != null) {
				v.setOnClickListener(this);
				v.setEnabled(false);
			}
		}

		// Two line breaks go in front of the layout text. The view is inflated anew on each call,
		// so the prefix does not pile up across recreations.
		if (views[BUTTON_CAMUNUSE] != null) {
			String disable = views[BUTTON_CAMUNUSE].getText().toString();
			views[BUTTON_CAMUNUSE].setText("\n\n" + disable);
		}

		if (views[BUTTON_CAMUSE] != null) {
			String enable = views[BUTTON_CAMUSE].getText().toString();
			views[BUTTON_CAMUSE].setText("\n\n" + enable);
		}
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();

		isStartService = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		dismissConnectDialog();

		try {
			if (getBinder() != null) {
				// Leaving without a handed-off connection drops any camera set by a search or
				// connect still in progress.
				if (isStartService == false) {
					getBinder().clearCamera();
				}
			}
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionBar bar = getActivity().getActionBar();
		if (bar != null) {
			bar.setTitle(R.string.SS3030STsgldbmgm);
		}

		/* Loader 活性化 */
		setMyLoader(getResources().getInteger(
				R.integer.int_loader_modeselect), loaderCallbacks);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mode_select_fragment_btn_enable: {
			// The dialog shows even when the binder is null, in which case no search starts; a
			// RemoteException is ignored and leaves the dialog up.
			showConnectDialog();
			try {
				if (getBinder() != null) {
					getBinder().startCameraSearch();
				}
			} catch (RemoteException e) {
			}
			break;
		}
		case R.id.mode_select_fragment_btn_disable: {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					MainUnusedActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onOk() {
		// The connecting dialog is given this fragment in showConnectDialog, so its OK lands here.
		// It stops the search and, if a connect is already under way, drops that camera too.
		try {
			if (getBinder() != null) {
				getBinder().stopCameraSearch();
				if (getBinder().isConnecting()) {
					getBinder().clearCamera();
				}
			}
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	protected IntentFilter onCreateIntentFilter() {
		// Only these three actions reach actionBroadcastReceived; no other service action is
		// delivered here.
		IntentFilter ret = new IntentFilter();
		ret.addAction(SelectorService.ACTION_SEARCH);
		ret.addAction(SelectorService.ACTION_SEARCH_FINISHED);
		ret.addAction(SelectorService.ACTION_CONNECT);
		return ret;
	}

	@Override
	protected void actionServiceConnected() {
		super.actionServiceConnected();

		if (getBinder() != null) {
			try {
				// Each new binding starts with no camera selected, so a camera left over from an
				// earlier screen is not reused.
				getBinder().clearCamera();
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * The first call creates the loader. Later calls, such as after the activity is recreated,
	 * restart it so the query runs again with these callbacks.
	 */
	private void setMyLoader(int id, LoaderManager.LoaderCallbacks<Cursor> callbacks) {
		/* Loaderを活性化する */
		Loader<Cursor> loader = this.getLoaderManager().getLoader(id);
		if (loader == null) {
			this.getLoaderManager().initLoader(id, null, callbacks);
		} else {
			this.getLoaderManager().restartLoader(id, null, callbacks);
		}
	}

	private void setViewEnabled(int type, boolean en) {
		if (views[type] != null) {
			// Calls setEnabled only when the state actually changes.
			if (views[type].isEnabled() != en) {
				views[type].setEnabled(en);
			}
		}
	}

	private void showConnectDialog() {
		if (connectDialog == null) {
			connectDialog = new ProgressDialogFragment();
			connectDialog.init(ModeSelectFragment.this,
					R.string.SS3030STmyvobvoa, R.string.SS3030STstvglypu);
		}

		// The same dialog instance is reused while it lives. It is shown again only when it is not
		// already resumed, so repeated taps do not stack copies under the same tag.
		if (connectDialog.isResumed() == false) {
			connectDialog.show(getFragmentManager(), DIALOG_CONNECTING);
		}
	}

	private void dismissConnectDialog() {
		if (connectDialog != null) {
			if (connectDialog.isResumed()) {
				connectDialog.dismiss();
			}
			// The reference is dropped even when the dialog was not resumed, so the next show
			// builds a fresh one.
			connectDialog = null;
		}
	}

	@Override
	protected void actionBroadcastReceived(Context context, Intent intent) {
		super.actionBroadcastReceived(context, intent);

		String action = intent.getAction();
		if (action != null) {
			if (action.equals(SelectorService.ACTION_SEARCH)) {
				actionSearch(intent);
			} else if (action.equals(SelectorService.ACTION_SEARCH_FINISHED)) {
				actionSearchFinished(intent);
			} else if (action.equals(SelectorService.ACTION_CONNECT)) {
				actionConnect(intent);
			}
		}
	}

	private void actionSearch(Intent intent) {
		DataBundle data = intent
				.getParcelableExtra(SelectorService.KEY_SEARCH_DATA);
		String host = data.getString("Host"); // カメラのホスト名
		String scheme = data.getString("Scheme"); // カメラのプロトコル
		int port = data.getInt("Port"); // カメラのポート

		// A result without a host is ignored and the search keeps running. Otherwise the search
		// stops first, and a camera the service rejects is cleared and reported with the general
		// error dialog.
		if (host != null) {
			try {
				if (getBinder() != null) {
					getBinder().stopCameraSearch();

					if (getBinder().setCamera(CAMERANAME, true, scheme, host,
							port)) {
						getBinder().connectCamera();
					} else {
						getBinder().clearCamera();
						showOkDialog(R.string.SS3030STkeiptmdt, DIALOG_ERROR);
					}
				}

			} catch (RemoteException e) {
			}
		}
	}

	private void actionSearchFinished(Intent intent) {
		ArrayList<DataBundle> datas = intent
				.getParcelableArrayListExtra(SelectorService.KEY_SEARCH_DATA_LIST);
		// An empty list means the search found nothing, so the user gets the general error dialog.
		if (datas.size() <= 0) {
			showOkDialog(R.string.SS3030STkeiptmdt, DIALOG_ERROR);

		}
	}

	private void actionConnect(Intent intent) {
		// A missing result code reaches the default branch, which does nothing. Only a connection
		// moves on to the used screen. Each error drops the camera and shows a dialog, and the
		// auth and direct errors share the same message and tag.
		switch (intent.getIntExtra(SelectorService.KEY_MESSAGE, SelectorService.CONNECT_UNKNOWN)) {
		case SelectorService.CONNECT_CONNECTED: {
			try {
				if (getBinder() != null) {
					// Status polling and the API service start are each tried separately; a
					// failure in either is swallowed and the used screen still opens.
					getBinder().startCameraStatus();
				}
			} catch (RemoteException e) {
			}

			try {

				Intent local = new Intent(getActivity()
						.getApplicationContext(), SelectorService.class);
				local.setAction(SelectorService.ACTION_API);
				local.putExtra(SelectorService.KEY_COMMAND, SelectorService.API_START);
				getActivity().startService(local);
				// Marks the hand-off so onPause keeps the camera.
				isStartService = true;
			} catch (SecurityException e) {
			}

			Intent intentUse = new Intent(getActivity().getApplicationContext(),
					MainUsedActivity.class);
			startActivity(intentUse);
			dismissConnectDialog();

			break;
		}
		case SelectorService.CONNECT_AUTH_ERROR: {
			try {
				getBinder().clearCamera();
			} catch (RemoteException e) {
			}
			showOkDialog(R.string.SS3030STyiwqkseo, DIALOG_DIRECT);
			break;
		}
		case SelectorService.CONNECT_SESSION_ERROR: {
			try {
				getBinder().clearCamera();
			} catch (RemoteException e) {
			}
			showOkDialog(R.string.SS3030STtwdfociw, DIALOG_SESSION);
			break;
		}
		case SelectorService.CONNECT_VERSION_ERROR: {
			try {
				getBinder().clearCamera();
			} catch (RemoteException e) {
			}
			showOkDialog(R.string.SS3030STibqvbvwv, DIALOG_VERSION);
			break;
		}
		case SelectorService.CONNECT_DIRECT_ERROR: {
			try {
				getBinder().clearCamera();
			} catch (RemoteException e) {
			}
			showOkDialog(R.string.SS3030STyiwqkseo, DIALOG_DIRECT);
			break;
		}
		case SelectorService.CONNECT_ERROR: {
			try {
				getBinder().clearCamera();
			} catch (RemoteException e) {
			}
			showOkDialog(R.string.SS3030STkeiptmdt, DIALOG_ERROR);
			break;
		}
		default:
			break;
		}
	}

	private void showOkDialog(int messageId, String tag) {
		// The connecting dialog is removed first so the error replaces it. The OK dialog gets null
		// where the connecting dialog gets this fragment.
		dismissConnectDialog();

		OkDialogFragment dialog = new OkDialogFragment();
		dialog.init(null, R.string.SS3030STjbwqmxyl, messageId);
		dialog.show(getFragmentManager(), tag);
	}

	/**
	 * Queries ReplayVideoProvider for ids only. The rows are never read: finishing the load alone
	 * enables the no-camera choice, even when the cursor is empty.
	 */
	private class LoaderCallbacksImpl implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			/* CursorLoader */
			return new CursorLoader(getActivity(),
					ReplayVideoProvider.CONTENT_URI, PROJECTION_LOADER, null,
					null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			setCamUnuse(true);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			setCamUnuse(false);
		}
	}
}
