/*
 * Checks the help screen reached through the action bar's help button of a CustomActionActivity.
 * The WebView must open on the help_path string, and the Back, Forward and Home menu items must
 * walk its history. The current page must also survive recreation. help() asserts the bar is
 * shown, clicks help, and returns the HelpActivity started next; url() reads the WebView's current
 * URL. The second test reaches help from the connected screen, with a camera taken from
 * Device.camera and stopped in a finally block.
 */
package com.renvetro.cam_coach_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import standin.CameraStandIn;
import standin.Device;

/** Job 19: the help pages, opened with the action bar's help button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpJobTest {

	/**
	 * Asserts the bar first, so a hidden bar fails here rather than at the click.
	 */
	private static ActivityController<HelpActivity> help(ActivityController<? extends CustomActionActivity> screen) {
		App.assertBarShown(screen.get());
		screen.get().getCustomActionView().findViewById(R.id.custom_action_view_help_button).performClick();
		return App.next(screen, HelpActivity.class);
	}

	private static String url(Activity help) {
		return ((WebView) help.findViewById(R.id.help_webview)).getUrl();
	}

	@Test
	public void helpPagesFromTheTopScreen() throws Exception {
		ActivityController<HelpActivity> help = help(App.top());
		String start = help.get().getString(R.string.help_path);
		assertEquals(start, url(help.get()));
		App.assertBarShown(help.get());
		// Back, Forward and Home each show their word beside the icon.
		for (int id : new int[] {R.id.help_menu_prev, R.id.help_menu_next, R.id.help_menu_home}) {
			assertTrue(((TextView) help.get().findViewById(id)).getText().length() > 0);
		}

		// Following the start page's first link, as the WebView does on a tap.
		String page;
		try (InputStream in = help.get().getAssets().open(start.replace("file:///android_asset/", ""))) {
			// Takes the first href attribute in the start page's HTML.
			Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(link.find());
			// Resolves the link against the start page's folder by replacing its index.html name.
			page = start.replace("index.html", link.group(1));
		}
		// Opening and closing the asset fails with an IOException if the linked page is not in the
		// assets, before the WebView is pointed at it.
		help.get().getAssets().open(page.replace("file:///android_asset/", "")).close();
		((WebView) help.get().findViewById(R.id.help_webview)).loadUrl(page);

		// Prev goes back to the start page, Next returns to the linked page, recreation keeps that
		// page, and Home goes back to the start.
		assertTrue(shadowOf(help.get()).clickMenuItem(R.id.help_menu_prev));
		assertEquals(start, url(help.get()));
		assertTrue(shadowOf(help.get()).clickMenuItem(R.id.help_menu_next));
		assertEquals(page, url(help.get()));
		help.recreate();
		assertEquals(page, url(help.get()));
		assertTrue(shadowOf(help.get()).clickMenuItem(R.id.help_menu_home));
		assertEquals(start, url(help.get()));

		// The up button (android.R.id.home) finishes the help activity.
		assertTrue(shadowOf(help.get()).clickMenuItem(android.R.id.home));
		assertTrue(help.get().isFinishing());
	}

	@Test
	public void helpFromTheConnectedScreen() throws Exception {
		CameraStandIn camera = Device.camera();
		try {
			ActivityController<HelpActivity> help = help(App.connect(App.top()));
			assertEquals(help.get().getString(R.string.help_path), url(help.get()));
		} finally {
			// Stopped even when an assertion fails, so later tests do not inherit a running
			// camera.
			camera.stop();
		}
	}
}
