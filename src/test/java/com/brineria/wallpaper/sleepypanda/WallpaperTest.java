/*
 * Checks the engine's drawing and state by the colours of pixels. Most tests skip the drawing
 * thread: frame() resizes through onSurfaceChanged and calls drawBackground into a new bitmap on
 * the test thread. Only drawThreadPaintsTheScene uses WallpaperHost.attach and waits for a posted
 * frame. Settings reach the engine through the settings activity's preferences.
 */
package com.brineria.wallpaper.sleepypanda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * RGB values with no alpha; near() compares only the low three bytes.
	 */
	static final int ORANGE = 0xF28C28, BLUE = 0x3A6EA5, BRANCH = 0x6B3E1E, PANDA = 0xFFFFFF, EAR = 0x111111;
	static final int[] PETALS = {0xFF8FB1, 0xFFD6E6, 0xD81B8C};

	/**
	 * A new service and engine are built for each test in setUp.
	 */
	private Wallpaper service;
	private Wallpaper.WallpaperEngine engine;

	@Before
	public void setUp() {
		service = Robolectric.setupService(Wallpaper.class);
		engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
	}

	/** Same colour, give or take the RGB_565 rounding of the background. */
	private static boolean near(int expected, int actual) {
		// Checks blue, green and red in turn, ignoring alpha; a gap above 8 in any channel fails,
		// so ORANGE against 0xF08C28 passes (gap 2) but against 0xE88C28 fails (gap 10).
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 8) return false;
		}
		return true;
	}

	private static void assertColour(int expected, int actual) {
		// The failure message is the actual colour in hex.
		assertTrue(Integer.toHexString(actual), near(expected, actual));
	}

	private static int petalPixels(Bitmap frame) {
		int count = 0;
		// Samples every second pixel both ways and counts a pixel once for each petal colour it is
		// near, so the total is a relative measure and not an area.
		for (int y = 0; y < frame.getHeight(); y += 2) {
			for (int x = 0; x < frame.getWidth(); x += 2) {
				for (int petal : PETALS) {
					if (near(petal, frame.getPixel(x, y))) count++;
				}
			}
		}
		return count;
	}

	private Bitmap frame(int width, int height) {
		// Resizing first makes drawBackground lay out the scene for this width and height.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine.drawBackground(new Canvas(bitmap));
		return bitmap;
	}

	private int pandaTop(Bitmap frame, int x) {
		int y = 0;
		while ((frame.getPixel(x, y) & 0xFFFFFF) != PANDA) y++;
		return y;
	}

	@Test
	public void drawThreadPaintsTheScene() throws Exception {
		Bitmap frame = WallpaperHost.attach(engine, 480, 800).nextFrame();
		engine.onVisibilityChanged(false);
		assertColour(ORANGE, frame.getPixel(479, 799));
		assertColour(BRANCH, frame.getPixel(250, 20));
		assertColour(PANDA, frame.getPixel(240, 400));
		assertColour(EAR, frame.getPixel(330, 310));
		assertTrue(petalPixels(frame) > 0);
		engine.onDestroy();
		// Gives the draw thread up to 1 s to end after onDestroy; the next line checks that it
		// did.
		engine.draw.join(1000);
		assertFalse(engine.draw.isAlive());
	}

	@Test
	public void tapStartsOneAnimationUntilItsTimeHasPassed() {
		Canvas canvas = new Canvas(frame(480, 800));
		// An ACTION_UP alone starts nothing, and one ACTION_DOWN starts exactly one of the three
		// flags.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0));
		assertEquals(0, animations());
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		assertEquals(1, animations());
		// Nine draws with 500 ms of looper time after each make 4.5 s; the last draw must then
		// find every animation over.
		for (int i = 0; i < 9; i++) {
			engine.drawBackground(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		engine.drawBackground(canvas);
		assertEquals(0, animations());
	}

	private int animations() {
		return (engine.showMouth ? 1 : 0) + (engine.showEyes ? 1 : 0) + (engine.twitchEar ? 1 : 0);
	}

	@Test
	public void landscapeMovesTheSceneDownAndDestroyedSurfaceFreesBitmaps() {
		// Portrait 480x800 puts the panda's top at y 300 in column 240. Landscape 800x480 puts it
		// at 140 plus 25 dp in pixels in column 400, for example 165 at density 1.
		assertEquals(300, pandaTop(frame(480, 800), 240));
		assertEquals(140 + Math.round(25 * service.density), pandaTop(frame(800, 480), 400));
		// Destroying the surface recycles both bitmaps, so the redraw after onSurfaceCreated must
		// rebuild them.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertTrue(engine.panda.isRecycled() && engine.background.isRecycled());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		assertEquals(300, pandaTop(frame(480, 800), 240));
	}

	@Test
	public void engineFollowsTheSettingsScreen() {
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		((ListPreference) settings.findPreference("prefPetals")).setValue("Many");
		// No frame is drawn between setValue and this check, so the engine reacts to the
		// preference change itself.
		assertEquals(10, engine.particles.length);
		((ListPreference) settings.findPreference("prefPetals")).setValue("None");
		assertEquals(0, petalPixels(frame(480, 800)));
		((CheckBoxPreference) settings.findPreference("prefBreeze")).setChecked(false);
		assertFalse(engine.rotateBranch);
		((ListPreference) settings.findPreference("prefBackground")).setValue("Blue");
		assertColour(BLUE, frame(480, 800).getPixel(479, 799));
	}

	@Test
	public void petalsThatLeaveAreReplacedAtTheTopLeft() {
		frame(480, 800);
		// One petal is moved past the right edge (600 > 480) and another below the bottom (900 >
		// 800).
		Wallpaper.WallpaperEngine.Particle right = engine.particles[0], bottom = engine.particles[1];
		right.position.x = 600;
		bottom.position.y = 900;
		engine.drawBackground(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		// The count stays 5 because each petal that leaves is replaced by a new one at x =
		// petal1's width and y = petal1's height.
		assertEquals(5, engine.particles.length);
		for (int i = 0; i < 2; i++) {
			assertTrue(engine.particles[i] != right && engine.particles[i] != bottom);
			assertEquals(engine.petal1.getWidth(), engine.particles[i].position.x, 0);
			assertEquals(engine.petal1.getHeight(), engine.particles[i].position.y, 0);
		}
	}
}
