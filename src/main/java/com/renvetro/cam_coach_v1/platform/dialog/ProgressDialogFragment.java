/*
 * Turns the OK dialog into a progress dialog, either a spinner or a horizontal bar, reusing the
 * parent's button and message ids. The owner calls init, then calls setMax and setProgress while
 * it works. These values are kept in fields and are also applied directly once onCreateDialog has
 * built the ProgressDialog.
 */
package com.renvetro.cam_coach_v1.platform.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.renvetro.cam_coach_v1.R;

public class ProgressDialogFragment extends OkDialogFragment {

	private static final boolean D = false;
	private static final String TAG = ProgressDialogFragment.class.getSimpleName();


	public ProgressDialogFragment() {
		super();
	}

	private ProgressDialog dialog = null;
	private boolean indeterminate = true;
	private int max = 0;
	private int progress = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Only the indeterminate flag survives recreation; max and progress restart at 0 until
			// the owner sets them again.
			indeterminate = savedInstanceState.getBoolean(getString(R.string.str_key_progressdialog_indeterminate), true);
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog ret = new ProgressDialog(getActivity());
		dialog = ret;
		if(getOkId() > 0) {
			ret.setButton(Dialog.BUTTON_POSITIVE, getString(getOkId()), this);
		}
		if(getCancelId() > 0) {
			ret.setButton(Dialog.BUTTON_NEGATIVE, getString(getCancelId()), this);
		}
		if(getMessageId() > 0) {
			ret.setMessage(getString(getMessageId()));
		}
		ret.setIndeterminate(indeterminate);
		if(indeterminate) {
			ret.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			ret.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			ret.setMax(max);
			ret.setProgress(progress);
		}
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(getString(R.string.str_key_progressdialog_indeterminate), indeterminate);
	}

	/**
	 * Argument order differs from the parent: cancelId comes before messageId here and is
	 * reordered in the super call.
	 */
	public void init(OkDialogFragment.OnOkListener listener, int okId, int cancelId, int messageId, boolean indeterminate) {
		super.init(listener, okId, messageId, cancelId);
		this.indeterminate = indeterminate;
		max = 0;
		progress = 0;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		if(dialog != null) {
			// Max is reapplied before progress so the bar shows the value against the latest max.
			dialog.setMax(max);
			dialog.setProgress(progress);
		}
	}

	public void setMax(int max) {
		this.max = max;
		if(dialog != null) {
			dialog.setMax(max);
		}
	}
}
