/*
 * Tests instant replay: each test connects, starts recording from the action bar, sets the Remote
 * tab's time picker and taps Start, which opens DownloadActivity. The happy path checks the
 * progress bars and the camera requests in camera.log(). It also checks that exactly one
 * ReplayVideoProvider row points at a full copy of the clip, and that the player intent carries
 * that row's uri. Other tests cancel the transfer, send a FINISHED broadcast by hand, make the
 * camera fail, or limit storage and the number of saved rows, and expect error dialogs.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import standin.CameraStandIn;
import standin.Device;

/** Job 11, instant replay: from the Remote tab while the camera records, to the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadJobTest {

	private CameraStandIn camera;

	@Before
	public void setUp() throws Exception {
		camera = Device.camera();
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/** Starts recording from the action bar; returns the Remote tab's Start, once enabled. */
	private static View record(ActivityController<MainUsedActivity> main) {
		View rec = main.get().getCustomActionView().findViewById(R.id.custom_action_view_camera_rec_button);
		// Rec is only tapped once it is visible, and Start is returned only after recording has
		// enabled it.
		Device.waitFor("the rec button", 5, () -> rec.getVisibility() == View.VISIBLE);
		rec.performClick();
		View start = main.get().findViewById(R.id.remocon_fragment_start_button);
		Device.waitFor("Start enabled", 5, start::isEnabled);
		return start;
	}

	/** Connects, records for a while and taps Start with the picker at index (0: 5 s). */
	private ActivityController<DownloadActivity> startReplay(int index, long recordMillis) {
		ActivityController<MainUsedActivity> main = App.connect(App.top());
		View start = record(main);
		Device.run(recordMillis);
		((NumberPicker) main.get().findViewById(R.id.remocon_fragment_time_picker)).setValue(index);
		start.performClick();
		return App.next(main, DownloadActivity.class);
	}

	private static ProgressBar bar(Activity activity, int id) {
		return (ProgressBar) activity.findViewById(id);
	}

	@Test
	public void lastSecondsOpenInThePlayer() {
		ActivityController<DownloadActivity> download = startReplay(0, 7000);
		// The player intent is only peeked, so App.next can still take it further down.
		Device.waitFor("the player", 20, () -> shadowOf(download.get()).peekNextStartedActivity() != null);
		Intent player = shadowOf(download.get()).peekNextStartedActivity();
		assertTrue(download.get().isFinishing());
		ProgressBar prepare = bar(download.get(), R.id.download_fragment_prepare_progress);
		ProgressBar transfer = bar(download.get(), R.id.download_fragment_download_progress);
		assertTrue(prepare.getProgress() > 0);
		assertTrue(transfer.getProgress() > 0);
		// A finished transfer leaves the bar at its maximum.
		assertEquals(transfer.getMax(), transfer.getProgress());

		int seconds = camera.clipSeconds(1);
		assertTrue(camera.log().contains("SetCamCtrl RecStop"));
		assertTrue(camera.log().contains("SetCamCtrl ModeVideoIndexMP4"));
		assertTrue(camera.log().contains("GetMediaTotal"));
		assertTrue(camera.log().contains("GetMediaInfo StartIndexNum=1 ReqCount=1"));
		// For a 5 s replay the camera must get StartTime = clip length - 5 and Duration=5. For
		// example, if clipSeconds(1) gives 7, the line must begin StartTime=2 Duration=5 followed
		// by a space. That trailing space keeps values such as Duration=50 from matching.
		assertTrue(camera.log().stream().anyMatch(line -> line.startsWith(
				"StartAvTransfer RequestType=video/mp4 IndexNum=1 StartTime=" + (seconds - 5) + " Duration=5 ")));
		// After the transfer, the camera has to return to MP4 monitor-recording mode.
		Device.waitFor("the monitor mode", 5, () -> "MonitorMP4Rec".equals(camera.getCamMode()));

		Uri row = player.getParcelableExtra(Device.app().getString(R.string.str_key_uri));
		try (Cursor cursor = Device.app().getContentResolver().query(ReplayVideoProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals(ContentUris.withAppendedId(ReplayVideoProvider.CONTENT_URI,
					cursor.getLong(cursor.getColumnIndex("_id"))), row);
			File clip = new File(cursor.getString(cursor.getColumnIndex("replayvideotable_data")));
			assertTrue(clip.getPath().contains("/Movies/") && clip.getName().endsWith(".mp4"));
			// The saved file must be exactly as long as CameraStandIn.CLIP, so a partial copy
			// fails.
			assertEquals(CameraStandIn.CLIP.length(), clip.length());
		}

		// The player shows the clip's date beside the camera's bar.
		ActivityController<ReplayVideoPlayerActivity> shown = App.next(download, ReplayVideoPlayerActivity.class);
		// The player's action bar must also show the camera's setting button, and the whole bar
		// must fit.
		Device.waitFor("the camera's bar", 5, () -> shown.get().getCustomActionView()
				.findViewById(R.id.custom_action_view_camera_setting_button).isShown());
		App.assertBarShown(shown.get());
	}

	@Test
	public void cancelStopsTheTransfer() {
		ActivityController<DownloadActivity> download = startReplay(1, 2000);
		// Cancel is only pressed once preparing has begun, so there is a running transfer to stop.
		Device.waitFor("the transfer", 20, () -> bar(download.get(), R.id.download_fragment_prepare_progress).getProgress() > 0);
		download.get().findViewById(R.id.download_fragment_cancel_button).performClick();
		// Cancel finishes the activity at once, and CancelAvTransfer must still reach the camera
		// afterwards.
		assertTrue(download.get().isFinishing());
		Device.waitFor("CancelAvTransfer", 5, () -> camera.log().contains("CancelAvTransfer"));
	}

	@Test
	public void finishWithoutTheMediaRowShowsTheErrorDialog() {
		ActivityController<DownloadActivity> download = startReplay(1, 2000);
		// setPackage limits the broadcast to this app's receivers. The uri names a media row that
		// the test never created, so DownloadActivity must show the error dialog and start no
		// player.
		Intent finished = new Intent(DownloadService.ACTION_STATE).setPackage(Device.app().getPackageName())
				.putExtra(Device.app().getString(R.string.str_key_download_state), DownloadService.State.FINISHED)
				.putExtra(Device.app().getString(R.string.str_key_uri), MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/999");
		Device.app().sendBroadcast(finished);
		Device.run(100);
		assertEquals(download.get().getString(R.string.SS3030STflsftppr), App.message(App.dialog()));
		assertEquals(null, shadowOf(download.get()).getNextStartedActivity());
	}

	@Test
	public void sizeErrorShowsTheErrorDialog() {
		// The camera's size answer fails; the error dialog's OK button has to finish
		// DownloadActivity.
		camera.sizeError = true;
		ActivityController<DownloadActivity> download = startReplay(1, 2000);
		Device.waitFor("the error dialog", 20, () -> App.dialog() != null && App.dialog().isShowing());
		assertEquals(download.get().getString(R.string.SS3030STflsftppr), App.message(App.dialog()));
		App.ok(App.dialog());
		assertTrue(download.get().isFinishing());
	}

	@Test
	public void startRefusedWithoutSpaceOrAtTheLimit() throws Exception {
		// With storage at 1024 * 1024 = 1,048,576 bytes, Start must be refused with the space
		// dialog before any download screen opens.
		Device.storage(1024 * 1024);
		ActivityController<MainUsedActivity> main = App.connect(App.top());
		View start = record(main);
		start.performClick();
		Device.run(100);
		assertEquals(main.get().getString(R.string.SS3030STanwidtbb), App.message(App.dialog()));
		App.ok(App.dialog());

		// With storage raised to 1L << 30 = 1,073,741,824 bytes, only the row limit can refuse
		// Start.
		Device.storage(1L << 30);
		File dir = Device.app().getExternalFilesDir(null);
		// Adds exactly int_download_limit rows, each pointing at an empty file with ids and times
		// 0 to limit - 1, so Start must be refused with the limit dialog.
		for (int i = 0; i < main.get().getResources().getInteger(R.integer.int_download_limit); i++) {
			File file = new File(dir, i + ".mp4");
			file.createNewFile();
			ContentValues values = new ContentValues();
			values.put("replayvideotable_video_id", i);
			values.put("replayvideotable_datetime", i);
			values.put("replayvideotable_data", file.getPath());
			Device.app().getContentResolver().insert(ReplayVideoProvider.CONTENT_URI, values);
		}
		Device.run(500);
		start.performClick();
		Device.run(100);
		assertEquals(main.get().getString(R.string.SS3030STnuvpjtew), App.message(App.dialog()));
		assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
	}
}
