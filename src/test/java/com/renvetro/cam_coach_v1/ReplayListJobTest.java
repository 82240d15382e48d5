/*
 * Tests the replay list opened without a camera: which tab and action-bar parts show, and how grid
 * items are labelled from the provider. It also covers the purge of rows whose files are gone, the
 * selection action mode and its menu rules, and deleting rows, media entries and files. rows() and
 * paths() query the provider directly, so assertions compare what the grid shows with the stored
 * data. longPress sends raw touch events to a grid child, while tap calls performItemClick.
 * Selection state is read from the GridView's checked items and from the fragment's action-mode
 * listener.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.utils.DateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;

/** Jobs 4, 13, 14 and 15: the replay list, opened without a camera from the top screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplayListJobTest {

	@Before
	public void setUp() throws Exception {
		Device.storage(1L << 30);
	}

	private static GridView grid(ActivityController<MainUnusedActivity> replays) {
		return (GridView) replays.get().findViewById(R.id.grid_fragment_grid_container_grid);
	}

	private static ReplayListFragment fragment(ActivityController<MainUnusedActivity> replays) {
		return (ReplayListFragment) replays.get().getFragmentManager().findFragmentByTag(
				replays.get().getString(R.string.str_fragment_main_replay));
	}

	private static int rows() {
		try (Cursor cursor = Device.app().getContentResolver().query(ReplayVideoProvider.CONTENT_URI, null, null, null, null)) {
			// The cursor is closed by try-with-resources after the count is read.
			return cursor.getCount();
		}
	}

	/**
	 * File paths from the replayvideotable_data column, in the provider's cursor order.
	 */
	private static List<String> paths() {
		List<String> ret = new ArrayList<>();
		try (Cursor cursor = Device.app().getContentResolver().query(ReplayVideoProvider.CONTENT_URI, null, null, null, null)) {
			while (cursor.moveToNext()) {
				ret.add(cursor.getString(cursor.getColumnIndex("replayvideotable_data")));
			}
		}
		return ret;
	}

	private static void longPress(GridView grid, int position) {
		View item = grid.getChildAt(position);
		// Touches the middle of the child: left plus half its width, top plus half its height.
		float x = item.getLeft() + item.getWidth() / 2f;
		float y = item.getTop() + item.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holds the finger down for 1000 ms of run time so the grid's long press fires before the
		// UP.
		Device.run(1000);
		grid.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Device.run(100);
	}

	private static void tap(GridView grid, int position) {
		// Skips touch handling and clicks the item directly, passing its position and row id.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
	}

	private static ActionMode actionMode(ActivityController<MainUnusedActivity> replays) {
		// Null when no selection mode is active, which selectionEnablesPlayAtTwoAndDeleteFromOne
		// checks after the last item is unchecked.
		return ReflectionHelpers.getField(fragment(replays).getActionModeListener(), "actionMode");
	}

	@Test
	public void replayOnlyModeListsTheClips() throws Exception {
		App.clips(3);
		ActivityController<MainUnusedActivity> replays = App.replays();
		// With no camera, only one tab is shown.
		assertEquals(1, replays.get().getActionBar().getTabCount());
		assertEquals(replays.get().getString(R.string.SS3030STjkmtygto), replays.get().getActionBar().getTabAt(0).getText());
		CustomActionView bar = replays.get().getCustomActionView();
		// The camera-used icon is hidden and the camera-unused icon is shown.
		assertEquals(View.INVISIBLE, bar.findViewById(R.id.custom_action_view_camera_used).getVisibility());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.custom_action_view_camera_unused).getVisibility());
		assertTrue(bar.findViewById(R.id.custom_action_view_replay_edit_button).isEnabled());
		App.assertBarShown(replays.get());

		GridView grid = grid(replays);
		// Three clips give three grid children, and the first one is labelled with the first row's
		// date.
		assertEquals(3, grid.getChildCount());
		try (Cursor cursor = Device.app().getContentResolver().query(ReplayVideoProvider.CONTENT_URI, null, null, null, null)) {
			cursor.moveToFirst();
			String date = DateFormat.getDateTime(cursor.getLong(cursor.getColumnIndex("replayvideotable_datetime")) * 1000);
			assertEquals(date, ((TextView) grid.getChildAt(0).findViewById(R.id.replay_list_grid_item_text)).getText().toString());
		}
		assertEquals(View.GONE, replays.get().findViewById(R.id.grid_fragment_grid_container_text).getVisibility());
	}

	@Test
	public void rowsWhoseFileIsGoneArePurged() throws Exception {
		App.clips(1);
		// The file is deleted before the list opens, so the list finds a row without a file when
		// it loads.
		new File(paths().get(0)).delete();
		ActivityController<MainUnusedActivity> replays = App.replays();
		// The purge runs behind a ProgressDialog; the wait ends only when the row is gone and the
		// dialog has closed.
		assertTrue(App.dialog() instanceof ProgressDialog);
		Device.waitFor("the purge", 5, () -> rows() == 0 && !App.dialog().isShowing());
		Device.run(300);
		assertEquals(0, grid(replays).getChildCount());
		// With no rows, the empty text shows and the edit button is disabled.
		assertEquals(View.VISIBLE, replays.get().findViewById(R.id.grid_fragment_grid_container_text).getVisibility());
		assertFalse(replays.get().getCustomActionView().findViewById(R.id.custom_action_view_replay_edit_button).isEnabled());
	}

	@Test
	public void selectionEnablesPlayAtTwoAndDeleteFromOne() throws Exception {
		App.clips(3);
		ActivityController<MainUnusedActivity> replays = App.replays();
		GridView grid = grid(replays);
		longPress(grid, 0);
		ActionMode mode = actionMode(replays);
		assertNotNull(mode);
		Menu menu = mode.getMenu();
		assertEquals(1, grid.getCheckedItemCount());
		// Play needs exactly two checked items and delete needs at least one: with one checked,
		// play is off and delete on.
		assertFalse(menu.findItem(R.id.replay_list_menu_play).isEnabled());
		assertTrue(menu.findItem(R.id.replay_list_menu_delete).isEnabled());

		tap(grid, 1);
		assertEquals(2, grid.getCheckedItemCount());
		assertTrue(menu.findItem(R.id.replay_list_menu_play).isEnabled());
		assertTrue(menu.findItem(R.id.replay_list_menu_delete).isEnabled());

		fragment(replays).getActionModeListener().onActionItemClicked(mode, menu.findItem(R.id.replay_list_menu_select_all));
		assertEquals(3, grid.getCheckedItemCount());
		// With three checked, play turns off again.
		assertFalse(menu.findItem(R.id.replay_list_menu_play).isEnabled());
		assertTrue(menu.findItem(R.id.replay_list_menu_delete).isEnabled());

		for (int i = 0; i < 3; i++) {
			tap(grid, i);
		}
		// Tapping a checked item unchecks it; at zero checked, the action mode ends after the next
		// run.
		assertEquals(0, grid.getCheckedItemCount());
		Device.run(100);
		assertEquals(null, actionMode(replays));

		// The action bar's edit button starts the selection mode too; a tap then selects.
		replays.get().getCustomActionView().findViewById(R.id.custom_action_view_replay_edit_button).performClick();
		menu = actionMode(replays).getMenu();
		// Started from the edit button with nothing checked, both play and delete are off.
		assertFalse(menu.findItem(R.id.replay_list_menu_play).isEnabled());
		assertFalse(menu.findItem(R.id.replay_list_menu_delete).isEnabled());
		tap(grid, 2);
		assertEquals(1, grid.getCheckedItemCount());
		assertTrue(grid.isItemChecked(2));
		// In selection mode, a tap only checks the item and starts no activity.
		assertEquals(null, shadowOf(replays.get()).getNextStartedActivity());
	}

	@Test
	public void playWithACheckedRowGoneOpensNothing() throws Exception {
		App.clips(2);
		ActivityController<MainUnusedActivity> replays = App.replays();
		GridView grid = grid(replays);
		longPress(grid, 0);
		tap(grid, 1);
		Device.app().getContentResolver().delete(
				ContentUris.withAppendedId(ReplayVideoProvider.CONTENT_URI, grid.getItemIdAtPosition(1)), null, null);
		ActionMode mode = actionMode(replays);
		fragment(replays).getActionModeListener().onActionItemClicked(mode, mode.getMenu().findItem(R.id.replay_list_menu_play));
		assertEquals(null, shadowOf(replays.get()).getNextStartedActivity());
	}

	@Test
	public void deleteRemovesRowsMediaAndFiles() throws Exception {
		App.clips(3);
		List<String> before = paths();
		ActivityController<MainUnusedActivity> replays = App.replays();
		GridView grid = grid(replays);
		longPress(grid, 0);
		tap(grid, 1);
		ActionMode mode = actionMode(replays);
		// Two of three clips are checked for delete; the dialog message must match before OK
		// confirms it.
		fragment(replays).getActionModeListener().onActionItemClicked(mode, mode.getMenu().findItem(R.id.replay_list_menu_delete));
		Device.run(100);
		assertEquals(replays.get().getString(R.string.SS3030STtfpcgqsk), App.message(App.dialog()));
		App.ok(App.dialog());
		Device.waitFor("the delete", 5, () -> rows() == 1);
		Device.run(300);
		assertEquals(1, grid.getChildCount());
		List<String> after = paths();
		for (String path : before) {
			// Each original file exists exactly when its path is still in the provider, so the two
			// deleted files are gone and the kept one remains.
			assertEquals(after.contains(path), new File(path).exists());
		}
		try (Cursor media = Device.app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// MediaStore is left with one video, matching the single remaining row.
			assertEquals(1, media.getCount());
		}
	}
}
