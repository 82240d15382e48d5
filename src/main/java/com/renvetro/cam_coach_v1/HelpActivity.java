/*
 * Shows help pages in a WebView and keeps the current page across recreation. onSaveInstanceState
 * stores the WebView's URL under str_key_help_path, and onCreate reloads it, falling back to
 * help_path when nothing was saved. The menu moves through the WebView's own history and can
 * reload the start page, while Up finishes the activity.
 */
package com.renvetro.cam_coach_v1;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Help pages in a WebView: back, forward and home from help_menu, Up closes the screen. The page
 * shown is kept across recreation.
 */
public class HelpActivity extends Activity {

	private WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		webView = (WebView) findViewById(R.id.help_webview);
		// Links open inside this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());

		String path = null;
		if (savedInstanceState != null) {
			// Null when the key was never saved, which the next check handles.
			path = savedInstanceState.getString(getString(R.string.str_key_help_path));
		}
		if (path == null) {
			path = getString(R.string.help_path);
		}
		webView.loadUrl(path);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If no page has loaded yet, getUrl can return null; onCreate then treats it as if nothing
		// had been saved.
		outState.putString(getString(R.string.str_key_help_path), webView.getUrl());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.help_menu_prev:
			// With no history in that direction, the tap does nothing.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.help_menu_next:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.help_menu_home:
			// The start page is loaded as a new entry, so back still returns to the page that was
			// shown before it.
			webView.loadUrl(getString(R.string.help_path));
			break;
		default:
			// Items not handled here are passed on to Activity.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
