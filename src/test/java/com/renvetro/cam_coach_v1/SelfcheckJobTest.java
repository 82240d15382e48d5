/*
 * Tests the delayed monitor on the third tab of the camera-connected main screen. setUp connects a
 * camera, selects that tab, and waits until the camera reports monitor mode and more than five
 * sent frames; tearDown stops the camera. shownFrameAge finds how old the displayed frame is. It
 * reads the monitor frame's centre pixel, turns its red and green channels into a frame index with
 * CameraStandIn.frameIndex, and matches that index against the camera's recorded send times. The
 * tests cover the countdown and delay, restarting after the camera refuses the monitor, and a
 * delay chosen from the action-bar popup that stays chosen.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.CameraStandIn;
import standin.Device;
import standin.TextureViewStandIn;

/** Job 12, the self-check tab: the camera's feed shown N seconds late. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfcheckJobTest {

	private CameraStandIn camera;
	private ActivityController<MainUsedActivity> main;

	@Before
	public void setUp() throws Exception {
		camera = Device.camera();
		main = App.connect(App.top());
		// Tab index 2 is the self-check tab.
		main.get().getActionBar().getTabAt(2).select();
		Device.waitFor("the monitor", 5, () -> camera.isMonitor() && camera.frameTimes().size() > 5);
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	private View view(int id) {
		return main.get().findViewById(id);
	}

	/** How long ago the frame on show was sent by the camera, in milliseconds. */
	private long shownFrameAge() {
		Bitmap frame = TextureViewStandIn.of((TextureView) view(R.id.selfcheck_fragment_monitor)).frame();
		int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
		int index = CameraStandIn.frameIndex(Color.red(pixel), Color.green(pixel));
		List<Long> sent = camera.frameTimes();
		// Stays at Long.MAX_VALUE if the index is beyond the sent list, which keeps the age far
		// from any target, so waitFor keeps polling.
		long age = Long.MAX_VALUE;
		// The index repeats every 256 frames; the youngest match is the frame on show.
		for (int i = index; i < sent.size(); i += 256) {
			// Later matches overwrite earlier ones, so the last one counts: for index 3 with 600
			// sent frames, i takes 3, 259 and 515, and the age comes from frame 515.
			age = System.currentTimeMillis() - sent.get(i);
		}
		return age;
	}

	@Test
	public void framesShowAfterTheDelay() {
		TextView start = (TextView) view(R.id.selfcheck_fragment_start_button);
		View monitor = view(R.id.selfcheck_fragment_monitor);
		// Picker value 0 gives the 5 s delay checked below, and value 1 gives 10 s, as
		// popupChoiceChangesTheRunningDelayAndStays shows.
		assertEquals(0, ((NumberPicker) view(R.id.selfcheck_fragment_time_picker)).getValue());
		start.performClick();
		// Starting hides the picker, shows the countdown and changes the button text.
		assertEquals(View.INVISIBLE, view(R.id.selfcheck_fragment_time_picker).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.selfcheck_fragment_time_countdown).getVisibility());
		assertEquals(main.get().getString(R.string.SS3030STmyvobvoa), start.getText().toString());

		Device.run(2500);
		// After 2500 ms the monitor is still hidden during the countdown, and it must appear
		// within the next wait.
		assertEquals(View.INVISIBLE, monitor.getVisibility());
		Device.waitFor("the delayed view", 6, () -> monitor.getVisibility() == View.VISIBLE);
		// The shown frame must be 5000 ms old, within 700 ms either way.
		Device.waitFor("frames 5 s late", 5, () -> Math.abs(shownFrameAge() - 5000) < 700);

		// A second click stops the delay and restores the picker, the hidden countdown and the
		// start text.
		start.performClick();
		assertEquals(View.VISIBLE, view(R.id.selfcheck_fragment_time_picker).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.selfcheck_fragment_time_countdown).getVisibility());
		assertEquals(main.get().getString(R.string.SS3030STrfwqoclp), start.getText().toString());

		main.get().getActionBar().getTabAt(1).select();
		// Leaving the tab stops the monitor, and the camera's log records MonitorStop.
		Device.waitFor("MonitorStop", 5, () -> !camera.isMonitor());
		assertTrue(camera.log().contains("MonitorStop"));
	}

	@Test
	public void monitorStartsAgainAfterTheCameraRefusedIt() throws Exception {
		main.get().getActionBar().getTabAt(1).select();
		Device.waitFor("MonitorStop", 5, () -> !camera.isMonitor());
		// With monitorRefused set, the camera refuses the next start; more than one MonitorStart
		// in the log shows a second attempt was made after the refusal.
		camera.monitorRefused = true;
		main.get().getActionBar().getTabAt(2).select();
		Device.waitFor("the refused start", 5, () -> camera.log().stream().filter(line -> line.startsWith("MonitorStart")).count() > 1);
		camera.monitorRefused = false;
		// The camera's next mode starts the monitor again.
		IBindSelectorService.Stub.asInterface(Device.get(SelectorService.class).onBind(null)).changeModeMonitor();
		Device.waitFor("the monitor", 10, camera::isMonitor);
	}

	@Test
	public void popupChoiceChangesTheRunningDelayAndStays() {
		view(R.id.selfcheck_fragment_start_button).performClick();
		// The delay has run 6000 ms before the setting is changed.
		Device.run(6000);
		TextView setting = (TextView) main.get().getCustomActionView().findViewById(R.id.custom_action_view_selfcheck_button);
		setting.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Item 1 of the popup is the 10-second choice, titled "10" followed by the unit string.
		assertEquals("10" + main.get().getString(R.string.SS3030STaouitnpf), popup.getMenu().getItem(1).getTitle().toString());
		// Calls the popup's click listener directly with the 10-second item.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.selfcheck_setting_menu_10));
		assertEquals("10" + main.get().getString(R.string.SS3030STaouitnpf), setting.getText().toString());
		Device.run(100);
		App.assertBarShown(main.get());

		Device.run(10000);
		// After 10000 ms more, the shown frame must be 10000 ms old, within 700 ms.
		Device.waitFor("frames 10 s late", 5, () -> Math.abs(shownFrameAge() - 10000) < 700);

		main.get().getActionBar().getTabAt(1).select();
		Device.run(300);
		main.get().getActionBar().getTabAt(2).select();
		Device.run(300);
		// After leaving the tab and coming back, the picker shows 1 and the label still reads 10,
		// so the choice is kept.
		assertEquals(1, ((NumberPicker) view(R.id.selfcheck_fragment_time_picker)).getValue());
		assertEquals("10" + main.get().getString(R.string.SS3030STaouitnpf), setting.getText().toString());
	}
}
