/*
 * Stand-in: the device set-up that Robolectric needs to run the app as a phone would, shared by
 * the tests and the start. It is not part of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

	private Device() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The active network is Wi-Fi with this SSID (WifiInfo quotes it); null: no network. */
	public static void wifi(String ssid) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		if (ssid == null) {
			shadowOf(cm).setActiveNetworkInfo(null);
			shadowOf(wm).setConnectionInfo(null);
			return;
		}
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(info);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(wifiInfo);
	}
}
