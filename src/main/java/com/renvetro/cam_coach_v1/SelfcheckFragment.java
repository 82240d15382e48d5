/*
 * Runs a timed self-check: the user picks a countdown of 5 to 40 seconds, and a SelfcheckView is
 * fed monitor data that the service broadcasts. A status broadcast carrying a new CamMode posts
 * StartTask, which asks the bound service to start monitoring and retries every 100 ms until that
 * succeeds. It then hands over to CountTask, which ticks once a second, advancing timeCount and
 * showing the seconds left while the view stays hidden, and reveals the view once the count runs
 * out. The tick and retry loops share uiHandler and end when onPause nulls their runnable fields
 * and removes their callbacks.
 */
package com.renvetro.cam_coach_v1;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.widget.SelfcheckView;

public class SelfcheckFragment extends SelectorServiceFragment implements View.OnClickListener, NumberPicker.OnValueChangeListener, ViewSwitcher.ViewFactory {

	private static final boolean D = false;
	private static final String TAG = "SelfcheckFragment";
	
	/**
	 * DISP_TIME and TIME_VALUE are parallel: picker index i shows DISP_TIME[i] and selects
	 * TIME_VALUE[i] seconds, so both must keep the same length; TIME_MAX comes from DISP_TIME,
	 * giving 0..7.
	 */
	private static final String[] DISP_TIME = {"5", "10", "15", "20", "25", "30", "35", "40"};
	private static final int[] TIME_VALUE = {5, 10, 15, 20, 25, 30, 35, 40};
	private static final int TIME_MIN	= 0;
	private static final int TIME_MAX	= (DISP_TIME.length - 1);
	
	
	private final Handler uiHandler = new Handler();
	
	private SelfcheckView selfcheckView = null;
	private NumberPicker timePicker = null;
	private TextView timePickerSec = null;
	private TextView startButton = null;
	private TextSwitcher countText = null;
	private OnTimeChangedListener listener = null;
	
	private String currentMode = null;
	/**
	 * timeIndex is an index into TIME_VALUE, not seconds; timeCount is the number of CountTask
	 * ticks since the monitor started.
	 */
	private int timeIndex = 0;
	private int timeCount = 0;
	
	/**
	 * Both runnables are created in onResume and nulled in onPause; each task checks its own field
	 * before re-posting, so nulling the field ends its loop.
	 */
	private Runnable countTask = null;
	private Runnable startTask = null;
	
	
//Override Method
	@Override
	public void onResume() {
		super.onResume();
		
		timeCount = 0;
		this.countTask = new CountTask();
		this.startTask = new StartTask();
		
		if (this.selfcheckView != null) {
			this.selfcheckView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPause() {
		
		if (getBinder() != null) {
			try {
				getBinder().stopMonitor();
				// Marks the countdown as not started; onResume sets it back to 0.
				this.timeCount = -1; // no start
			} catch (RemoteException e) {
			}
		}
		
		uiHandler.removeCallbacks(this.startTask);
		uiHandler.removeCallbacks(this.countTask);
		this.countTask = null;
		this.startTask = null;
		
		// UI表示を初期化
		if (countText != null) {
			// Resets the shown count to the full duration of the selected index, e.g. index 2
			// shows 15.
			countText.setText(String.valueOf(TIME_VALUE[this.timeIndex]));
		}
		if (selfcheckView != null) {
			selfcheckView.stop();
		}
		if (startButton != null) {
			startButton.setText(R.string.SS3030STrfwqoclp);
		}
		if (timePicker != null) {
			timePicker.setVisibility(View.VISIBLE);
		}
		if (timePickerSec != null) {
			timePickerSec.setVisibility(View.VISIBLE);
		}
		if (countText != null) {
			countText.setVisibility(View.INVISIBLE);
		}
		
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.selfcheck_fragment, container, false);
		
		this.startButton = (TextView) ret.findViewById(R.id.selfcheck_fragment_start_button);
		this.countText = (TextSwitcher) ret.findViewById(R.id.selfcheck_fragment_time_countdown);
		this.timePicker = (NumberPicker) ret.findViewById(R.id.selfcheck_fragment_time_picker);
		this.timePickerSec = (TextView) ret.findViewById(R.id.selfcheck_fragment_time_picker_sec);
		
		if (this.startButton != null) {
			this.startButton.setOnClickListener(this);			
		}
		
		if (this.countText != null) {
			this.countText.setVisibility(View.INVISIBLE);
			this.countText.setFactory(this);
		}
		
		if (timePicker != null) {
			this.timePicker.setVisibility(View.VISIBLE);
			this.timePicker.setMinValue(TIME_MIN);
			this.timePicker.setMaxValue(TIME_MAX);
			this.timePicker.setDisplayedValues(DISP_TIME);
			this.timePicker.setOnValueChangedListener(this);
			this.timePicker.setValue(this.timeIndex);
		}
		
		if (this.timePickerSec != null) {
			String sec = this.timePickerSec.getText().toString();
			// Strips every "**" from the label text before showing it.
			sec = sec.replace("**", "");
			this.timePickerSec.setText(sec);
			this.timePickerSec.setVisibility(View.VISIBLE);
		}
		
		this.selfcheckView = (SelfcheckView) ret.findViewById(R.id.selfcheck_fragment_monitor);
		
		return ret;
	}
	
	// implements ViewSwitcher.ViewFactory
	@Override
	public View makeView() {
		TextView t = new TextView(getActivity().getApplicationContext());
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(48.0f);
		return t;
	}

	// override SelectorServiceFragment
	@Override
	protected IntentFilter onCreateIntentFilter() {
		IntentFilter ret = new IntentFilter();
		ret.addAction(SelectorService.ACTION_STATUS);
		ret.addAction(SelectorService.ACTION_MONITOR_STOPPED);
		ret.addAction(SelectorService.ACTION_MONITOR);
		return ret;
	}

// Listener
	// implements OnClickListener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.selfcheck_fragment_start_button:
				onClickStart();
				break;
				
			default:
				break;
		}
	}

	// implements OnValueChangeListener
	@Override
	public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
		// newValue is the picker index (0..7), not seconds, and is passed to the listener
		// unchanged.
		this.timeIndex = newValue;
		if (this.listener != null) {
			this.listener.onTimeChanged(newValue);			
		}
	}

	// public Method
	public void setTimeIndex(int index) {
		
		// Clamps out-of-range input, e.g. 9 becomes 7 and -3 becomes 0.
		if (index >= TIME_VALUE.length) {
			index = (TIME_VALUE.length - 1);
		}
		if (index < 0) {
			index = 0;
		}
		
		this.timeIndex = index;
		
		if (this.timePicker != null) {
			this.timePicker.setValue(this.timeIndex);
		}
		
		// A running check is restarted so the new duration takes effect, e.g. index 3 restarts it
		// with 20000 ms.
		if (this.selfcheckView != null && this.selfcheckView.isStarted()) {
			this.selfcheckView.stop();
			this.selfcheckView.start(TIME_VALUE[index] * 1000);
		}
	}

	public int getTimeIndex() {
		return this.timeIndex;
	}
	
	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		this.listener = listener;
	}
	
	// override SelectorServiceFragment
	@Override
	protected void actionBroadcastReceived(Context context, Intent intent) {
		super.actionBroadcastReceived(context, intent);
		String action  = intent.getAction();

		if (action != null) {
			if (action.equals(SelectorService.ACTION_MONITOR)) {
				
				// The -1 default rejects a missing length extra; data is forwarded only with a
				// positive length and a non-null array.
				int length = intent.getIntExtra(SelectorService.KEY_MONITOR_LENGTH, -1);
				byte[] data = intent.getByteArrayExtra(SelectorService.KEY_MONITOR_DATA);
				if ((length > 0) && (data != null)) {
					this.selfcheckView.add(data, length);
				}
				
			} else if (action.equals(SelectorService.ACTION_MONITOR_STOPPED)) {
				
				// do nothing.
				
			} else if (action.equals(SelectorService.ACTION_STATUS)) {
				
				DataBundle data = intent.getParcelableExtra(getString(R.string.str_key_status));
				if (data != null) {
					String mode = data.getString("CamMode");
					if (mode != null) {
						// Only a change of CamMode posts StartTask; repeated status broadcasts
						// with the same mode are ignored.
						if (!mode.equals(this.currentMode)) {
							this.currentMode = new String(mode);
							uiHandler.post(this.startTask);
						}
					}
				}
				
			}
			
		}
	}

	@Override
	protected void actionServiceConnected() {
		// Cleared so that the first status broadcast after a (re)connection always differs from it
		// and starts the monitor.
		this.currentMode = null;
	}

// Private Method
	private boolean startMonitor() {
		
		boolean ret = false;
		
		if (this.getBinder() != null) {
			try {
				// Stays false when there is no binder or the remote call throws, which makes
				// StartTask retry.
				ret = this.getBinder().startMonitor();
			} catch (RemoteException e) {
			}
		}
		
		return ret;
	}
	
	private void onClickStart() {
		
		// The button toggles: a running view is stopped and the picker is restored; otherwise the
		// view starts and the countdown is shown.
		if (this.selfcheckView.isStarted()) {
			
			if (this.selfcheckView != null) {
				this.selfcheckView.stop();
			}
			if (startButton != null) {
				startButton.setText(R.string.SS3030STrfwqoclp);
			}
			if (timePicker != null) {
				timePicker.setVisibility(View.VISIBLE);
			}
			if (timePickerSec != null) {
				timePickerSec.setVisibility(View.VISIBLE);
			}
			if (this.countText != null) {
				this.countText.setVisibility(View.INVISIBLE);				
			}
		} else {
			// Seconds are converted to milliseconds, e.g. index 0 starts the view with 5000.
			this.selfcheckView.start(TIME_VALUE[this.timeIndex] * 1000);
			startButton.setText(R.string.SS3030STmyvobvoa);
			if (timePicker != null) {
				timePicker.setVisibility(View.INVISIBLE);
			}
			if (timePickerSec != null) {
				timePickerSec.setVisibility(View.INVISIBLE);
			}
			if (this.countText != null) {
				updateCountText();
				this.countText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void updateCountText() {
		// Remaining seconds are the selected duration minus the ticks counted; once negative the
		// text is left unchanged.
		int c = (TIME_VALUE[this.timeIndex] - this.timeCount);
		if ((c >= 0) && (this.countText != null)) {
			this.countText.setText(String.valueOf(c));
		}
	}
	
// Callback
	// Interface
	public interface OnTimeChangedListener {
		public void onTimeChanged(int index);
	}
	// Class
	private class CountTask implements Runnable{
		@Override
		public void run() {
			
			// c is taken before the increment, but updateCountText reads the incremented count:
			// with 15 s, the first tick shows 14, the fifteenth shows 0, and the sixteenth (c = 0)
			// reveals the view.
			int c = (TIME_VALUE[timeIndex] - timeCount);
			
			timeCount++;
			
			if (c <= 0) {
				if (selfcheckView.isStarted()) {
					selfcheckView.setVisibility(View.VISIBLE);				
				}
			} else {
				updateCountText();				
				selfcheckView.setVisibility(View.INVISIBLE);				
			}
			
			// Keeps ticking every second, even after zero, until onPause nulls countTask.
			if (countTask != null) {
				uiHandler.postDelayed(countTask, 1000);
			}
		}
	}

	private class StartTask implements Runnable{
		@Override
		public void run() {
			if (startMonitor()) {
				// Removing pending ticks first keeps a repeated successful start from running two
				// count chains at once.
				uiHandler.removeCallbacks(countTask);
				uiHandler.postDelayed(countTask, 1000);
			} else  {
				 // The retry loop ends once onPause nulls startTask.
				 if (startTask != null) {
					// retry until the monitor starts
					uiHandler.postDelayed(startTask, 100);					 
				}
			}
		}
	}
	
}
