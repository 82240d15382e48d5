/*
 * Shows the progress of a video download run by DownloadService and acts on the outcome. When
 * actionServiceConnected runs, it starts DownloadService with the requested video length. The
 * service's ACTION_STATE broadcasts then drive two progress bars, one for preparation and one for
 * the download. On FINISHED with a usable uri, it copies the media row into ReplayVideoProvider,
 * opens ReplayVideoPlayerActivity on the new row, stops the service and closes the activity.
 * Negative states, a selector disconnect, or a finish without a usable uri show a single error
 * dialog whose OK button cancels the same way the cancel button does.
 */
package com.renvetro.cam_coach_v1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.renvetro.cam_coach_v1.platform.dialog.OkDialogFragment;

public class DownloadFragment extends SelectorServiceFragment implements View.OnClickListener {
	private static final String TAG = "DownloadFragment";
	private static final boolean D = false;

	private static final String DIALOG_ERROR = "DownloadFragment.ERROR";
	
	public static final String BASE = DownloadFragment.class.getName();
	public static final int DEFAULT_VIDEO_LENGTH = 10;
	/**
	 * Created while the fragment is built, so the posted runnables run on that thread's looper,
	 * where the progress bars may be changed.
	 */
	private final Handler handler = new Handler();

	private View cancelButton = null;
	private ProgressBar prepareProgress = null;
	private ProgressBar downloadProgress = null;
	/**
	 * Created once by showErrorDialog and never cleared, so each fragment instance shows at most
	 * one error dialog.
	 */
	private OkDialogFragment errorDialog = null;
	private ContentResolver contentResolver = null;
	/**
	 * Sent to DownloadService with ACTION_START; it stays 0 when the fragment has no arguments.
	 */
	private int videoLength = 0;

	private final OkDialogFragment.OnOkListener errorListener = new OkDialogFragment.OnOkListener() {
		@Override
		public void onOk() {
			// OK on the error dialog stops the download and closes the activity, exactly as the
			// cancel button does.
			onClickCancel();
		} // onOk

		@Override
		public void onCancel() {
		} // onCancel
	}; // errorListener

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentResolver = getActivity().getContentResolver();
		Bundle arg = getArguments();
		if(arg != null) {
			// A missing key falls back to the int_download_length resource value.
			videoLength = arg.getInt(getString(R.string.str_key_video_length), getResources().getInteger(R.integer.int_download_length));
		}

	} // onCreate

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret;
		ret = inflater.inflate(R.layout.download_fragment, container, false);

		cancelButton = ret.findViewById(R.id.download_fragment_cancel_button);
		prepareProgress = (ProgressBar)ret.findViewById(R.id.download_fragment_prepare_progress);
		downloadProgress = (ProgressBar)ret.findViewById(R.id.download_fragment_download_progress);
		
		if(cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
		return ret;
	} // onCreateView

	@Override
	protected IntentFilter onCreateIntentFilter() {
		IntentFilter ret = new IntentFilter();
		// ACTION_STATE carries the service's steps, progress and result; ACTION_CONNECT is watched
		// only for a disconnect.
		ret.addAction(DownloadService.ACTION_STATE);
		ret.addAction(SelectorService.ACTION_CONNECT);
		return ret;
	} // onCreateIntentFilter

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.download_fragment_cancel_button:
			onClickCancel();
			break;

		default:
			break;
		} // switch
	} // onClick

	/**
	 * Sending ACTION_START also resynchronises a returning fragment: a service already past START
	 * does not restart, but re-broadcasts its current state, or FINISHED with its saved uri.
	 */
	protected void actionServiceConnected() {
		super.actionServiceConnected();
		try {
			Intent intent = new Intent(getContext(), DownloadService.class);
			intent.setAction(DownloadService.ACTION_START);
			intent.putExtra(getString(R.string.str_key_video_length), videoLength);
			getContext().startService(intent);
		} catch (SecurityException e) {
		}
	} // actionServiceConnected

	protected void actionBroadcastReceived(Context context, Intent intent) {
		super.actionBroadcastReceived(context, intent);
		
		String action = intent.getAction();
		
		if(action != null) {
			if(action.equals(DownloadService.ACTION_STATE)) {
				actionBroadcastActionState(intent);
			} else if(action.equals(SelectorService.ACTION_CONNECT)) {
				actionBroadcastActionConnect(intent);
			}
		}
		
	} // actionBroadcastReceived
	
	/**
	 * Sends ACTION_CANCEL, which the service turns into the abort step for its current state
	 * before stopping; the activity closes without waiting for that. If startService throws
	 * SecurityException, the activity is left open.
	 */
	private void onClickCancel() {
		try {
			Intent intent = new Intent(getContext(), DownloadService.class);
			intent.setAction(DownloadService.ACTION_CANCEL);
			getContext().startService(intent);

			getActivity().finish();
		} catch (SecurityException e) {
		}
	} // onClickCancel

	private void actionDownloading(Intent intent) {
		// A missing extra reads as -1, which fails the max > 0 check and skips the update.
		final int max = intent.getIntExtra(getString(R.string.str_key_download_max), -1);
		final int progress = intent.getIntExtra(getString(R.string.str_key_download_progress), -1);

		if(max > 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(downloadProgress != null) {
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						// Download progress means preparation is over, so the preparation bar is
						// filled to its max.
						prepareProgress.setProgress(prepareProgress.getMax());
					}
				}
			});
		}
	} // actionDownloading

	private void actionPreparing(Intent intent) {
		final int max = intent.getIntExtra(getString(R.string.str_key_prepare_max), -1);
		final int progress = intent.getIntExtra(getString(R.string.str_key_prepare_progress), -1);

		if(max > 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(downloadProgress != null) {
						prepareProgress.setMax(max);
						prepareProgress.setProgress(progress);
					}
				}
			});
		}
	} // actionPreparing

	private void actionFinished(Intent intent) {
		String uri = intent.getStringExtra(getString(R.string.str_key_uri));
		Uri videoUri;
		Cursor cursor = null;
		
		if(uri != null) {
			// Looks up the downloaded media row so its id, date added and file path can be copied
			// into a replay row.
			cursor = contentResolver.query(Uri.parse(uri), null, null, null, null);
		}
		if((cursor != null) && cursor.moveToFirst()) {
			
			ContentValues cursorValue = new ContentValues();
			// The new replay row starts with no drawing; the three copies below map media store
			// columns onto the replay table's own column names.
			cursorValue.putNull("replayvideotable_draw_blob");
			DatabaseUtils.cursorLongToContentValues(cursor, MediaStore.Images.ImageColumns._ID, cursorValue, "replayvideotable_video_id");
			DatabaseUtils.cursorLongToContentValues(cursor, MediaStore.Images.ImageColumns.DATE_ADDED, cursorValue, "replayvideotable_datetime");
			DatabaseUtils.cursorStringToContentValues(cursor, MediaStore.Images.ImageColumns.DATA, cursorValue, "replayvideotable_data");
			cursor.close();

			// The player activity receives the uri of this new replay row, not the media uri.
			videoUri = contentResolver.insert(ReplayVideoProvider.CONTENT_URI, cursorValue);

			Bundle bundle = new Bundle();
			bundle.putParcelable(getString(R.string.str_key_uri), videoUri);
			//start ReplayVideoPlayer
			Intent nextAct = new Intent(getActivity().getApplicationContext(), ReplayVideoPlayerActivity.class);
			nextAct.putExtras(bundle);
			startActivity(nextAct);

			Intent cancelIntent = new Intent(getContext(), DownloadService.class);
			cancelIntent.setAction(DownloadService.ACTION_CANCEL);
			// The service is in FINISHED here, so its cancel handler takes the default branch and
			// only stops itself.
			getContext().startService(cancelIntent);
			getActivity().finish();
		} else {
			// A failed transfer also ends as FINISHED, without a uri; a uri with no media row
			// fails the same way.
			if(cursor != null) {
				cursor.close();
			}
			showErrorDialog();
		}
	} // actionFinished

	private void actionError(Intent intent) {
		showErrorDialog();
	} // actionError

	private void actionBroadcastActionState(Intent intent) {
		// A missing state extra reads as -1 and is handled as an error below.
		int state = intent.getIntExtra(getString(R.string.str_key_download_state), -1);
		
		switch (state) {
		case DownloadService.State.PREPARING:
			actionPreparing(intent);
			break;
			
		case DownloadService.State.DOWNLOADING:
			actionDownloading(intent);
			break;
			
		case DownloadService.State.FINISHED:
			actionFinished(intent);
			break;

		default:
			break;
		} // switch

		// Kept outside the switch so every negative DownloadService code shows the same dialog
		// without needing its own case.
		if(state < 0) {
			actionError(intent);
		} // if
	} // actionBroadcastActionState
	
	private void actionBroadcastActionConnect(Intent intent) {
		// A disconnect gets the same error dialog as a download error.
		switch(intent.getIntExtra(SelectorService.KEY_MESSAGE, SelectorService.CONNECT_UNKNOWN)) {
			case SelectorService.CONNECT_DISCONNECTED:
				showErrorDialog();
			break;
			
			default:
			break;
		} // switch
	} // actionBroadcastActionConnect

	
	private void showErrorDialog() {
		// Repeated errors, such as an error state followed by a disconnect, reuse the dialog
		// already created instead of stacking new ones.
		if(errorDialog == null) {
			errorDialog = new OkDialogFragment();
			errorDialog.init(errorListener, R.string.SS3030STjbwqmxyl, R.string.SS3030STflsftppr);
			errorDialog.show(getFragmentManager(), DIALOG_ERROR);
		}
	} // showErrorDialog
	
} // class DownloadFragment
