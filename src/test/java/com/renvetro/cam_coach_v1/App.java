/*
 * Test helpers that chain screens the way a user moves through them. top starts TopActivity with
 * the EULA accepted, connect and connected reach MainUsedActivity, and replays and player reach
 * the replay list and the player. Every screen change goes through next, which checks the class of
 * the started intent and stops the screen below. clips must run before player, since player taps
 * the grid's first item.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;
import standin.Device;

/** Drives the app as a user does: from the launcher through TopActivity to the next screens. */
final class App {

	private App() {
	}

	/** The stand-in's clip has 30 frames, one each 100 ms. */
	static final int LAST_FRAME = 29;

	/** Starts TopActivity as the launcher does and accepts the EULA through its dialog. */
	static ActivityController<TopActivity> top() {
		ActivityController<TopActivity> top = TopActivityTest.launchAgreed();
		Device.run(300);
		return top;
	}

	/** Opens the screen the activity started last, as Android would, pausing the one below. */
	static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from, Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each start is opened
		// once; a second call sees the following start, or null.
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The old screen is paused and stopped before the new one is built, in the order Android
		// uses when one activity covers another.
		from.pause().stop();
		ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
		Device.run(300);
		return next;
	}

	/** Taps camera-use and waits for the connected screen. */
	static ActivityController<MainUsedActivity> connect(ActivityController<TopActivity> top) {
		top.get().findViewById(R.id.mode_select_fragment_btn_enable).performClick();
		return connected(top);
	}

	/** Waits for the connected screen after camera-use was tapped. */
	static ActivityController<MainUsedActivity> connected(ActivityController<TopActivity> top) {
		// peekNextStartedActivity leaves the intent queued, so next can still take it.
		Device.waitFor("the connected screen", 10, () -> shadowOf(top.get()).peekNextStartedActivity() != null);
		return next(top, MainUsedActivity.class);
	}

	/** Goes back from the screen to the one below, which resumes. */
	static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> below) {
		screen.get().onBackPressed();
		// After back is pressed, the screen is torn down and the one below is restarted and
		// resumed, as on a device.
		screen.pause().stop().destroy();
		below.restart().resume();
		Device.run(300);
	}

	/**
	 * Saves copies of the camera stand-in's clip, scans them into the media provider as the app
	 * does, and adds a ReplayVideoProvider row for each, as the download job does.
	 */
	static void clips(int count) throws IOException {
		ContentResolver resolver = Device.app().getContentResolver();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		dir.mkdirs();
		for (int i = 0; i < count; i++) {
			// createTempFile gives each copy its own name, so count copies do not overwrite one
			// another.
			File file = File.createTempFile("clip", ".mp4", dir);
			Files.copy(CameraStandIn.CLIP.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Uri media = resolver.call(MediaStore.AUTHORITY, MediaStore.SCAN_FILE_CALL, file.getPath(), null)
					.getParcelable(Intent.EXTRA_STREAM);
			try (Cursor cursor = resolver.query(media, null, null, null, null)) {
				cursor.moveToFirst();
				ContentValues values = new ContentValues();
				values.put("replayvideotable_video_id", cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
				// DATE_ADDED is in seconds, so clip i is made i hours older. For example, clip 0
				// keeps its scan time and clip 2 is 7200 s earlier, so the clips have distinct,
				// ordered times.
				values.put("replayvideotable_datetime", cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) - i * 3600);
				values.put("replayvideotable_data", file.getPath());
				resolver.insert(ReplayVideoProvider.CONTENT_URI, values);
			}
		}
	}

	static ActivityController<MainUnusedActivity> replays() {
		ActivityController<TopActivity> top = App.top();
		View unuse = top.get().findViewById(R.id.mode_select_fragment_btn_disable);
		// Camera-unuse is only clicked once it is enabled; a click on a disabled view would not
		// start the list.
		Device.waitFor("camera-unuse enabled", 5, unuse::isEnabled);
		unuse.performClick();
		ActivityController<MainUnusedActivity> replays = App.next(top, MainUnusedActivity.class);
		Device.run(500);
		return replays;
	}

	/** Opens the replay list, taps its first clip and waits until the player is prepared. */
	static ActivityController<ReplayVideoPlayerActivity> player() {
		return player(replays());
	}

	static ActivityController<ReplayVideoPlayerActivity> player(ActivityController<MainUnusedActivity> replays) {
		GridView grid = (GridView) replays.get().findViewById(R.id.grid_fragment_grid_container_grid);
		// performItemClick reaches the grid's item listener with the first position and its id;
		// the grid must already have an item, so clips has to be called first.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		ActivityController<ReplayVideoPlayerActivity> player = App.next(replays, ReplayVideoPlayerActivity.class);
		// Prepared means the seek bar's maximum has reached LAST_FRAME and Play is enabled.
		Device.waitFor("the prepared player", 10, () -> PlayerJobTest.bar(player.get()).getMax() == LAST_FRAME && PlayerJobTest.button(player.get(), R.id.play_control_fragment_play).isEnabled());
		return player;
	}

	/**
	 * Fails unless each view that the screen's action bar shows is there whole, as a user sees it:
	 * its full width inside the window and its text not cut (tests that call it draw text natively).
	 */
	static void assertBarShown(Activity screen) {
		// The action bar is found by the framework's own "action_bar" id, looked up through the
		// system Resources.
		assertShown(screen.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android")));
	}

	private static void assertShown(View view) {
		// Views that are not shown are skipped together with their children; groups only recurse,
		// so only leaf views are measured.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				assertShown(((ViewGroup) view).getChildAt(i));
			}
			return;
		}
		Rect visible = new Rect();
		assertTrue(view + " has no width on screen", view.getGlobalVisibleRect(visible));
		// The visible rectangle is clipped by the window. For example, a view 120 px wide with
		// only 100 px inside it fails here.
		assertEquals(view + " is cut", view.getWidth(), visible.width());
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// The text must fit inside the width less the compound paddings. For example, a width
			// of 200 with 16 on each side leaves 168 for the measured text.
			assertTrue(view + " cuts \"" + text.getText() + "\"", text.getPaint().measureText(text.getText().toString())
					<= text.getWidth() - text.getCompoundPaddingLeft() - text.getCompoundPaddingRight());
		}
	}

	static Dialog dialog() {
		// Robolectric's most recent dialog, which may already have been dismissed; callers check
		// isShowing where that matters.
		return ShadowDialog.getLatestDialog();
	}

	static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(100);
	}
}
