/*
 * Shows a bar of camera controls inflated from a layout and reports user choices as integer action
 * codes through OnClickAction. Callers pick which group of controls is visible with
 * setCameraUnused, setCameraUsed, setCameraNotConnected or setBackGround. They push camera state
 * bundles into setCameraStatus, which updates the record buttons, status icon, mode label,
 * remaining-media text and battery icon. Taps on the self-check and camera-setting buttons open
 * popup menus whose selection comes back through onMenuItemClick, while the other buttons report
 * directly from onClick. The cameraSettingId and selfcheckSettingId fields decide which popup item
 * shows as checked and what the self-check button label says.
 */
package com.renvetro.cam_coach_v1;

import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.widget.BatteryIconView;
import com.renvetro.cam_coach_v1.platform.widget.RecStatusIconView;

public class CustomActionView
	extends FrameLayout
	implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private static final String TAG = "CustomActionView";
	private static final boolean D = false;

	public static final int CAMERA_SETTING_DEF = 0;
	public static final int CAMERA_SETTING_AVCHD = 1;

	public static final int SELFCHECK_SETTING_DEF = 0;
	public static final int SELFCHECK_SETTING_5 = 0;
	public static final int SELFCHECK_SETTING_10 = 1;
	public static final int SELFCHECK_SETTING_15 = 2;
	public static final int SELFCHECK_SETTING_20 = 3;
	public static final int SELFCHECK_SETTING_25 = 4;
	public static final int SELFCHECK_SETTING_30 = 5;
	public static final int SELFCHECK_SETTING_35 = 6;
	public static final int SELFCHECK_SETTING_40 = 7;

	public static final int ACTION_HELP = 3;
	public static final int ACTION_SETTING_AVCHD = 4;
	public static final int ACTION_SETTING_MP4 = 5;
	public static final int ACTION_SELFCHECK_5 = 6;
	public static final int ACTION_SELFCHECK_10 = 7;
	public static final int ACTION_SELFCHECK_15 = 8;
	public static final int ACTION_SELFCHECK_20 = 9;
	public static final int ACTION_SELFCHECK_25 = 10;
	public static final int ACTION_SELFCHECK_30 = 11;
	public static final int ACTION_SELFCHECK_35 = 12;
	public static final int ACTION_SELFCHECK_40 = 13;
	public static final int ACTION_EDIT = 14;

	public static final int CAMERA_SETTING_MP4 = 0;

	public static final int ACTION_START_REC = 0;
	public static final int ACTION_STOP_REC = 1;

	/**
	 * Menu item ids listed in the same order as SELFCHECK_VALUES and the SELFCHECK_SETTING_*
	 * indexes.
	 */
	private static final int[] SELFCHECK_ID = {
		R.id.selfcheck_setting_menu_5,
		R.id.selfcheck_setting_menu_10,
		R.id.selfcheck_setting_menu_15,
		R.id.selfcheck_setting_menu_20,
		R.id.selfcheck_setting_menu_25,
		R.id.selfcheck_setting_menu_30,
		R.id.selfcheck_setting_menu_35,
		R.id.selfcheck_setting_menu_40,
	};
	/**
	 * Number text for each self-check index: index i is shown as SELFCHECK_VALUES[i], and its menu
	 * action is the ACTION_SELFCHECK_* code equal to i + 6, so index 3 reads "20" and reports 9.
	 */
	private static final String SELFCHECK_VALUES[] = {
		"5", "10", "15", "20", "25", "30", "35", "40",
	};

	/**
	 * Receives one ACTION_* code per tap or menu choice, or -1 when the tap has no action of its
	 * own.
	 */
	public interface OnClickAction {
		void onClickAction(int id);
	}
	private final Context context;
	private final String STR_SECOND;
	private final String STR_MODE_MP4;
	private final String STR_MODE_AVCHD;
	/**
	 * Null until setOnClickActionListener is called; every callback checks for null, so taps are
	 * dropped instead of failing.
	 */
	private OnClickAction listener;
	/**
	 * Kept to CAMERA_SETTING_DEF or CAMERA_SETTING_AVCHD by setCameraSettingId;
	 * showCameraSettingMenu reads it to decide which menu item is checked.
	 */
	private int cameraSettingId;
	/**
	 * Always 0 to 7 after setSelfcheckTimeIndex, so it can index SELFCHECK_VALUES directly.
	 */
	private int selfcheckSettingId;
	private View replayEditButton;
	private View helpButton;
	private View cameraUnusedBase;
	private View cameraUsedBase;
	private View selfCheckButton;
	private View cameraSettingButton;
	private View recStartButton;
	private View recStopButton;
	private RecStatusIconView statusIcon;
	private BatteryIconView batteryIcon;
	private TextView remainsText;
	/**
	 * Last camera status merged in by setCameraStatus; a bundle equal to it causes no view
	 * updates.
	 */
	private final DataBundle status;

	/**
	 * All three constructors do the same work: read the label strings, reset both setting ids and
	 * the listener, then find the child views through init.
	 */
	public CustomActionView(
		Context context,
		AttributeSet attrs
	) {
		super(context, attrs);
		this.status = new DataBundle();
		this.context = context;
		// Any "**" in the resource text is removed so the string can be appended after a number,
		// as in "20" + STR_SECOND.
		this.STR_SECOND = context.getResources().getString(
			R.string.SS3030STaouitnpf
		).replace("**", "");
		this.STR_MODE_MP4 = context.getResources().getString(
			R.string.SS3030STcdovpwjo
		);
		this.STR_MODE_AVCHD = context.getResources().getString(
			R.string.SS3030STbfuwjwgc
		);
		this.cameraSettingId = CAMERA_SETTING_DEF;
		this.selfcheckSettingId = SELFCHECK_SETTING_DEF;
		this.listener = null;
		init();
	}

	public CustomActionView(
		Context context,
		AttributeSet attrs,
		int defStyle
	) {
		super(context, attrs, defStyle);
		this.status = new DataBundle();
		this.context = context;
		this.STR_SECOND = context.getResources().getString(
			R.string.SS3030STaouitnpf
		).replace("**", "");
		this.STR_MODE_MP4 = context.getResources().getString(
			R.string.SS3030STcdovpwjo
		);
		this.STR_MODE_AVCHD = context.getResources().getString(
			R.string.SS3030STbfuwjwgc
		);
		this.cameraSettingId = CAMERA_SETTING_DEF;
		this.selfcheckSettingId = SELFCHECK_SETTING_DEF;
		this.listener = null;
		init();
	}

	public CustomActionView(
		Context context
	) {
		super(context);
		this.status = new DataBundle();
		this.context = context;
		this.STR_SECOND = context.getResources().getString(
			R.string.SS3030STaouitnpf
		).replace("**", "");
		this.STR_MODE_MP4 = context.getResources().getString(
			R.string.SS3030STcdovpwjo
		);
		this.STR_MODE_AVCHD = context.getResources().getString(
			R.string.SS3030STbfuwjwgc
		);
		this.cameraSettingId = CAMERA_SETTING_DEF;
		this.selfcheckSettingId = SELFCHECK_SETTING_DEF;
		this.listener = null;
		init();
	}

	public void setOnClickActionListener(OnClickAction listener) {
		this.listener = listener;
	}

	/**
	 * Ids other than 0 or 1 fall back to CAMERA_SETTING_DEF; an open popup is not changed, the new
	 * value only shows the next time the menu opens.
	 */
	public void setCameraSettingId(int id) {

		switch (id) {
		case CAMERA_SETTING_DEF:
		case CAMERA_SETTING_AVCHD:
			this.cameraSettingId = id;
			break;
		default:
			this.cameraSettingId = CAMERA_SETTING_DEF;
			break;
		}
	}

	/**
	 * Out-of-range indexes such as 9 or -1 fall back to SELFCHECK_SETTING_DEF (0), so the label
	 * becomes "5" + STR_SECOND; index 3 gives "20" + STR_SECOND.
	 */
	public void setSelfcheckTimeIndex(int index) {

		switch (index) {
		case SELFCHECK_SETTING_5:
		case SELFCHECK_SETTING_10:
		case SELFCHECK_SETTING_15:
		case SELFCHECK_SETTING_20:
		case SELFCHECK_SETTING_25:
		case SELFCHECK_SETTING_30:
		case SELFCHECK_SETTING_35:
		case SELFCHECK_SETTING_40:
			this.selfcheckSettingId = index;
			break;
		default:
			this.selfcheckSettingId = SELFCHECK_SETTING_DEF;
			break;
		}
		String second = SELFCHECK_VALUES[selfcheckSettingId] + STR_SECOND;
		// The label is written only when the button is a TextView; otherwise only the stored index
		// changes.
		if (selfCheckButton instanceof TextView) {
			((TextView) selfCheckButton).setText(second);
		}
	}

	public void setSelfcheckTime() {

	}

	/**
	 * Reads CamMode, CamMotion, MediaRemains, PowerType and BatteryLevel; when a key is missing
	 * from data, the views that depend on it keep their current state.
	 */
	public void setCameraStatus(DataBundle data) {

		if (cameraSettingButton != null
				&& cameraSettingButton.getVisibility() != View.INVISIBLE) {
			cameraSettingButton.setVisibility(View.VISIBLE);
		}

		// putAll merges data into the cached bundle, so a later call with the same content returns
		// here without touching the views.
		if (!data.equals(status)) {
			// 状態が変化したら処理
			status.putAll(data);

			// カメラの録画状態取得
			String motion = data.getString("CamMotion");

			// カメラの撮影動作状態取得
			String mode = data.getString("CamMode");

			if (mode != null) {
				if (cameraSettingButton.getVisibility() != View.VISIBLE) {
					cameraSettingButton.setVisibility(View.VISIBLE);
				}
				if (cameraSettingButton instanceof TextView) {
					// Monitor mode labels the button with STR_MODE_AVCHD and MonitorMP4Rec with
					// STR_MODE_MP4; any other mode clears the label and hides both record buttons
					// and the status icon.
					if (mode.equals("Monitor")) {
						((TextView) cameraSettingButton).
							setText(STR_MODE_AVCHD);

						if (motion != null) {
							// Idle: the start button shows, the pause icon, and the format can be
							// changed.
							if (motion.equals("Normal")) {
								recStartButton.setVisibility(View.VISIBLE);
								recStopButton.setVisibility(View.INVISIBLE);
								statusIcon.setVisibility(View.VISIBLE);
								statusIcon.setIndex(RecStatusIconView.PAUSE);
								cameraSettingButton.setEnabled(true);
							} else if (motion.equals(
								"Recording")) {
								// While recording the format button is disabled, so the mode
								// cannot be changed until motion returns to Normal.
								recStartButton.setVisibility(View.INVISIBLE);
								recStopButton.setVisibility(View.VISIBLE);
								statusIcon.setVisibility(View.VISIBLE);
								statusIcon.setIndex(RecStatusIconView.REC);
								cameraSettingButton.setEnabled(false);
							} else {
								recStartButton.setVisibility(View.INVISIBLE);
								recStopButton.setVisibility(View.INVISIBLE);
								statusIcon.setVisibility(View.INVISIBLE);
								cameraSettingButton.setEnabled(false);
							}
						}
					} else if (mode.equals("MonitorMP4Rec")) {
						((TextView) cameraSettingButton).
							setText(STR_MODE_MP4);

						// Same motion handling as the Monitor branch; only the label text differs.
						if (motion != null) {
							if (motion.equals("Normal")) {
								recStartButton.setVisibility(View.VISIBLE);
								recStopButton.setVisibility(View.INVISIBLE);
								statusIcon.setVisibility(View.VISIBLE);
								statusIcon.setIndex(RecStatusIconView.PAUSE);
								cameraSettingButton.setEnabled(true);
							} else if (motion.equals(
								"Recording")) {
								recStartButton.setVisibility(View.INVISIBLE);
								recStopButton.setVisibility(View.VISIBLE);
								statusIcon.setVisibility(View.VISIBLE);
								statusIcon.setIndex(RecStatusIconView.REC);
								cameraSettingButton.setEnabled(false);
							} else {
								recStartButton.setVisibility(View.INVISIBLE);
								recStopButton.setVisibility(View.INVISIBLE);
								statusIcon.setVisibility(View.INVISIBLE);
								cameraSettingButton.setEnabled(false);
							}
						}
					} else {
						((TextView) cameraSettingButton).setText("");
						recStopButton.setVisibility(View.INVISIBLE);
						recStartButton.setVisibility(View.INVISIBLE);
						statusIcon.setVisibility(View.INVISIBLE);
					}
				}
			}
			// The remaining-media text is shown exactly as received, with no formatting.
			String remains = data.getString("MediaRemains");

			if (remains != null) {
				if (remainsText.getVisibility() != View.VISIBLE) {
					remainsText.setVisibility(View.VISIBLE);
				}
				remainsText.setText(remains);
			}

			String powerType = data.getString("PowerType");
			if (powerType != null) {
				if (batteryIcon.getVisibility() != View.VISIBLE) {
					batteryIcon.setVisibility(View.VISIBLE);
				}
				// AC power always shows the AC icon; otherwise BatteryLevel is used as the icon
				// index unchanged.
				if (powerType.equals("AC")) {
					batteryIcon.setIndex(BatteryIconView.AC);
				} else {
					int level = data.getInt("BatteryLevel");
					batteryIcon.setIndex(level);
				}
			}
		}
	}

	/**
	 * Hides both base groups and the self-check button; the replay-edit and camera-setting buttons
	 * keep their current visibility.
	 */
	public void setBackGround() {

		if (cameraUnusedBase != null) {
			cameraUnusedBase.setVisibility(View.INVISIBLE);
		}
		if (cameraUsedBase != null) {
			cameraUsedBase.setVisibility(View.INVISIBLE);
		}
		if (selfCheckButton != null) {
			selfCheckButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Switches to the camera-unused group and hides the self-check and camera-setting buttons;
	 * replayEdit alone decides whether the replay-edit button shows.
	 */
	public void setCameraUnused(
		boolean replayEdit
	) {

		if (cameraUnusedBase != null) {
			cameraUnusedBase.setVisibility(View.VISIBLE);
		}
		if (cameraUsedBase != null) {
			cameraUsedBase.setVisibility(View.INVISIBLE);
		}
		if (selfCheckButton != null) {
			selfCheckButton.setVisibility(View.INVISIBLE);
		}
		if (cameraSettingButton != null) {
			cameraSettingButton.setVisibility(View.INVISIBLE);
		}
		if (replayEdit) {
			if (replayEditButton != null) {
				replayEditButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (replayEditButton != null) {
				replayEditButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows the camera-used group; when both flags are true selfcheck wins and the replay-edit
	 * button stays hidden. The camera-setting button is left as it is.
	 */
	public void setCameraUsed(
		boolean selfcheck,
		boolean replayEdit
	) {

		if (cameraUnusedBase != null) {
			cameraUnusedBase.setVisibility(View.INVISIBLE);
		}
		if (cameraUsedBase != null) {
			cameraUsedBase.setVisibility(View.VISIBLE);
		}
		if (selfcheck) {
			if (selfCheckButton != null) {
				selfCheckButton.setVisibility(View.VISIBLE);
			}
			if (replayEditButton != null) {
				replayEditButton.setVisibility(View.INVISIBLE);
			}
		} else if (replayEdit) {
			if (selfCheckButton != null) {
				selfCheckButton.setVisibility(View.INVISIBLE);
			}
			if (replayEditButton != null) {
				replayEditButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (selfCheckButton != null) {
				selfCheckButton.setVisibility(View.INVISIBLE);
			}
			if (replayEditButton != null) {
				replayEditButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Gives the same visibility result as setBackGround.
	 */
	public void setCameraNotConnected() {

		if (cameraUnusedBase != null) {
			cameraUnusedBase.setVisibility(View.INVISIBLE);
		}
		if (cameraUsedBase != null) {
			cameraUsedBase.setVisibility(View.INVISIBLE);
		}
		if (selfCheckButton != null) {
			selfCheckButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Changes only the enabled state; visibility is left to the setCamera* methods.
	 */
	public void setReplayEditEnabled(boolean enabled) {
		if (replayEditButton != null) {
			replayEditButton.setEnabled(enabled);
		}

	}

	/**
	 * Builds a new filter on each call that matches only SelectorService.ACTION_STATUS, for the
	 * caller to register a receiver with.
	 */
	public IntentFilter getIntentFilter() {
		IntentFilter ret = new IntentFilter();
		ret.addAction(SelectorService.ACTION_STATUS);
		return ret;
	}

// /// View.OnClickListener Method ///

	@Override
	public void onClick(View view) {

		// Stays -1 for the two menu buttons and for unknown views, so the listener also gets -1
		// when a popup opens; the real choice arrives later through onMenuItemClick.
		int action = -1;
		switch (view.getId()) {
		case R.id.custom_action_view_replay_edit_button:
			action = ACTION_EDIT;
			break;
		case R.id.custom_action_view_selfcheck_button:
			showSelfcheckSettingMenu();
			break;
		case R.id.custom_action_view_help_button:
			action = ACTION_HELP;
			break;
		case R.id.custom_action_view_camera_setting_button:
			showCameraSettingMenu();
			break;
		case R.id.custom_action_view_camera_rec_button:
			action = ACTION_START_REC;
			break;
		case R.id.custom_action_view_camera_recstop_button:
			action = ACTION_STOP_REC;
			break;
		}
		if(listener != null) {
			listener.onClickAction(action);
		}
	}

// /// PopupMenu.OnMenuItemClickListener Method ///

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Always true, so the popup treats every item click as handled; unmatched items report -1.
		boolean ret = true;
		int action = -1;
		switch (item.getItemId()) {
		case R.id.selfcheck_setting_menu_5:
			action = ACTION_SELFCHECK_5;
			break;
		case R.id.selfcheck_setting_menu_10:
			action = ACTION_SELFCHECK_10;
			break;
		case R.id.selfcheck_setting_menu_15:
			action = ACTION_SELFCHECK_15;
			break;
		case R.id.selfcheck_setting_menu_20:
			action = ACTION_SELFCHECK_20;
			break;
		case R.id.selfcheck_setting_menu_25:
			action = ACTION_SELFCHECK_25;
			break;
		case R.id.selfcheck_setting_menu_30:
			action = ACTION_SELFCHECK_30;
			break;
		case R.id.selfcheck_setting_menu_35:
			action = ACTION_SELFCHECK_35;
			break;
		case R.id.selfcheck_setting_menu_40:
			action = ACTION_SELFCHECK_40;
			break;
		case R.id.camera_setting_menu_mp4:
			action = ACTION_SETTING_MP4;
			break;
		case R.id.camera_setting_menu_avchd:
			action = ACTION_SETTING_AVCHD;
			break;
		default:
			break;
		}
		if(listener != null) {
			listener.onClickAction(action);
		}
		return ret;
	}

// /// Private Method ///

	private void init() {
		LayoutInflater inflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this FrameLayout and the
		// findViewById calls below can find them; those calls must come after this line.
		inflater.inflate(R.layout.custom_action_view, this, true);
		LinearLayout baseLayout = (LinearLayout)findViewById(
			R.id.custom_action_view_base);
		// setDividerPadding takes pixels, so this gap does not scale with screen density.
		baseLayout.setDividerPadding(16);
		this.replayEditButton = findViewById(
			R.id.custom_action_view_replay_edit_button);
		this.selfCheckButton = findViewById(
			R.id.custom_action_view_selfcheck_button);
		this.helpButton = findViewById(R.id.custom_action_view_help_button);
		this.cameraUnusedBase = findViewById(R.id.custom_action_view_camera_unused);
		this.cameraUsedBase = findViewById(R.id.custom_action_view_camera_used);
		this.cameraSettingButton = findViewById(
			R.id.custom_action_view_camera_setting_button);
		this.recStartButton = findViewById(
			R.id.custom_action_view_camera_rec_button);
		this.recStopButton = findViewById(
			R.id.custom_action_view_camera_recstop_button);
		this.statusIcon = (RecStatusIconView)findViewById(
			R.id.custom_action_view_camera_rec_status);
		this.batteryIcon = (BatteryIconView)findViewById(
			R.id.custom_action_view_camera_battery_status);
		this.remainsText = (TextView)findViewById(
			R.id.custom_action_view_camera_remains);

		// Each of these buttons routes to onClick, which tells them apart by view id; the layout
		// must contain all of them or these calls throw NullPointerException.
		replayEditButton.setOnClickListener(this);
		selfCheckButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		cameraSettingButton.setOnClickListener(this);
		recStopButton.setOnClickListener(this);
		recStartButton.setOnClickListener(this);

		// Runs last because it writes the label into selfCheckButton, which is only found above.
		setSelfcheckTimeIndex(SELFCHECK_SETTING_DEF);
	}

	/**
	 * The popup is anchored to the camera-setting button and built again on each open; index 0
	 * checks the MP4 item and index 1 the AVCHD item.
	 */
	private void showCameraSettingMenu() {
		PopupMenu pop = new PopupMenu(context, cameraSettingButton);
		Menu menu = pop.getMenu();
		MenuInflater inflater = pop.getMenuInflater();
		inflater.inflate(R.menu.camera_setting_menu, menu);
		pop.setOnMenuItemClickListener(this);
		MenuItem item = null;
		switch (cameraSettingId) {
		case CAMERA_SETTING_DEF:
			item = menu.findItem(R.id.camera_setting_menu_mp4);
			break;
		case CAMERA_SETTING_AVCHD:
			item = menu.findItem(R.id.camera_setting_menu_avchd);
			break;
		}
		if(item != null) {
			item.setChecked(true);
		}
		pop.show();
	}

	private void showSelfcheckSettingMenu() {

		PopupMenu pop = new PopupMenu(context, selfCheckButton);
		Menu menu = pop.getMenu();
		MenuInflater inflater = pop.getMenuInflater();
		inflater.inflate(R.menu.selfcheck_setting_menu, menu);
		pop.setOnMenuItemClickListener(this);
		MenuItem item = null;
		int menuSize = menu.size();
		// Item i gets SELFCHECK_VALUES[i] as a prefix, so the menu resource must list its items in
		// the same order and hold no more than eight; item 2 titled "**s" becomes "15s".
		for(int i = 0; i < menuSize; i++) {
			item = menu.getItem(i);
			if(item != null) {
				String title = item.getTitle().toString().replace("**", "");
				title = SELFCHECK_VALUES[i] + title;
				item.setTitle(title);
			}
		}
		// Checks the item for the stored index, which the setter keeps within these eight cases.
		switch (selfcheckSettingId) {
		case SELFCHECK_SETTING_5:
			item = menu.findItem(R.id.selfcheck_setting_menu_5);
			break;
		case SELFCHECK_SETTING_10:
			item = menu.findItem(R.id.selfcheck_setting_menu_10);
			break;
		case SELFCHECK_SETTING_15:
			item = menu.findItem(R.id.selfcheck_setting_menu_15);
			break;
		case SELFCHECK_SETTING_20:
			item = menu.findItem(R.id.selfcheck_setting_menu_20);
			break;
		case SELFCHECK_SETTING_25:
			item = menu.findItem(R.id.selfcheck_setting_menu_25);
			break;
		case SELFCHECK_SETTING_30:
			item = menu.findItem(R.id.selfcheck_setting_menu_30);
			break;
		case SELFCHECK_SETTING_35:
			item = menu.findItem(R.id.selfcheck_setting_menu_35);
			break;
		case SELFCHECK_SETTING_40:
			item = menu.findItem(R.id.selfcheck_setting_menu_40);
			break;
		}
		if(item != null) {
			item.setChecked(true);
		}
		pop.show();
	}
}
