/*
 * Checks the replay player's drawing layer by sending touch gestures to the build view and reading
 * back the strokes that the draw view stores. Each test starts with one clip, the replay list, and
 * a player opened from that list. Keeping the list lets a test close the player and reopen it to
 * see which colour and tool were kept. The helpers turn coordinate pairs into one gesture, read
 * stroke colours by reflection, and click controls. Each helper then runs Device.run so queued
 * work settles before the assertions.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.renvetro.cam_coach_v1.platform.graphics.LinePaint;
import com.renvetro.cam_coach_v1.platform.graphics.PathTypes;
import com.renvetro.cam_coach_v1.platform.graphics.StoredPathPaint;
import com.renvetro.cam_coach_v1.platform.widget.LineTextDrawPathPaintView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import android.app.Application;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;

/** Job 18: drawing over the replay player with touches. */
@RunWith(RobolectricTestRunner.class)
public class DrawJobTest {

	/**
	 * Kept so a test can go back to this list and open a fresh player from it, as
	 * undoClearColourAndToolKept does.
	 */
	private ActivityController<MainUnusedActivity> replays;
	private ActivityController<ReplayVideoPlayerActivity> player;

	@Before
	public void setUp() throws Exception {
		// 1L << 30 is 1,073,741,824, passed to Device.storage before any clip exists.
		Device.storage(1L << 30);
		// Order matters: the clip must exist before the list opens, and the player is opened from
		// that list.
		App.clips(1);
		replays = App.replays();
		player = App.player(replays);
	}

	private LineTextDrawPathPaintView drawView() {
		return (LineTextDrawPathPaintView) player.get().findViewById(R.id.draw_fragment_draw_view);
	}

	/** One stroke through the points, with the finger down on the first and up on the last. */
	private void stroke(float... xy) {
		// Touches go to the build view, while strokes() reads the result from the draw view, so
		// the two views must stay linked for these tests to see anything.
		View build = player.get().findViewById(R.id.draw_fragment_build_view);
		// All events share this down time, so the view treats them as one gesture.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// Pair 0 is DOWN, the last pair is UP and the rest are MOVE; for stroke(40, 40, 60,
			// 50, 80, 70, 100, 100) that is DOWN at (40,40), MOVE at (60,50) and (80,70), and UP
			// at (100,100), because 6 == 8 - 2.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
			if (action == MotionEvent.ACTION_UP) {
				// An extra MOVE at the final point comes just before the UP, so the end point
				// reaches the view as a move as well as in the lift.
				build.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
			}
			build.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
		}
		Device.run(50);
	}

	private List<StoredPathPaint> strokes() {
		return drawView().getStorePathPaint();
	}

	private static int color(StoredPathPaint stroke) {
		// Reads the private field named color; renaming that field breaks this helper only at run
		// time.
		return ReflectionHelpers.getField(stroke, "color");
	}

	private void click(int id) {
		player.get().findViewById(id).performClick();
		Device.run(50);
	}

	@Test
	public void drawLinesWithLengthsAndAngle() {
		// With no tool chosen yet, the gesture is stored as one FREELINE stroke.
		stroke(40, 40, 60, 50, 80, 70, 100, 100);
		assertEquals(1, drawView().size());
		assertEquals(PathTypes.FREELINE, strokes().get(0).getType());

		click(R.id.draw_fragment_line);
		assertTrue(player.get().findViewById(R.id.draw_fragment_line).isSelected());
		// A straight line from (50,150) to (150,150): length 100, horizontal, as asserted further
		// down.
		stroke(50, 150, 100, 150, 150, 150);
		// The second line starts near the first one's end and snaps onto it.
		stroke(155, 155, 150, 200, 150, 250);
		// Three strokes: the free line at index 0 and the two lines at 1 and 2.
		assertEquals(3, drawView().size());
		LinePaint first = (LinePaint) StoredPathPaint.build(strokes().get(1), false);
		LinePaint second = (LinePaint) StoredPathPaint.build(strokes().get(2), false);
		// The second line was started at (155,155), yet its start equals the first line's stop at
		// (150,150).
		assertEquals(first.getStopCoord(), second.getStartCoord());
		// The first line is horizontal and the second runs from (150,150) down to (150,250), so
		// the angle between them rounds to 90.
		assertEquals(90, Math.round(second.getAngle(first)));
		assertEquals(100, Math.round(first.getLength()));
		// The view labels that joint with both lengths and the angle when it draws.
		drawView().draw(new Canvas(Bitmap.createBitmap(drawView().getWidth(), drawView().getHeight(), Bitmap.Config.ARGB_8888)));
		// Drawing into an off-screen ARGB_8888 bitmap fills the private list stickLinePaint, with
		// one entry for the one joined pair.
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(drawView(), "stickLinePaint")).size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void strokesStayDrawnWhenTheViewIsResized() {
		// A horizontal line at y = 100 from x = 40 to 160, so the pixel (100,100) lies on it.
		stroke(40, 100, 100, 100, 160, 100);
		LineTextDrawPathPaintView view = drawView();
		// Lays the view out again 10 px shorter, keeping left, top and right, to force a resize
		// after the stroke exists.
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() - 10);
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// NATIVE graphics mode makes Robolectric draw real pixels, so the pixel read here shows
		// whether the stroke was still painted after the resize.
		assertEquals(color(strokes().get(0)), shown.getPixel(100, 100));
	}

	@Test
	public void undoClearColourAndToolKept() {
		click(R.id.draw_fragment_color);
		// The colour popup is a PopupWindow, found as the application's latest one.
		PopupWindow popup = shadowOf((Application) Device.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.color_select_popup_red).performClick();
		// Choosing a colour closes the popup by itself.
		assertFalse(popup.isShowing());
		click(R.id.draw_fragment_line);
		stroke(50, 50, 150, 50, 200, 50);
		stroke(50, 250, 150, 250, 200, 250);
		// Both lines were drawn after red was chosen; the later one is checked.
		assertEquals(player.get().getResources().getColor(R.color.red), color(strokes().get(1)));

		// Undo removes only the last stroke (2 → 1), while delete clears all that remain (1 → 0).
		click(R.id.draw_fragment_undo);
		assertEquals(1, drawView().size());
		click(R.id.draw_fragment_delete);
		assertEquals(0, drawView().size());

		// After the strokes are cleared, the player is closed and reopened from the list, yet the
		// line tool and red colour are still in effect.
		App.back(player, replays);
		player = App.player(replays);
		Activity again = player.get();
		assertTrue(again.findViewById(R.id.draw_fragment_line).isSelected());
		assertFalse(again.findViewById(R.id.draw_fragment_free_line).isSelected());
		stroke(50, 50, 150, 50, 200, 50);
		assertEquals(again.getResources().getColor(R.color.red), color(strokes().get(0)));
		assertEquals(PathTypes.LINE, strokes().get(0).getType());
	}
}
