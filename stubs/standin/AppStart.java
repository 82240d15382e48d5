/*
 * Stand-in for a phone: the start. It starts the camera stand-in and launches TopActivity in
 * Robolectric as the launcher does, on a device on the camera's Wi-Fi, lets the main looper run, then prints what each window shows and saves a PNG
 * of each under target/start/. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.TextView;

import com.renvetro.cam_coach_v1.TopActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		CameraStandIn camera = Device.camera();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(Device.app(), TopActivity.class);
		Robolectric.buildActivity(TopActivity.class, intent).setup();
		run(10);
		showWindows("top");
		camera.stop();
	}

	/** Lets the main looper run for this many seconds of real and device time. */
	public static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** Prints each window's views and saves its picture as target/start/<step>-<n>.png. */
	public static void showWindows(String step) throws Exception {
		File dir = new File("target/start");
		dir.mkdirs();
		WindowManagerGlobal global = WindowManagerGlobal.getInstance();
		int n = 0;
		for (String name : global.getViewRootNames()) {
			View root = global.getRootView(name);
			if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) {
				continue;
			}
			CharSequence title = ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle();
			System.out.println("== window " + step + "-" + n + ": " + title);
			print(root, "  ");
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File(dir, step + "-" + n + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			n++;
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = null;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = "\"" + ((TextView) view).getText().toString().replace("\n", "\\n") + "\"";
		} else if (view.isClickable() || view instanceof Checkable) {
			line = view.getClass().getSimpleName();
		}
		if (line != null) {
			if (view.isClickable()) {
				line += view.isEnabled() ? " [button, enabled]" : " [button, disabled]";
			}
			if (view instanceof Checkable) {
				line += ((Checkable) view).isChecked() ? " [checked]" : " [unchecked]";
			}
			System.out.println(indent + line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
