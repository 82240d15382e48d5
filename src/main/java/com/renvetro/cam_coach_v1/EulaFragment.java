/*
 * Sets up the EULA dialog through OkDialogFragment.init. When agreed is true it passes no listener
 * and no second label; otherwise it passes the caller's listener and an extra button label.
 */
package com.renvetro.cam_coach_v1;

import com.renvetro.cam_coach_v1.platform.dialog.OkDialogFragment;

/**
 * The EULA dialog. Not yet agreed: agree reaches onOk and decline onCancel. Already agreed (shown
 * again from the menu): one close button that reaches no listener.
 */
public class EulaFragment extends OkDialogFragment {

	public EulaFragment() {
		super();
	}

	public void init(OkDialogFragment.OnOkListener listener, boolean agreed) {
		if (agreed) {
			init(null, R.string.SS3030STjbwqmxyl, R.string.eula_message);
		} else {
			init(listener, R.string.SS3030STjbwqmxyl, R.string.eula_message, R.string.SS3030STmyvobvoa);
		}
	}
}
