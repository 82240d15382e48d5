/*
 * Drives the single-replay player and the two-clip compare player through their shared play
 * control. The controls covered are play, pause, frame step, slow play, seek-bar drag, repeat, and
 * the per-side offset controls on the compare screen. Progress is read from the shared seek bar in
 * frames. Because playback runs on its own timing, assertions either poll with Device.waitFor or
 * run for a fixed time and accept a range. Other checks cover the title taken from the provider's
 * datetime column, position and offset kept over recreation, and the repeat choice kept across
 * reopening. The player must also close when its file or row is gone.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.utils.DateFormat;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;

/** Jobs 16 and 17: one replay, and two compared with start offsets, opened from the replay list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerJobTest {

	/**
	 * The shared bar's maximum once a clip is prepared, as the compare test waits for.
	 */
	private static final int LAST_FRAME = App.LAST_FRAME;

	@Before
	public void setUp() throws Exception {
		Device.storage(1L << 30);
	}

	/**
	 * The one seek bar that the control fragment updates, for both the single and the compare
	 * player.
	 */
	static SeekBar bar(Activity activity) {
		return (SeekBar) activity.findViewById(R.id.play_control_fragment_seekbar);
	}

	static View button(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * The single player's control uses replay_video_playder_control_fragment and the compare
	 * player's uses compare_video_player_control_fragment.
	 */
	private static VideoControlFragment control(Activity activity, int id) {
		return (VideoControlFragment) activity.getFragmentManager().findFragmentById(id);
	}

	/** Clicks a control and waits until the shared bar shows the frame. */
	private static void expect(Activity activity, int frame) {
		// Polls until the bar's progress equals frame, failing with a "frame N" label if that does
		// not happen within the limit passed to Device.waitFor.
		Device.waitFor("frame " + frame, 5, () -> bar(activity).getProgress() == frame);
	}

	/** Drags the shared seek bar to a frame, as a user would. */
	private static void drag(Activity activity, int controlId, int frame) {
		// Wrapping setProgress in start and stop tracking gives the fragment the calls a real drag
		// makes, and the 300 ms run lets the seek finish before the caller steps or reads.
		SeekBar bar = bar(activity);
		control(activity, controlId).onStartTrackingTouch(bar);
		bar.setProgress(frame);
		control(activity, controlId).onStopTrackingTouch(bar);
		Device.run(300);
	}

	@Test
	public void playOneReplay() throws Exception {
		App.clips(1);
		ActivityController<ReplayVideoPlayerActivity> player = App.player();
		Activity activity = player.get();
		// The title must equal the first row's datetime multiplied by 1000 and formatted with
		// DateFormat.getDateTime.
		try (Cursor cursor = activity.getContentResolver().query(ReplayVideoProvider.CONTENT_URI, null, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(DateFormat.getDateTime(cursor.getLong(cursor.getColumnIndex("replayvideotable_datetime")) * 1000),
					activity.getActionBar().getTitle());
		}
		App.assertBarShown(activity);

		button(activity, R.id.play_control_fragment_play).performClick();
		Device.run(1000);
		// While playing, both play and next are disabled.
		assertFalse(button(activity, R.id.play_control_fragment_play).isEnabled());
		assertFalse(button(activity, R.id.play_control_fragment_next).isEnabled());
		int normal = bar(activity).getProgress();
		// 1000 ms of normal play should move 6 to 13 frames; the range absorbs timing jitter.
		assertTrue("played " + normal, normal >= 6 && normal <= 13);

		button(activity, R.id.play_control_fragment_pause).performClick();
		Device.run(300);
		int paused = bar(activity).getProgress();
		Device.run(500);
		// A further 500 ms after the pause leaves the position unchanged.
		assertEquals(paused, bar(activity).getProgress());
		button(activity, R.id.play_control_fragment_next).performClick();
		// Next then prev moves one frame forward and back again.
		expect(activity, paused + 1);
		button(activity, R.id.play_control_fragment_prev).performClick();
		expect(activity, paused);

		button(activity, R.id.play_control_fragment_slow).performClick();
		Device.run(2000);
		button(activity, R.id.play_control_fragment_pause).performClick();
		Device.run(300);
		int slow = bar(activity).getProgress() - paused;
		// 2000 ms of slow play moves only 2 to 6 frames, against 6 to 13 frames in 1000 ms of
		// normal play.
		assertTrue("slow " + slow, slow >= 2 && slow <= 6);

		// After a drag to frame 20, next gives 21, so stepping starts from the dragged position.
		drag(activity, R.id.replay_video_playder_control_fragment, 20);
		button(activity, R.id.play_control_fragment_next).performClick();
		expect(activity, 21);
	}

	@Test
	public void frameSteppingStopsAtBothEnds() throws Exception {
		App.clips(1);
		Activity activity = App.player().get();
		// At frame 0, prev stays at 0; at LAST_FRAME, next stays there, but prev still steps back.
		button(activity, R.id.play_control_fragment_prev).performClick();
		Device.run(300);
		assertEquals(0, bar(activity).getProgress());
		button(activity, R.id.play_control_fragment_next).performClick();
		expect(activity, 1);

		drag(activity, R.id.replay_video_playder_control_fragment, LAST_FRAME);
		button(activity, R.id.play_control_fragment_next).performClick();
		Device.run(300);
		assertEquals(LAST_FRAME, bar(activity).getProgress());
		button(activity, R.id.play_control_fragment_prev).performClick();
		expect(activity, LAST_FRAME - 1);
	}

	@Test
	public void endRepeatsOrPausesAndTheChoiceIsKept() throws Exception {
		App.clips(1);
		ActivityController<MainUnusedActivity> replays = App.replays();
		ActivityController<ReplayVideoPlayerActivity> player = App.player(replays);
		Activity activity = player.get();
		CompoundButton repeat = (CompoundButton) activity.findViewById(R.id.play_control_fragment_repeat);
		// Repeat is on when the player first opens.
		assertTrue(repeat.isChecked());
		// Played from frame 25 with repeat on, the clip wraps round, so progress drops below 10
		// and playback continues with pause still enabled.
		drag(activity, R.id.replay_video_playder_control_fragment, 25);
		button(activity, R.id.play_control_fragment_play).performClick();
		Device.waitFor("the restart", 5, () -> bar(activity).getProgress() < 10);
		Device.run(500);
		assertTrue(bar(activity).getProgress() > 0);
		assertTrue(button(activity, R.id.play_control_fragment_pause).isEnabled());

		// With repeat off, playback stops at LAST_FRAME and stays there; play becomes enabled and
		// pause disabled.
		repeat.performClick();
		assertFalse(repeat.isChecked());
		Device.waitFor("the end", 5, () -> bar(activity).getProgress() == LAST_FRAME);
		Device.run(500);
		assertEquals(LAST_FRAME, bar(activity).getProgress());
		assertTrue(button(activity, R.id.play_control_fragment_play).isEnabled());
		assertFalse(button(activity, R.id.play_control_fragment_pause).isEnabled());

		// Reopened from the list, the player keeps repeat unchecked.
		App.back(player, replays);
		Activity again = App.player(replays).get();
		assertFalse(((CompoundButton) again.findViewById(R.id.play_control_fragment_repeat)).isChecked());
	}

	@Test
	public void positionSurvivesRecreationAndMenuAndMissingFile() throws Exception {
		App.clips(1);
		ActivityController<ReplayVideoPlayerActivity> player = App.player();
		drag(player.get(), R.id.replay_video_playder_control_fragment, 12);
		player.recreate();
		// Next becoming enabled is taken as the sign the restored player is ready; stepping from
		// the restored 12 gives 13.
		Device.waitFor("the restored position", 5, () -> bar(player.get()).getProgress() == 12
				&& button(player.get(), R.id.play_control_fragment_next).isEnabled());
		button(player.get(), R.id.play_control_fragment_next).performClick();
		expect(player.get(), 13);

		assertTrue(shadowOf(player.get()).clickMenuItem(R.id.replay_menu_eula));
		Device.run(100);
		assertEquals(player.get().getString(R.string.eula_message), App.message(App.dialog()));
		// The EULA dialog hides its negative button, leaving OK as the only way out.
		assertEquals(View.GONE, ((AlertDialog) App.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		App.ok(App.dialog());

		try (Cursor cursor = player.get().getContentResolver().query(ReplayVideoProvider.CONTENT_URI, null, null, null, null)) {
			cursor.moveToFirst();
			// Deletes the file behind the first row; the pause and resume that follow make the
			// player notice and finish.
			new File(cursor.getString(cursor.getColumnIndex("replayvideotable_data"))).delete();
		}
		player.pause().resume();
		assertTrue(player.get().isFinishing());
	}

	@Test
	public void playerOfARowGoneCloses() throws Exception {
		App.clips(1);
		ActivityController<ReplayVideoPlayerActivity> player = App.player();
		// Deleting every row has the same effect on resume as a missing file.
		player.get().getContentResolver().delete(ReplayVideoProvider.CONTENT_URI, null, null);
		player.pause().resume();
		assertTrue(player.get().isFinishing());
		// Opened again for that row, as after the app was away, it closes too.
		assertTrue(Robolectric.buildActivity(ReplayVideoPlayerActivity.class, player.get().getIntent()).setup().get().isFinishing());
	}

	@Test
	public void compareTwoWithOffsets() throws Exception {
		App.clips(2);
		ActivityController<MainUnusedActivity> replays = App.replays();
		GridView grid = (GridView) replays.get().findViewById(R.id.grid_fragment_grid_container_grid);
		ReplayListFragment list = (ReplayListFragment) replays.get().getFragmentManager().findFragmentByTag(
				replays.get().getString(R.string.str_fragment_main_replay));
		// The edit button starts the selection mode, the two item clicks check both clips, and the
		// play action then opens the compare player.
		replays.get().getCustomActionView().findViewById(R.id.custom_action_view_replay_edit_button).performClick();
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		// The action mode is read from the listener's private field actionMode.
		ActionMode mode = ReflectionHelpers.getField(list.getActionModeListener(), "actionMode");
		list.getActionModeListener().onActionItemClicked(mode, mode.getMenu().findItem(R.id.replay_list_menu_play));
		ActivityController<CompareVideoPlayerActivity> compare = App.next(replays, CompareVideoPlayerActivity.class);
		Activity activity = compare.get();
		int control = R.id.compare_video_player_control_fragment;
		View left = activity.findViewById(R.id.compare_video_player_left);
		View right = activity.findViewById(R.id.compare_video_player_right);
		SeekBar leftOffset = (SeekBar) left.findViewById(R.id.offset_video_player_fragment_seekbar);
		// Ready once the left offset bar's maximum is LAST_FRAME - 5 and the shared bar's maximum
		// is LAST_FRAME.
		Device.waitFor("both prepared", 5, () -> leftOffset.getMax() == LAST_FRAME - 5 && bar(activity).getMax() == LAST_FRAME);
		try (Cursor cursor = activity.getContentResolver().query(ReplayVideoProvider.CONTENT_URI, null, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(DateFormat.getDateTime(cursor.getLong(cursor.getColumnIndex("replayvideotable_datetime")) * 1000),
					((TextView) left.findViewById(R.id.offset_video_player_fragment_title)).getText().toString());
		}
		App.assertBarShown(activity);

		// Three frames of offset on the left: the shared bar covers the shorter remaining length.
		for (int i = 0; i < 3; i++) {
			left.findViewById(R.id.offset_video_player_fragment_next).performClick();
			Device.run(200);
		}
		assertEquals(3, leftOffset.getProgress());
		assertEquals(LAST_FRAME - 3, bar(activity).getMax());
		// The right offset is already 0 and prev keeps it at 0, so offsets stay non-negative.
		right.findViewById(R.id.offset_video_player_fragment_prev).performClick();
		Device.run(200);
		assertEquals(0, ((SeekBar) right.findViewById(R.id.offset_video_player_fragment_seekbar)).getProgress());

		button(activity, R.id.play_control_fragment_play).performClick();
		Device.run(1000);
		// Offset buttons are disabled while playing and enabled again after the pause.
		assertFalse(left.findViewById(R.id.offset_video_player_fragment_next).isEnabled());
		assertTrue(bar(activity).getProgress() > 3);
		button(activity, R.id.play_control_fragment_pause).performClick();
		Device.run(300);
		assertTrue(left.findViewById(R.id.offset_video_player_fragment_next).isEnabled());

		// Shared frame 11 puts the left side at 11 + 3 = 14 and the right side at 11 + 0 = 11.
		drag(activity, control, 10);
		button(activity, R.id.play_control_fragment_next).performClick();
		expect(activity, 11);
		OffsetVideoPlayerFragment leftPlayer = (OffsetVideoPlayerFragment) activity.getFragmentManager().findFragmentByTag(
				activity.getString(R.string.str_fragment_compare_left));
		OffsetVideoPlayerFragment rightPlayer = (OffsetVideoPlayerFragment) activity.getFragmentManager().findFragmentByTag(
				activity.getString(R.string.str_fragment_compare_right));
		Device.waitFor("both sides at their offsets", 5, () -> leftPlayer.getSeek() == 14 && rightPlayer.getSeek() == 11);

		compare.recreate();
		// The restored left offset is awaited before acting, since the fragments are rebuilt after
		// recreate.
		SeekBar restored = (SeekBar) compare.get().findViewById(R.id.compare_video_player_left)
				.findViewById(R.id.offset_video_player_fragment_seekbar);
		Device.waitFor("the restored offset", 5, () -> restored.getProgress() == 3);
		Activity again = compare.get();
		Device.run(1000);
		// A later offset change starts both sides from their offsets again, not at the restored position.
		again.findViewById(R.id.compare_video_player_left).findViewById(R.id.offset_video_player_fragment_next).performClick();
		OffsetVideoPlayerFragment leftAgain = (OffsetVideoPlayerFragment) again.getFragmentManager().findFragmentByTag(
				again.getString(R.string.str_fragment_compare_left));
		OffsetVideoPlayerFragment rightAgain = (OffsetVideoPlayerFragment) again.getFragmentManager().findFragmentByTag(
				again.getString(R.string.str_fragment_compare_right));
		// The click raised the left offset to 4, so the left side sits at most at frame 4 while
		// the shared bar and the right side are at 0.
		Device.waitFor("the start of both sides", 5, () -> bar(again).getProgress() == 0 && leftAgain.getSeek() <= 4 && rightAgain.getSeek() == 0);
	}
}
