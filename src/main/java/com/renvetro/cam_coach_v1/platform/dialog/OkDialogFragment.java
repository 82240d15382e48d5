/*
 * Shows a non-cancelable alert with an optional title, message, OK button and cancel button, and
 * reports the chosen button to a listener. A caller sets resource ids through one of the init
 * overloads before the fragment is shown. onCreate restores those ids after recreation, and
 * onCreateDialog hands them to onDialogBuild, which adds only the parts whose id is positive.
 * Button presses arrive in onClick and go on to the listener. Subclasses read the ids through the
 * protected getters to build a different dialog.
 */
package com.renvetro.cam_coach_v1.platform.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renvetro.cam_coach_v1.R;

public class OkDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final boolean D = false;
	private static final String TAG = OkDialogFragment.class.getSimpleName();

	public static interface OnOkListener {
		public void onOk();
		public void onCancel();
	}

	private OnOkListener listener = null;
	/**
	 * -1 marks an unused part; any id of 0 or less is left out of the dialog.
	 */
	private int okId = -1;
	private int cancelId = -1;
	private int messageId = -1;
	private int titleId = -1;

	public OkDialogFragment() {
		super();
	}

	/**
	 * Call before the dialog is shown; this overload leaves out the cancel button and the title.
	 */
	public void init(OnOkListener listener, int okId, int messageId) {
		this.listener = listener;
		this.okId = okId;
		this.cancelId = -1;
		this.messageId = messageId;
		this.titleId = -1;
	}

	public void init(OnOkListener listener, int okId, int messageId, int cancelId) {
		this.listener = listener;
		this.okId = okId;
		this.cancelId = cancelId;
		this.messageId = messageId;
		this.titleId = -1;
	}

	public void init(OnOkListener listener, int okId, int messageId, int cancelId, int titleId) {
		this.listener = listener;
		this.okId = okId;
		this.cancelId = cancelId;
		this.messageId = messageId;
		this.titleId = titleId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches don't dismiss it, so one of the buttons has to close
		// it.
		setCancelable(false);
		// Only the ids are restored; the listener is not saved, so after recreation it is null and
		// button presses reach no callback.
		if (savedInstanceState != null) {
			okId = savedInstanceState.getInt(getString(R.string.str_key_okdialog_ok), -1);
			cancelId = savedInstanceState.getInt(getString(R.string.str_key_okdialog_cancel), -1);
			messageId = savedInstanceState.getInt(getString(R.string.str_key_okdialog_message), -1);
			titleId = savedInstanceState.getInt(getString(R.string.str_key_okdialog_title), -1);
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		onDialogBuild(builder);
		return builder.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(getString(R.string.str_key_okdialog_ok), okId);
		outState.putInt(getString(R.string.str_key_okdialog_title), titleId);
		outState.putInt(getString(R.string.str_key_okdialog_message), messageId);
		outState.putInt(getString(R.string.str_key_okdialog_cancel), cancelId);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (listener != null) {
				listener.onOk();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			if (listener != null) {
				listener.onCancel();
			}
			break;
		}
	}

	public void onDialogBuild(AlertDialog.Builder builder) {
		if(titleId > 0) {
			builder.setTitle(titleId);
		}
		if(messageId > 0) {
			builder.setMessage(messageId);
		}
		if(okId > 0) {
			builder.setPositiveButton(okId, this);
		}
		if(cancelId > 0) {
			builder.setNegativeButton(cancelId, this);
		}
	}

	protected int getOkId() {
		return okId;
	}

	protected int getCancelId() {
		return cancelId;
	}

	protected int getMessageId() {
		return messageId;
	}

	protected int getTitleId() {
		return titleId;
	}

}
