/*
 * Stand-in: the device set-up that Robolectric needs to run the app as a phone would, shared by
 * the tests and the start. It is not part of the app: it gives the device its network, binds and
 * starts the app's services as Android would, and runs the main looper in step with real time.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.renvetro.cam_coach_v1.DownloadService;
import com.renvetro.cam_coach_v1.SelectorService;
import com.renvetro.cam_coach_v1.middle.camera.search.SearchApi;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

	/** The loopback address where the camera stand-in answers the search. */
	public static final String CAMERA_HOST = "127.0.0.2";

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Map<String, Class<? extends Service>> startable = new HashMap<>();
	private static Context servicesApp = null;
	private static Context mediaApp = null;
	private static long lastStep = 0;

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

	/**
	 * A phone on the camera's Wi-Fi: the app's services are created and bound as Android would,
	 * and the search goes to the camera stand-in, which is started here.
	 */
	public static CameraStandIn camera() throws IOException {
		wifi("CamCoach");
		System.setProperty(SearchApi.ADDR_PROPERTY, CAMERA_HOST);
		service(SelectorService.class);
		startable(DownloadService.class);
		storage(1L << 30);
		return new CameraStandIn(CAMERA_HOST);
	}

	/**
	 * External storage mounted with this many free bytes, the media provider stand-in that scans
	 * saved files into it, and a video decoder.
	 */
	public static void storage(long freeBytes) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		ShadowStatFs.registerStats(root.getCanonicalPath(), 1_000_000, (int) (freeBytes / 4096), (int) (freeBytes / 4096));
		if (mediaApp != app()) {
			Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
			// Robolectric's pass-through decoder: each sample comes out as it went in.
			ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
					256 * 1024, 256 * 1024, (in, out) -> out.put(in)));
			mediaApp = app();
		}
	}

	/** Creates the app's service and makes bindService hand out its binder. */
	public static <T extends Service> T service(Class<T> type) {
		newApp();
		ServiceController<T> controller = Robolectric.buildService(type).create();
		services.put(type.getName(), controller);
		ComponentName name = new ComponentName(app(), type);
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
		return controller.get();
	}

	/**
	 * A service that is only started: it is created on its first start and, as Android would,
	 * destroyed once it has stopped itself.
	 */
	public static void startable(Class<? extends Service> type) {
		newApp();
		startable.put(type.getName(), type);
	}

	/** Forgets the services of an app that an earlier test ran. */
	private static void newApp() {
		if (servicesApp != app()) {
			services.clear();
			startable.clear();
			servicesApp = app();
		}
	}

	/** The instance of the app's service that service() created. */
	public static <T extends Service> T get(Class<T> type) {
		return type.cast(services.get(type.getName()).get());
	}

	/** Runs the main looper for this long, with the device clock in step with real time. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	public static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			step();
		}
	}

	private static void step() {
		newApp();
		Intent started;
		// Started intents reach the services created here, as Android would deliver them. Binds are
		// recorded there too; in this app only started intents carry an action.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null && startable.containsKey(name)) {
				controller = Robolectric.buildService(startable.get(name)).create();
				services.put(name, controller);
			}
			// Started intents without an action are dropped here, unlike Android, which delivers
			// every start to onStartCommand; flags and start id are always 0, where Android gives
			// each start a new id.
			if (controller != null && started.getAction() != null) {
				controller.withIntent(started).startCommand(0, 0);
			}
		}
		for (String name : startable.keySet()) {
			ServiceController<? extends Service> controller = services.get(name);
			// Only services registered through startable() are destroyed after stopping
			// themselves, and only during a step; services made by service() are never destroyed
			// here.
			if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				services.remove(name);
			}
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// The device clock advances by the real time that passed, so timers keep real time.
		long now = System.nanoTime();
		// A step advances the clock by at most 1000 ms, so a longer real pause leaves the device
		// clock behind real time.
		long elapsed = lastStep == 0 ? 20 : Math.min(1000, (now - lastStep) / 1_000_000);
		lastStep = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, elapsed)));
	}
}
