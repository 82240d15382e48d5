/*
 * Runs TopActivity in Robolectric with the intent a launcher sends, and checks what the licence
 * dialog and the Wi-Fi network allow. launch sets up the activity and drains the main looper so
 * that posted work, such as showing the dialog, has run. eulaDialog asserts that the newest dialog
 * is showing the EULA text, and click presses one of its buttons and drains the looper again.
 * nextCommand consumes the recorded service starts in order, so each call only sees starts made
 * after the previous one. Device.wifi sets the network before a launch or between checks.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Device;

/** Jobs 1 (EULA) and 2 (Wi-Fi gate), through TopActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopActivityTest {

	static ActivityController<TopActivity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(Device.app(), TopActivity.class);
		ActivityController<TopActivity> controller = Robolectric.buildActivity(TopActivity.class, intent).setup();
		// setup() takes the activity through create, start and resume; idling then runs anything
		// those steps posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static AlertDialog eulaDialog() {
		// Only the most recently shown dialog is recorded, so the message check tells the EULA
		// apart from any other dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(Device.app().getString(R.string.eula_message),
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	static void click(AlertDialog dialog, int which) {
		// performClick runs the button's listener; the idle runs what it posts, such as a service
		// start or the activity finishing.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the app and accepts the EULA through its dialog. */
	static ActivityController<TopActivity> launchAgreed() {
		ActivityController<TopActivity> controller = launch();
		click(eulaDialog(), DialogInterface.BUTTON_POSITIVE);
		return controller;
	}

	/** The next start of SelectorService with a command, or null (binds are recorded there too). */
	static Intent nextCommand(TopActivity activity) {
		Intent intent;
		// Each call removes one intent from the record, so the starts and binds skipped here are
		// gone for later calls too.
		while ((intent = shadowOf(activity).getNextStartedService()) != null) {
			if (SelectorService.ACTION_API.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private static View useButton(TopActivity activity) {
		return activity.findViewById(R.id.mode_select_fragment_btn_enable);
	}

	@Test
	public void eulaAgreeStartsServiceAndPollOnlyOnce() {
		Device.wifi("cam");
		TopActivity activity = launch().get();
		// Nothing runs behind the dialog.
		assertNull(nextCommand(activity));
		// The use button stays disabled while the EULA is unanswered, even on the camera's Wi-Fi.
		assertFalse(useButton(activity).isEnabled());

		click(eulaDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent service = nextCommand(activity);
		assertEquals(SelectorService.ACTION_API, service.getAction());
		// The first command after agreeing must carry API_STOP; the default of -1 would show a
		// missing extra.
		assertEquals(SelectorService.API_STOP, service.getIntExtra(SelectorService.KEY_COMMAND, -1));
		assertTrue(useButton(activity).isEnabled());

		// Later starts show no dialog and start straight away.
		ShadowAlertDialog.reset();
		// The agreement is kept across launches, so this second activity shows no dialog. Its
		// command is read through the first activity's shadow, because Robolectric keeps started
		// services in one record for the whole app.
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(nextCommand(activity));

		// The menu shows it again with one close button, which starts nothing.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.main_menu_eula));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = eulaDialog();
		// The negative button is hidden, leaving a single close button.
		assertEquals(View.GONE, again.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(again, DialogInterface.BUTTON_POSITIVE);
		assertFalse(again.isShowing());
		assertNull(nextCommand(activity));
	}

	@Test
	public void eulaDeclineClosesTheScreen() {
		TopActivity activity = launch().get();
		click(eulaDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Declining finishes the activity before any command is sent.
		assertTrue(activity.isFinishing());
		assertNull(nextCommand(activity));
	}

	@Test
	public void wifiGateFollowsTheNetwork() {
		Device.wifi("cam");
		TopActivity activity = launchAgreed().get();
		String label = activity.getString(R.string.SS3030STgxhwnllb);
		// On a network the subtitle is the label, then the network name with a space on each side;
		// without Wi-Fi it is the label alone.
		assertEquals(label + " cam ", activity.getActionBar().getSubtitle());
		App.assertBarShown(activity);
		assertTrue(useButton(activity).isEnabled());
		assertTrue(activity.findViewById(R.id.mode_select_fragment_text_enable).isEnabled());

		Device.wifi(null);
		// idleFor advances the looper's clock by 3 seconds and runs every task due in that time,
		// which is how the activity notices the lost network.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(label, activity.getActionBar().getSubtitle());
		assertFalse(useButton(activity).isEnabled());
		assertFalse(activity.findViewById(R.id.mode_select_fragment_text_enable).isEnabled());
		// Only the first two characters are checked: without Wi-Fi the button text starts with two
		// line breaks.
		assertEquals("\n\n", ((TextView) useButton(activity)).getText().toString().substring(0, 2));
	}
}
