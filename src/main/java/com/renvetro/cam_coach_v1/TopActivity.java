/*
 * Hosts the mode-selection fragment and, once the EULA has been accepted, sends a stop command to
 * SelectorService and starts a polling loop. Every three seconds ScanTask checks whether the
 * active network is Wi-Fi. It enables or disables camera use in ModeSelectFragment to match and
 * writes the current SSID into the action bar subtitle. resumeFlag, set on resume and cleared on
 * pause, decides whether the loop posts itself again.
 */
package com.renvetro.cam_coach_v1;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

public class TopActivity extends CustomActionActivity {
	
	private static final boolean D = false;
	
	private static final String TAG = "TopActivity";
	/**
	 * Interval between ScanTask runs, in milliseconds.
	 */
	private static final int SCAN_DELAY_MILLIS = 3*1000;

	private final ScanTask scanTask = new ScanTask();
	private final Handler uiHandler = new Handler();
	
	private ConnectivityManager connectivityManager = null;
	private WifiManager wifiManager = null;
	private ActionBar actionBar = null;
	private ModeSelectFragment modeSelectFragment = null;
	
	/**
	 * True only while resumed after the EULA check; ScanTask reads it before scheduling its next
	 * run.
	 */
	private boolean resumeFlag = false;
	
//Activityライフサイクルオーバーライド
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		this.wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		FragmentManager fm = getFragmentManager();
		// The fragment is looked up by tag first, so a recreated activity reuses the existing one
		// instead of adding a second.
		this.modeSelectFragment = (ModeSelectFragment) fm.findFragmentByTag(getString(R.string.str_fragment_mode_select));

		if (this.modeSelectFragment == null) {
			this.modeSelectFragment = (ModeSelectFragment)Fragment.instantiate(getApplicationContext(), ModeSelectFragment.class.getName());
			getFragmentManager().beginTransaction().
			add(android.R.id.content, this.modeSelectFragment, getString(R.string.str_fragment_mode_select)).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        	
		// Until the EULA is accepted nothing else starts; onEulaAgree then performs the same steps
		// as the else branch.
		if (!getEulaFromPreferences()) {
			showEulaDialog();
		} else {
			
			try {
				Intent intent = new Intent(getApplicationContext(), SelectorService.class);
				intent.setAction(SelectorService.ACTION_API);
				// Sends API_STOP to SelectorService through startService; a SecurityException is
				// swallowed, and scanning starts either way.
				intent.putExtra(SelectorService.KEY_COMMAND, SelectorService.API_STOP);
				startService(intent);
			} catch (SecurityException e) {
			}
			
			this.resumeFlag = true;
			uiHandler.post(this.scanTask);
		}
	}
	
    @Override
    public void onPause() {
        // Clearing the flag stops ScanTask from rescheduling itself, but a run already posted
        // still executes once.
        this.resumeFlag = false;
    	super.onPause();
	}
    
	
	@Override
	protected void onInitGui() {
		super.onInitGui();
		
		this.actionBar = getActionBar();
		if (this.actionBar != null) {
			this.actionBar.setDisplayShowTitleEnabled(true);			
		}
	}

	@Override
	protected void onEulaAgree() {
		try {
			Intent intent = new Intent(getApplicationContext(), SelectorService.class);
			intent.setAction(SelectorService.ACTION_API);
			intent.putExtra(SelectorService.KEY_COMMAND, SelectorService.API_STOP);
			startService(intent);
		} catch (SecurityException e) {
		}
		
		this.resumeFlag = true;
		uiHandler.post(this.scanTask);
	}

	@Override
	protected IntentFilter onCreateIntentFilter() {
		return null;
	}

	@Override
	protected void actionServiceConnected() {
        CustomActionView view = getCustomActionView();
		if (view != null) {
			// Each new service connection resets the action view to the camera-not-connected
			// state.
			view.setCameraNotConnected();
		}
	}

	private boolean isActiveWifi() {
		boolean ret = false;
		NetworkInfo netInfo = null;

		if (this.connectivityManager != null) {
			netInfo = this.connectivityManager.getActiveNetworkInfo();
		}
		
		if (netInfo != null) {
			String ssid = netInfo.getTypeName();
			// Compares the type name with "WIFI"; returns false when there is no connectivity
			// manager or no active network.
			ret = "WIFI".equals(ssid);
		}
		
		return ret;
	}

	private String getActiveSSID() {
		String ret = null;
		WifiInfo wifiInfo = null;
		
		if (this.wifiManager != null) {
			wifiInfo = this.wifiManager.getConnectionInfo();
		}
		
		if (wifiInfo != null) {
			ret = wifiInfo.getSSID();
		}
		
		// the SSID may be wrapped in double quotes
		if (ret != null) {
			// Double quotes become spaces, so a quoted SSID comes back with a leading and trailing
			// space; with no Wi-Fi info the result is "".
			ret = ret.replace('"', ' ');
		} else {
			ret = "";
		}
		
		return ret;
	}
	
// Inner Class
	private class ScanTask implements Runnable {

		@Override
		public void run() {
			String ssid = getActiveSSID();
			
			// The SSID is read first, then blanked when the active network is not Wi-Fi, so the
			// subtitle shows only the resource string.
			if (isActiveWifi()) {
				
				if (modeSelectFragment != null) {
					modeSelectFragment.setCamUse(true);					
				}
				
			} else {
				
				if (modeSelectFragment != null) {
					modeSelectFragment.setCamUse(false);
				}
				ssid = "";
				
			}
			
			if (actionBar != null) {
				actionBar.setSubtitle(getString(R.string.SS3030STgxhwnllb) + ssid);				
			}
			
			
			// Re-posting only while resumeFlag is set ends the loop after onPause.
			if (resumeFlag) {
				uiHandler.postDelayed(scanTask, SCAN_DELAY_MILLIS);				
			}
		}
	}
}
