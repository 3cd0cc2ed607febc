/*
 * Runs the wallpaper engine from start to finish the way a picker would, under Robolectric. run()
 * reads a size and taps, binds the service, gets an engine and hooks a BitmapSurface to it through
 * attach(). It then runs one second per tap, at least three seconds in all, moving the main looper
 * clock on in step with real time while the engine's own thread draws, and saves one posted frame
 * each second. After that it destroys the engine and renders the settings activity found from the
 * service's meta-data. main() wraps all this in JUnit so that the Robolectric runner builds the
 * Android environment.
 */
package com.brineria.wallpaper.sleepypanda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The start: plays the wallpaper picker's part under Robolectric, which is this project's Android
 * host. It binds the service, asks it for an engine, attaches a surface that draws into a Bitmap,
 * makes it visible, hands on taps, saves a frame each second under target/host/ and opens the
 * settings activity that the wallpaper's meta-data names. Not a test: surefire runs *Test only.
 *
 * Arguments: a surface size (480x800 when none is given) and taps as x,y, one a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	/** A Surface that draws into a Bitmap and copies the frame the engine posts when one is wanted. */
	static class BitmapSurface extends Surface {
		/**
		 * The one buffer that every lockCanvas returns; the engine draws straight into it, so each
		 * frame overwrites the last.
		 */
		final Bitmap bitmap;
		/**
		 * A copy of bitmap taken at the first post after nextFrame asks, or null while waiting; it
		 * is guarded by this object's monitor together with wanted.
		 */
		private Bitmap posted;
		private boolean wanted;

		BitmapSurface(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Ignores dirty and gives a Canvas over the whole bitmap each time.
			return new Canvas(bitmap);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// Only the first post after a request is copied. The copy is needed because the engine
			// keeps drawing into bitmap once this returns. This runs on the engine's drawing
			// thread and wakes the waiter in nextFrame.
			if (wanted) {
				posted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				wanted = false;
				notifyAll();
			}
		}

		/** Waits for the next frame that the engine posts. */
		synchronized Bitmap nextFrame() throws InterruptedException {
			// Clearing posted first means a frame posted before the call is never returned; wait
			// releases the monitor in 100 ms slices so unlockCanvasAndPost can enter, for up to 5
			// s in all.
			posted = null;
			wanted = true;
			long end = System.currentTimeMillis() + 5000;
			while (posted == null && System.currentTimeMillis() < end) {
				wait(100);
			}
			if (posted == null) throw new IllegalStateException("no frame was posted");
			return posted;
		}
	}

	/** Attaches a width x height surface to the engine and makes the wallpaper visible. */
	static BitmapSurface attach(Wallpaper.WallpaperEngine engine, int width, int height) throws Exception {
		// The steps follow a host's order: onCreate, then the surface swap, then created, changed
		// and visible.
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		BitmapSurface surface = new BitmapSurface(width, height);
		((BaseSurfaceHolder) holder).mSurface = surface;
		// No window is attached here to set the framework's private mDrawingAllowed flag, so
		// reflection sets it.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return surface;
	}

	@Test
	public void run() throws Exception {
		int width = 480, height = 800;
		// main passes the arguments through this property; an empty property splits into one empty
		// string, which matches neither branch and is skipped.
		String[] args = System.getProperty("host.args", "").trim().split("\\s+");
		int taps = 0;
		// Sized to args.length, the most taps there can be; only the first taps entries are
		// filled.
		float[][] tap = new float[args.length][];
		for (String arg : args) {
			// For example "640x960" gives width 640 and height 960, and a later size argument
			// overrides an earlier one.
			if (arg.contains("x")) {
				String[] size = arg.split("x");
				width = Integer.parseInt(size[0]);
				height = Integer.parseInt(size[1]);
			} else if (arg.contains(",")) {
				// For example "240,400" gives a tap at x 240, y 400.
				String[] xy = arg.split(",");
				tap[taps++] = new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
			}
		}
		Wallpaper service = Robolectric.setupService(Wallpaper.class);
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		BitmapSurface surface = attach(engine, width, height);
		File dir = new File("target/host");
		dir.mkdirs();

		// The engine's Draw thread keeps drawing; the host moves Robolectric's clock on with real time.
		for (int second = 0; second < Math.max(3, taps); second++) {
			// Five taps run five seconds and no taps run three; each tap is sent at the start of
			// its second as a down and then an up at the same point and time.
			if (second < taps) {
				long now = SystemClock.uptimeMillis();
				for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
					engine.onTouchEvent(MotionEvent.obtain(now, now, action, tap[second][0], tap[second][1], 0));
				}
			}
			// 33 ticks of 30 ms make about a second. The real sleep lets the draw thread run,
			// while idleFor moves Robolectric's clock and runs the main-looper tasks that fall
			// due.
			for (int tick = 0; tick < 33; tick++) {
				Thread.sleep(30);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
				// The frame is taken about 180 ms into each second and saved as frameN.png, with N
				// counted from 1; nextFrame blocks, so that second runs longer.
				if (tick == 5) {
					save(surface.nextFrame(), new File(dir, "frame" + (second + 1) + ".png"));
				}
			}
		}

		engine.onDestroy();

		// The picker opens the settings activity that the wallpaper's meta-data names.
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(service.getPackageName());
		// Looks up the service's own entry with its meta-data so that WallpaperInfo can read the
		// settings activity name.
		WallpaperInfo info = new WallpaperInfo(service, service.getPackageManager()
				.queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
		// Throws if the named class is missing or is not an Activity.
		Activity settings = Robolectric.buildActivity(
				Class.forName(info.getSettingsActivity()).asSubclass(Activity.class)).setup().get();
		// Runs pending main-looper tasks before the decor view's size is read.
		shadowOf(Looper.getMainLooper()).idle();
		View window = settings.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		save(shot, new File(dir, "settings.png"));
	}

	/**
	 * PNG is lossless, so the quality argument has no effect; the stream is closed even if
	 * compress throws.
	 */
	private static void save(Bitmap bitmap, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getPath());
	}

	/**
	 * Lets the host run as a plain program, with its arguments joined by spaces for run() to split
	 * again.
	 */
	public static void main(String[] args) {
		System.setProperty("host.args", String.join(" ", args));
		Result result = JUnitCore.runClasses(WallpaperHost.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// Robolectric's own threads may still be running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
