/*
 * Tests the camera jobs started from TopActivity against a CameraStandIn taken fresh from
 * Device.camera() for each test and stopped afterwards. Each test connects through the App
 * helpers, changes a field on the camera (delays, failures, tags, battery, power, hello answers)
 * and then checks the dialogs, action bar icons and buttons. It also checks the requests that
 * camera.log() recorded. Waits go through Device.waitFor with a label and a limit, and fixed
 * delays go through Device.run.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.CameraStandIn;
import standin.Device;

/** The jobs that talk to the camera, run from TopActivity, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {

	/**
	 * A new camera per test, so settings such as continueFails or disabledTags do not carry over
	 * into the next test.
	 */
	private CameraStandIn camera;

	@Before
	public void setUp() throws Exception {
		camera = Device.camera();
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/**
	 * The record, status and setting controls live in the custom action view, not in the
	 * activity's layout.
	 */
	private static View bar(ActivityController<? extends CustomActionActivity> screen, int id) {
		return screen.get().getCustomActionView().findViewById(id);
	}

	/**
	 * Icons are compared by the resource id their drawable was created from, so a test can tell
	 * icon_rec0 from icon_rec1 without looking at pixels.
	 */
	private static int shownResource(View icon) {
		return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void connectThenLeave() {
		ActivityController<TopActivity> top = App.top();
		top.get().findViewById(R.id.mode_select_fragment_btn_enable).performClick();
		// Gives the click time to open the progress dialog whose message is checked next.
		Device.run(100);
		assertEquals(top.get().getString(R.string.SS3030STstvglypu),
				shadowOf((ProgressDialog) App.dialog()).getMessage().toString());

		ActivityController<MainUsedActivity> main = App.connected(top);
		assertTrue(camera.hasSession());
		assertEquals(main.get().getString(R.string.SS3030STbcmlpujh),
				main.get().getActionBar().getSelectedTab().getText());
		// SelectorService must hold a foreground notification whose content intent opens
		// TopActivity.
		Notification notification = shadowOf(Device.get(SelectorService.class)).getLastForegroundNotification();
		assertNotNull(notification);
		assertEquals(TopActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		App.back(main, top);
		// Leaving the connected screen has to end the session on the camera and take the service
		// out of the foreground.
		Device.waitFor("session_finish", 5, () -> !camera.hasSession());
		assertTrue(camera.log().contains("GET /php/session_finish.php"));
		assertTrue(shadowOf(Device.get(SelectorService.class)).isForegroundStopped());
	}

	@Test
	public void connectDroppedDuringHelloFinishesTheSession() {
		// Hello is held back 2000 ms, so the session already exists while the progress dialog is
		// up; pressing its positive button must still lead to session_finish.
		camera.helloDelayMillis = 2000;
		ActivityController<TopActivity> top = App.top();
		top.get().findViewById(R.id.mode_select_fragment_btn_enable).performClick();
		Device.waitFor("the session", 5, camera::hasSession);
		App.ok(App.dialog());
		Device.waitFor("session_finish", 5, () -> !camera.hasSession());
	}

	@Test
	public void keepAliveUntilTheSessionIsLost() {
		ActivityController<MainUsedActivity> main = App.connect(App.top());
		// Over 6000 ms of running, at least two keep-alive requests must reach the camera.
		Device.run(6000);
		assertTrue(Collections.frequency(camera.log(), "GET /php/session_continue.php") >= 2);

		// From here the keep-alive fails; the disconnect dialog has to appear, and its OK button
		// finishes the activity.
		camera.continueFails = true;
		Device.waitFor("the disconnect dialog", 10, () -> App.dialog().isShowing()
				&& main.get().getString(R.string.SS3030STnvqewvrg).equals(App.message(App.dialog())));
		App.ok(App.dialog());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void recordStartAndStop() {
		ActivityController<MainUsedActivity> main = App.connect(App.top());
		View rec = bar(main, R.id.custom_action_view_camera_rec_button);
		View stop = bar(main, R.id.custom_action_view_camera_recstop_button);
		View icon = bar(main, R.id.custom_action_view_camera_rec_status);
		Device.waitFor("the rec button", 5, () -> rec.getVisibility() == View.VISIBLE);
		// Before recording, the status icon is icon_rec0 and the rec button is visible.
		assertEquals(R.drawable.icon_rec0, shownResource(icon));

		rec.performClick();
		Device.waitFor("recording", 5, () -> stop.getVisibility() == View.VISIBLE);
		assertEquals("Recording", camera.getCamMotion());
		assertEquals(View.INVISIBLE, rec.getVisibility());
		assertEquals(R.drawable.icon_rec1, shownResource(icon));
		// While recording, the setting button is disabled, and the bar, holding the stop button
		// and icon_rec1, must still fit whole.
		assertFalse(bar(main, R.id.custom_action_view_camera_setting_button).isEnabled());
		App.assertBarShown(main.get());

		stop.performClick();
		Device.waitFor("stopped", 5, () -> rec.getVisibility() == View.VISIBLE);
		assertEquals("Normal", camera.getCamMotion());
		assertEquals(R.drawable.icon_rec0, shownResource(icon));
	}

	@Test
	public void formatChoiceWaitsForTheCamera() {
		ActivityController<MainUsedActivity> main = App.connect(App.top());
		TextView setting = (TextView) bar(main, R.id.custom_action_view_camera_setting_button);
		Device.waitFor("the MP4 label", 5, () -> main.get().getString(R.string.SS3030STcdovpwjo).equals(setting.getText().toString()));

		setting.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().findItem(R.id.camera_setting_menu_mp4).isChecked());
		// The popup's listener is called directly with the AVCHD item, as a tap on it would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.camera_setting_menu_avchd));
		// The choice is stored in the preferences at once, before the camera has switched.
		assertEquals(1, main.get().getCameraSettingFromPreferences());

		// The switch shows a busy ProgressDialog, which must close once the camera reports the new
		// mode.
		Device.waitFor("the busy dialog", 5, () -> App.dialog() instanceof ProgressDialog && App.dialog().isShowing());
		Device.waitFor("the AVCHD mode", 5, () -> !App.dialog().isShowing());
		assertEquals("Monitor", camera.getCamMode());
		assertEquals(main.get().getString(R.string.SS3030STbfuwjwgc), setting.getText().toString());
	}

	@Test
	public void statusShowsRemainsAndBattery() {
		ActivityController<MainUsedActivity> main = App.connect(App.top());
		View battery = bar(main, R.id.custom_action_view_camera_battery_status);
		TextView remains = (TextView) bar(main, R.id.custom_action_view_camera_remains);
		// With the camera's default values, the remains read "120min" and the battery icon is
		// icon_battry_4.
		Device.waitFor("the remains", 5, () -> "120min".equals(remains.getText().toString()));
		assertEquals(R.drawable.icon_battry_4, shownResource(battery));
		// The bar is checked on each of the three tabs, since the tabs can change what the bar
		// shows.
		for (int tab = 0; tab < 3; tab++) {
			main.get().getActionBar().getTabAt(tab).select();
			Device.run(300);
			App.assertBarShown(main.get());
		}

		camera.batteryLevel = 1;
		Device.waitFor("battery 1", 5, () -> shownResource(battery) == R.drawable.icon_battry_1);
		camera.powerType = "AC";
		// On AC power the battery icon is hidden but keeps its space (INVISIBLE, not GONE).
		Device.waitFor("AC power", 5, () -> battery.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void markersFollowTheTagState() {
		// With tag 96 disabled at connect, CHECK starts disabled while GOOD is enabled; clearing
		// the list must enable CHECK.
		camera.disabledTags = new int[] {96};
		ActivityController<MainUsedActivity> main = App.connect(App.top());
		View good = main.get().findViewById(R.id.remocon_fragment_good_button);
		View check = main.get().findViewById(R.id.remocon_fragment_check_button);
		Device.waitFor("GOOD enabled", 5, good::isEnabled);
		assertFalse(check.isEnabled());

		camera.disabledTags = new int[] {};
		Device.waitFor("CHECK enabled", 5, check::isEnabled);
		check.performClick();
		// CHECK must send marker 96; afterwards both buttons stay disabled for a guard time, and
		// GOOD then sends 60.
		Device.waitFor("the marker", 5, () -> camera.markers().contains(96));
		assertFalse(good.isEnabled());
		assertFalse(check.isEnabled());
		// Still guarded after a tag state poll, enabled again once the guard time is over.
		Device.run(3000);
		assertFalse(good.isEnabled());
		Device.waitFor("the guard's end", 5, good::isEnabled);
		good.performClick();
		Device.waitFor("the marker", 5, () -> camera.markers().contains(60));
	}

	@Test
	public void helloErrorsShowTheirDialogs() {
		ActivityController<TopActivity> top = App.top();
		// The four faults are tried one after another on the same TopActivity, and each step
		// undoes the previous fault first (camVer back to 4, wifiDirect back to true), so only one
		// fault is active at a time.
		camera.camVer = 3;
		expectConnectError(top, R.string.SS3030STibqvbvwv);
		camera.camVer = 4;
		camera.wifiDirect = false;
		expectConnectError(top, R.string.SS3030STyiwqkseo);
		camera.wifiDirect = true;
		camera.sessionError = true;
		expectConnectError(top, R.string.SS3030STtwdfociw);
		// With the camera stopped, the connect attempt gets no answer at all.
		camera.stop();
		expectConnectError(top, R.string.SS3030STkeiptmdt);
	}

	private void expectConnectError(ActivityController<TopActivity> top, int message) {
		top.get().findViewById(R.id.mode_select_fragment_btn_enable).performClick();
		// The progress dialog is skipped, so only the error dialog that follows ends the wait.
		Device.waitFor("the error dialog", 10, () -> {
			Dialog dialog = App.dialog();
			return dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		assertEquals(top.get().getString(message), App.message(App.dialog()));
		App.ok(App.dialog());
		// No screen may start after an error; getNextStartedActivity also empties the queue for
		// the next attempt.
		assertNull(shadowOf(top.get()).getNextStartedActivity());
	}
}
