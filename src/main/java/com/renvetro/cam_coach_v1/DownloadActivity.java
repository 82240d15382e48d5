/*
 * Hosts a single download fragment in the activity's content area and passes the launching
 * intent's extras to it as arguments. The fragment is created only when none with the same tag
 * exists, so a recreated activity keeps the restored fragment instead of adding a second one.
 */
package com.renvetro.cam_coach_v1;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public class DownloadActivity
	extends Activity {

	private static final String TAG = "DownloadActivity";
	private static final boolean D = false;

	private Fragment fragment;

	@Override
	public void onCreate(
		Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);

		fragment =
			getFragmentManager().findFragmentByTag(
				getString(R.string.str_fragment_download));

		Intent intent = getIntent();

		if (fragment == null) {
			fragment = Fragment.instantiate(
				this,
				DownloadFragment.class.getName()
			);
			if (intent != null) {
				fragment.setArguments(intent.getExtras());
			}

			getFragmentManager().beginTransaction().add(
				android.R.id.content,
				fragment,
				getString(R.string.str_fragment_download)
			).commit();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The body is empty and does not call super, so the back key does not close this screen.
	 */
	@Override
	public void onBackPressed() {
	}

}
