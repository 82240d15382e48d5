/*
 * Stand-in for the WebView's navigation, which the host (Robolectric) only records: this shadow,
 * registered in robolectric.properties, puts each loaded page into the back/forward history, as
 * a phone's WebView does once the page has loaded. Nothing renders.
 */
package standin;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		// The page enters history at once, before any load would finish.
		pushEntryToHistory(url);
	}
}
