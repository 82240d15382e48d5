/*
 * A replay-only variant: it enables just the replay tab, selects it after the GUI is built and
 * returns no intent filter. On service connection it sets the replay view mode directly without
 * calling the base version.
 */
package com.renvetro.cam_coach_v1;

import android.content.IntentFilter;

/**
 * Mainアクティビティ.<br>
 * 
 * リプレイのみ利用可能なモード用.
 * 
 */
public class MainUnusedActivity extends MainBaseActivity {
	/** デバッグフラグ */
	private static final boolean D = false;
	/** TAG */
	private static final String TAG = "MainUnusedActivity";

	/** タブ最大数 */
	private static final int TAB_MAX = 1;

	@Override
	protected void onInitGui() {
		super.onInitGui();

		// リプレイタブ選択
		selectReplayTab();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasReplay() {
		// リプレイのみ
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasRemocon() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasSelfcheck() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected IntentFilter onCreateIntentFilter() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void actionServiceConnected() {
		// The base class mode switch is not needed because replay is the only tab.
		updateCustomViewMode(false,  true);
	}

}
