/*
 * Builds up to three action-bar tabs (replay, remote control, self-check), each enabled by a
 * subclass through the has* methods, and swaps one fragment per tab into the content area.
 * onInitGui creates only the enabled tabs. The action bar then calls onTabSelected and
 * onTabUnselected, which add or attach the new fragment in the given transaction, detach the old
 * one and record activeFragmentIndex. That index chooses the custom view mode on resume, on
 * service connection and on tab change, and it routes onClickAction either to the replay edit mode
 * or to the self-check time setting. The self-check time index is kept in step between the
 * fragment, the custom view and the preferences.
 */
package com.renvetro.cam_coach_v1;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Mainベースアクティビティ.<br>
 * 
 */
public abstract class MainBaseActivity extends CustomActionActivity implements
		ActionBar.TabListener ,SelfcheckFragment.OnTimeChangedListener{

	/** fragment番号:リプレイ */
	public static final int FRAGMENT_REPLAY = 1;
	/** fragment番号:リモコン */
	public static final int FRAGMENT_REMOCON = 2;
	/** fragment番号:自己診断 */
	public static final int FRAGMENT_SELFCHECK = 3;

	/** デバッグフラグ */
	private static final boolean D = false;
	/** TAG */
	private static final String TAG = "MainBaseActivity";

	/** 種類:リプレイ */
	private ActionBar.Tab replayTab = null;
	/** 種類:リモコン */
	private ActionBar.Tab remoconTab = null;
	/** 種類:動作診断 */
	private ActionBar.Tab selfcheckTab = null;

	/** リプレイフラグメント */
	private ReplayListFragment replayFragment = null;
	/** リモコンフラグメント */
	private RemoconFragment remoconFragment = null;
	/** 動作診断フラグメント */
	private SelfcheckFragment selfcheckFragment = null;
	/** アクティブフラグメント番号 */
	private int activeFragmentIndex = FRAGMENT_REPLAY;


	/** 「リプレイ」有効であるか */
	protected abstract boolean hasReplay();

	/** 「リモコン」有効であるか */
	protected abstract boolean hasRemocon();

	/** 「自己診断」有効であるか */
	protected abstract boolean hasSelfcheck();

	@Override
	public void onResume() {
		super.onResume();
		// The mode pairs are the same ones onTabSelected sets, so the custom view comes back in
		// the last active tab's mode after a resume; an unknown index gets (false, false).
		switch (activeFragmentIndex) {
		case FRAGMENT_REPLAY:
			updateCustomViewMode(false, true);
			break;
		case FRAGMENT_REMOCON:
			updateCustomViewMode(false, false);
			break;
		case FRAGMENT_SELFCHECK:
			updateCustomViewMode(true, false);
			break;
		default:
			updateCustomViewMode(false, false);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// A tab whose feature is disabled stays null, and equals(null) is false, so such a tab
		// never matches. The fragment is put into the transaction first, then the view mode is
		// set, then the index is recorded.
		if (tab.equals(replayTab)) {
			onReplayTabSelected(ft);
			updateCustomViewMode(false, true);
			activeFragmentIndex = FRAGMENT_REPLAY;
		} else if (tab.equals(remoconTab)) {
			onRemoconTabSelected(ft);
			updateCustomViewMode(false, false);
			activeFragmentIndex = FRAGMENT_REMOCON;
		} else if (tab.equals(selfcheckTab)) {
			onSelfcheckTabSelected(ft);
			updateCustomViewMode(true, false);
			activeFragmentIndex = FRAGMENT_SELFCHECK;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Detaching keeps the fragment in the fragment manager under its tag, so the matching
		// on*TabSelected finds it and attaches it again rather than creating a new one.
		if (tab.equals(replayTab)) {
			onReplayTabUnselected(ft);
		} else if (tab.equals(remoconTab)) {
			onRemoconTabUnselected(ft);
		} else if (tab.equals(selfcheckTab)) {
			onSelfcheckTabUnselected(ft);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// none
	}

	/** {@inheritDoc} */
	@Override
	public void onTimeChanged(int pos) {
		// The fragment calls this after the user changes its time, so only the view and the
		// preferences are updated; the fragment already holds the new value.
		CustomActionView view = getCustomActionView();
	    if ( view != null ){
    		view.setSelfcheckTimeIndex(pos);
    	}

	    putSelfcheckTimeIndexToPreferences( pos );

	}
	/** {@inheritDoc} */
	@Override
	public void onClickAction(int action) {
    	super.onClickAction(action);
    	// The base class handles the action first. Only replay (the edit action) and self-check
    	// react here. Other tabs ignore the action.
    	switch (activeFragmentIndex) {
    	case FRAGMENT_REPLAY:
    		// 編集アクション
    		if( action == CustomActionView.ACTION_EDIT ){
    			// replayFragment was set by onReplayTabSelected when this tab became active.
    			startActionMode(replayFragment.getActionModeListener());
    		}
    		break;
    	case FRAGMENT_SELFCHECK:
    		/** 時間指定が変更されたか */
    		setSelfcheckTimeIndex(selfcheckFragment, getSelfcheckTimeIndexFromAction(action));
    		break;
    	default:
    		break;
    	}
	}

	/** {@inheritDoc} */
	@Override
	protected void onInitGui() {
		super.onInitGui();

		ActionBar ab = getActionBar();
		if (ab != null) {
			// 戻るボタン
			ab.setDisplayHomeAsUpEnabled(true);

			// タブナビゲーションモード
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			ab.setDisplayShowTitleEnabled(false);

			// Tabs are added in the order replay, remote control, self-check. The listener is set
			// before addTab because the action bar selects the first tab added at once, and that
			// selection must reach onTabSelected.
			if( hasReplay() ){
				replayTab = ab.newTab()
						.setText(R.string.SS3030STjkmtygto)
						.setIcon(R.drawable.tabbtn_list);
				replayTab.setTabListener(this);
				ab.addTab(replayTab);
			}
			if( hasRemocon() ){
				remoconTab = ab.newTab()
						.setText(R.string.SS3030STbcmlpujh)
						.setIcon(R.drawable.tabbtn_remote);
				remoconTab.setTabListener(this);
				ab.addTab(remoconTab);
			}
			if( hasSelfcheck() ){
				selfcheckTab = ab.newTab()
						.setText(R.string.SS3030STcngewkgw)
						.setIcon(R.drawable.tabbtn_selfcheck);
				selfcheckTab.setTabListener(this);
				ab.addTab(selfcheckTab);
			}
		}
	}

	@Override
	protected void actionServiceConnected() {
		super.actionServiceConnected();
		// This uses the same index-to-mode mapping as onResume, so the view mode is applied again
		// once the service binds.
		switch (activeFragmentIndex) {
		case FRAGMENT_REPLAY:
			updateCustomViewMode(false, true);
			break;
		case FRAGMENT_REMOCON:
			updateCustomViewMode(false, false);
			break;
		case FRAGMENT_SELFCHECK:
			updateCustomViewMode(true, false);
			break;
		default:
			updateCustomViewMode(false, false);
			break;
		}
	}

	/**
	 * アクティブなフラグメント番号を取得する.
	 * 
	 * @return フラグメント番号
	 * 
	 */
	protected int getActiveFragmentIndex() {
		return activeFragmentIndex;
	}

	/**
	 * フラグメントを選択する.
	 * 
	 * @param index フラグメント
	 * 
	 */
	protected void selectTab(int index) {
		// Any other index falls back to the remote control tab. For example, MainUsedActivity
		// passes 0 when nothing is saved, which selects remote control.
		switch (index) {
		case FRAGMENT_REPLAY:
			selectReplayTab();
			break;
		case FRAGMENT_REMOCON:
			selectRemoconTab();
			break;
		case FRAGMENT_SELFCHECK:
			selectSelfcheckTab();
			break;
		default:
			selectRemoconTab();
			break;
		}
	}

	/** 「リプレイ」タブを選択する */
	protected void selectReplayTab() {
		ActionBar ab = getActionBar();
		// A null tab means the feature is disabled, so the call does nothing. A replay-only
		// subclass therefore ignores requests for the other tabs.
		if( ab != null && replayTab != null ){
			ab.selectTab(replayTab);
		}
	}

	/** 「リモコン」タブを選択する */
	protected void selectRemoconTab() {
		ActionBar ab = getActionBar();
		if( ab != null && remoconTab != null ){
			ab.selectTab(remoconTab);
		}
	}

	/** 「自己診断」タブを選択する */
	protected void selectSelfcheckTab() {
		ActionBar ab = getActionBar();
		if( ab != null && selfcheckTab != null ){
			ab.selectTab(selfcheckTab);
		}
	}

	/**
	 * 「リプレイ」フラグメントがアクティブであるかを確認する.
	 * 
	 * @return {@code true}:アクティブ
	 * 
	 */
	private boolean isActiveReplay() {
		// The result is true only when the fragment exists and is resumed. A detached fragment, or
		// one never created, gives false.
		boolean ret = false;
		if (replayFragment != null){
			if (replayFragment.isResumed()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 「リモコン」フラグメントがアクティブであるかを確認する.
	 * 
	 * @return {@code true}:アクティブ
	 * 
	 */
	private boolean isActiveRemocon() {
		boolean ret = false;
		if (remoconFragment != null){
			if (remoconFragment.isResumed()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 「自己診断」フラグメントがアクティブであるかを確認する.
	 * 
	 * @return {@code true}:アクティブ
	 * 
	 */
	private boolean isActiveSelfcheck() {
		boolean ret = false;
		if (selfcheckFragment != null){
			if (selfcheckFragment.isResumed()) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 自己診断情報の時刻指定を設定する。ビューにも通知する.
	 * 
	 * @param self 自己診断フラグメント
	 * @param index 時間指定インデックス
	 * 
	 */
	private void setSelfcheckTimeIndex(SelfcheckFragment self, int index ){
		// A negative index is how getSelfcheckTimeIndexFromAction reports a non-self-check action,
		// so the fragment, the preferences and the view are all left unchanged.
		if (index < 0){
			return;
		}
		self.setTimeIndex(index);
		putSelfcheckTimeIndexToPreferences(index);
		CustomActionView view = getCustomActionView();
	    if ( view != null ){
    		view.setSelfcheckTimeIndex(index);
    	}
	}

	/** 自己診断情報の時刻指定を取得する 
	 * @param action アクション
	 * @return インデックス
	 */
	private int getSelfcheckTimeIndexFromAction( int action ){
		// Only the self-check actions map to a time index of the same seconds. Any other action
		// gives -1, which setSelfcheckTimeIndex ignores.
		int ret = -1;
		switch (action) {
		case CustomActionView.ACTION_SELFCHECK_5:
			ret = CustomActionView.SELFCHECK_SETTING_5;
			break;
		case CustomActionView.ACTION_SELFCHECK_10:
			ret = CustomActionView.SELFCHECK_SETTING_10;
			break;
		case CustomActionView.ACTION_SELFCHECK_15:
			ret = CustomActionView.SELFCHECK_SETTING_15;
			break;
		case CustomActionView.ACTION_SELFCHECK_20:
			ret = CustomActionView.SELFCHECK_SETTING_20;
			break;
		case CustomActionView.ACTION_SELFCHECK_25:
			ret = CustomActionView.SELFCHECK_SETTING_25;
			break;
		case CustomActionView.ACTION_SELFCHECK_30:
			ret = CustomActionView.SELFCHECK_SETTING_30;
			break;
		case CustomActionView.ACTION_SELFCHECK_35:
			ret = CustomActionView.SELFCHECK_SETTING_35;
			break;
		case CustomActionView.ACTION_SELFCHECK_40:
			ret = CustomActionView.SELFCHECK_SETTING_40;
			break;
		default: break;
		}

		// For example, ACTION_SELFCHECK_15 returns SELFCHECK_SETTING_15.
		return ret;
	}

	/**
	 * 「リプレイ」タブが選択された.
	 * 
	 * @param ft フラグメントトランザクション.
	 * 
	 */
	private void onReplayTabSelected(FragmentTransaction ft) {
		// The fragment is looked up by tag so that an existing instance, for example one kept
		// across a recreate, is reused. A new fragment is added under the same tag so later
		// selections find it.
		replayFragment = (ReplayListFragment) getFragmentManager()
				.findFragmentByTag(getString(R.string.str_fragment_main_replay));
		if (replayFragment == null) {
			replayFragment = (ReplayListFragment) Fragment.instantiate(this, ReplayListFragment.class.getName());
			ft.add(android.R.id.content, replayFragment,
					getString(R.string.str_fragment_main_replay));
		} else {
			ft.attach(replayFragment);
		}
	}

	/**
	 * 「リモコン」タブが選択された.
	 * 
	 * @param ft
	 *            フラグメントトランザクション.
	 * 
	 */
	private void onRemoconTabSelected(FragmentTransaction ft) {
		remoconFragment = (RemoconFragment) getFragmentManager()
				.findFragmentByTag(getString(R.string.str_fragment_main_remocon));
		if (remoconFragment == null) {
			remoconFragment = (RemoconFragment) Fragment
					.instantiate(this, RemoconFragment.class.getName());
			ft.add(android.R.id.content, remoconFragment,
					getString(R.string.str_fragment_main_remocon));
		} else {
			ft.attach(remoconFragment);
		}
	}

	/**
	 * 「自己診断」タブが選択された.
	 * 
	 * @param ft
	 *            フラグメントトランザクション.
	 * 
	 */
	private void onSelfcheckTabSelected(FragmentTransaction ft) {
		// Every time this tab is selected, the stored time from the preferences is pushed to the
		// fragment and the view, and this activity is registered again as the fragment's time
		// listener.
		selfcheckFragment = (SelfcheckFragment) getFragmentManager()
				.findFragmentByTag(getString(R.string.str_fragment_main_selfcheck));
		if (selfcheckFragment == null) {
			selfcheckFragment = (SelfcheckFragment) Fragment
					.instantiate(this, SelfcheckFragment.class.getName());
			ft.add(android.R.id.content, selfcheckFragment,
					getString(R.string.str_fragment_main_selfcheck));
		} else {
			ft.attach(selfcheckFragment);
		}

		/** 保存された時間指定を反映 */
		setSelfcheckTimeIndex( selfcheckFragment, getSelfcheckTimeIndexFromPreferences() );

		/** 時刻指定リスナ登録 */
		selfcheckFragment.setOnTimeChangedListener(this);
	}

	/**
	 * 「リプレイ」タブが非選択状態になった.
	 * 
	 * @param ft フラグメントトランザクション.
	 * 
	 */
	private void onReplayTabUnselected(FragmentTransaction ft) {
		// Detach removes the fragment's view but keeps its instance and state in the fragment
		// manager for the next selection.
		ft.detach(replayFragment);
	}

	/**
	 * 「リモコン」タブが非選択状態になった.
	 * 
	 * @param ft フラグメントトランザクション.
	 * 
	 */
	private void onRemoconTabUnselected(FragmentTransaction ft) {
		ft.detach(remoconFragment);
	}

	/**
	 * 「自己診断」タブが非選択状態になった.
	 * 
	 * @param ft フラグメントトランザクション
	 * 
	 */
	private void onSelfcheckTabUnselected(FragmentTransaction ft) {
		ft.detach(selfcheckFragment);
	}
}
