/*
 * Checks the engine by rendering frames into bitmaps and sampling pixel colours at known points.
 * Before each test pickWallpaper builds the service and opens the same settings file the engine
 * reads, so a test changes a setting by committing to it. start makes an engine and sizes its
 * surface, draw moves the fake clock and renders one frame, and shows compares a pixel with a
 * tolerance. Tests set engine fields such as rotation directly, which pins the sky to a known
 * angle before a frame is drawn.
 */
package com.brineria.wallpaper.nightfall.free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the wallpaper does, through the service Robolectric builds from the manifest and the
 * engine it returns. Colours are those of the placeholder images; the surface is 720 x 1280 at
 * mdpi unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	/**
	 * Plain RGB with no alpha byte, because shows compares only the colour channels.
	 */
	static final int BACKGROUND = 0x0D1B3E, WHEEL = 0xFFB300, MOON = 0xFFF59D;

	Wallpaper service;
	SharedPreferences settings;
	Wallpaper.WallpaperEngine engine;

	@Before
	public void pickWallpaper() {
		service = Robolectric.buildService(Wallpaper.class).create().get();
		settings = service.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
	}

	void start(int width, int height) {
		engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
	}

	Bitmap draw(long afterMillis) {
		// Moves Robolectric's clock, so the engine measures afterMillis elapsed since the last
		// draw; draw(0) renders without moving time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis));
		// Sized from the engine's own screen fields, so the frame follows the last
		// onSurfaceChanged.
		Bitmap frame = Bitmap.createBitmap(engine.screen_width, engine.screen_height, Bitmap.Config.ARGB_8888);
		engine.drawBackground(new Canvas(frame));
		return frame;
	}

	/**
	 * Takes blue, green and red in turn (shifts 0, 8 and 16) and fails if any differs by more than
	 * 16; for example, pixel 0xFF101A40 against 0x0D1B3E differs by 2, 1 and 3, so it matches, and
	 * alpha is never checked.
	 */
	static boolean shows(int rgb, Bitmap frame, int x, int y) {
		int pixel = frame.getPixel(x, y);
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((pixel >> shift & 255) - (rgb >> shift & 255)) > 16)
				return false;
		return true;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void startReadsDensityAndSettingsFile() {
		settings.edit().putString("prefSkyline", "City").putInt("rot", 100).putBoolean("prefTap", false).commit();
		engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();

		assertEquals(2f, service.density, 0f);
		assertEquals(60f, engine.wheelX, 0f);
		assertFalse(service.isPremium);
		assertEquals("City", service.backgroundType);
		// 100 percent gives 0.004 degrees per millisecond, the top speed that
		// skyTurnsAtRotPercentOfTheTopSpeed traces.
		assertEquals(0.004f, engine.rotationSpeed, 1e-6f);
		assertFalse(service.doubleTap);
		assertNotNull(engine.typeFace);
	}

	@Test
	public void drawsTheSceneAndLoopsOnlyWhileVisible() {
		start(720, 1280);
		engine.rotation = 0;
		Bitmap frame = draw(0);
		assertTrue(shows(BACKGROUND, frame, 10, 10));
		assertTrue(shows(MOON, frame, 460, 428));
		assertTrue(shows(0x2E7D32, frame, 360, 1275));
		assertFalse(shows(0x2E7D32, frame, 360, 1050));

		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		engine.onVisibilityChanged(true);
		// A visible engine queues its next frame 20 ms ahead and queues another after each one
		// runs; a scheduled time of 0 means nothing is queued, which going invisible, losing the
		// surface and destruction must each leave.
		assertEquals(SystemClock.uptimeMillis() + 20, looper.getNextScheduledTaskTime().toMillis());
		looper.idleFor(Duration.ofMillis(20));
		assertEquals(SystemClock.uptimeMillis() + 20, looper.getNextScheduledTaskTime().toMillis());
		engine.onVisibilityChanged(false);
		assertEquals(0, looper.getNextScheduledTaskTime().toMillis());
		engine.onVisibilityChanged(true);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals(0, looper.getNextScheduledTaskTime().toMillis());
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertEquals(0, looper.getNextScheduledTaskTime().toMillis());
		assertTrue(engine.background.isRecycled() && engine.foreground.isRecycled() && engine.moon.isRecycled());

		// A fresh engine on a 1000 x 600 surface stretches the skyline to the full width.
		start(1000, 600);
		frame = draw(0);
		assertEquals(1000, engine.foreground.getWidth());
		assertTrue(shows(0x2E7D32, frame, 500, 595));
	}

	@Test
	public void eachSkylineDrawsItsImageAndTheWindmillItsWheel() {
		String[] skylines = { "Skyline", "City", "Castle", "Windmill", "Halloween", "Liberty", "Stonehenge" };
		int[] colours = { 0x2E7D32, 0x6A1B9A, 0x8D6E63, 0xC62828, 0xEF6C00, 0x00897B, 0x9E9E9E };
		// Skyline heights as fractions of the screen height.
		float[] heights = { 0.325f, 0.325f, 0.325f, 0.285f, 0.539f, 0.354f, 0.39f };
		for (int i = 0; i < skylines.length; i++) {
			settings.edit().putString("prefSkyline", skylines[i]).commit();
			start(720, 1280);
			assertTrue(skylines[i], shows(colours[i], draw(0), 360, 1275));
			// For Skyline, (int) (1280 * 0.325f) gives 416 px.
			assertEquals(skylines[i], (int) (1280 * heights[i]), engine.foreground.getHeight());
			// Only Windmill, at index 3, has a wheel bitmap.
			assertEquals(skylines[i], i == 3, engine.windmillWheel != null);
		}
		// The sky at 15 degrees turns the wheel's bar -45 degrees: up to the right of its hub
		// (468, 1023), not up to the left.
		settings.edit().putString("prefSkyline", "Windmill").commit();
		engine.rotation = 15;
		Bitmap frame = draw(0);
		// The two points sit 70 px right and 70 px left of the hub, each 70 px up, which tells the
		// bar's two possible 45-degree slopes apart.
		assertTrue(shows(WHEEL, frame, 538, 953));
		assertFalse(shows(WHEEL, frame, 398, 953));
	}

	@Test
	public void moonSettingsPickTheImageOrNone() {
		String[] moons = { "Large moon", "Small moon", "Planet" };
		int[] colours = { MOON, 0xB0BEC5, 0x4FC3F7 };
		// Small moon is checked 215 px lower than the other two images.
		int[] centreY = { 428, 643, 428 };
		for (int i = 0; i < moons.length; i++) {
			settings.edit().putString("prefMoonSize", moons[i]).commit();
			start(720, 1280);
			engine.rotation = 0;
			assertTrue(moons[i], shows(colours[i], draw(0), 460, centreY[i]));
		}
		// With the moon hidden, the moon's centre shows the background colour.
		settings.edit().putBoolean("prefShowMoon", false).commit();
		start(720, 1280);
		engine.rotation = 0;
		assertTrue(shows(BACKGROUND, draw(0), 460, 428));
	}

	@Test
	public void starsTwinkleBetweenTheirBoundsAndFollowTheirCount() {
		settings.edit().putBoolean("prefShowStars", true).putInt("nostars", 20).commit();
		start(720, 1280);
		Set<Bitmap> starFrames = new HashSet<Bitmap>();
		boolean[] fell = new boolean[20];
		boolean[] rose = new boolean[20];
		for (int f = 0; f < 40; f++) {
			Bitmap shown = engine.star;
			// Each 900 ms frame must swap engine.star; the set at the end shows it alternates
			// between exactly two bitmaps.
			draw(900);
			assertTrue(engine.star != shown);
			starFrames.add(engine.star);
			for (int i = 0; i < 20; i++) {
				Wallpaper.WallpaperEngine.StarHolder star = engine.stars.get(i);
				// How far alpha can move in one 900 ms frame, the overshoot allowed past either
				// bound.
				float step = 900 * star.alpha_speed;
				assertTrue(star.alpha <= star.maxAlpha + step);
				// minAlpha is checked only once a star has started falling.
				assertTrue(!fell[i] || star.alpha >= star.minAlpha - step);
				fell[i] |= star.alphaDirection < 0;
				rose[i] |= fell[i] && star.alphaDirection > 0;
			}
		}
		// Within 40 frames, about 36 s of simulated time, every star has to fall and then rise
		// again.
		for (int i = 0; i < 20; i++)
			assertTrue("star " + i, rose[i]);
		assertEquals(2, starFrames.size());
		Bitmap withStars = draw(0);

		settings.edit().putBoolean("prefShowStars", false).commit();
		// Turning stars off and changing their count act on the running engine without a restart.
		assertFalse(withStars.sameAs(draw(0)));
		settings.edit().putInt("nostars", 5).commit();
		assertEquals(5, engine.stars.size());
	}

	@Test
	public void skyTurnsAtRotPercentOfTheTopSpeed() {
		settings.edit().putInt("rot", 100).commit();
		start(720, 1280);
		draw(0);
		engine.rotation = 359.5f;
		draw(500);
		assertEquals(1.5f, engine.rotation, 1e-3f);
		// A gap of 1500 ms between frames leaves the angle where it was, and the next check uses
		// 25 percent: 1000 ms at 0.001 degrees per ms takes 1.5 to 2.5.
		draw(1500);
		assertEquals(1.5f, engine.rotation, 1e-3f);
		settings.edit().putInt("rot", 25).commit();
		draw(1000);
		assertEquals(2.5f, engine.rotation, 1e-3f);

		// The moon turns with the sky about the pivot (460, 740).
		engine.rotation = 270;
		// The moon's centre (460, 428) is 312 px above the pivot, so at 270 degrees it lands 312
		// px left of it, at x 148.
		assertTrue(shows(MOON, draw(0), 148, 740));
	}

	@Test
	public void skylineFollowsSwipesUnlessStaticOrLandscape() {
		// With the sky at 30 degrees the wheel's bar stands upright, 100 px above its hub.
		settings.edit().putString("prefSkyline", "Windmill").putBoolean("prefStatic", false).commit();
		start(720, 1280);
		engine.rotation = 30;
		// xOffset 0.5 with step 0.25 and xPixels -500; with the bar upright this moves the wheel
		// 95 px left of where it stands unshifted.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -500, 0);
		Bitmap frame = draw(0);
		assertTrue(shows(WHEEL, frame, 468 - 95, 923));
		assertFalse(shows(WHEEL, frame, 468, 923));

		settings.edit().putBoolean("prefStatic", true).commit();
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -500, 0);
		assertTrue(shows(WHEEL, draw(0), 468, 923));

		settings.edit().putBoolean("prefStatic", false).putBoolean("prefPortrait", true).commit();
		// Portrait mode makes the skyline half as tall again: (int) (1280 * 0.285f * 1.5f) is 547
		// px.
		assertEquals((int) (1280 * 0.285f * 1.5f), engine.foreground.getHeight());
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -500, 0);
		assertTrue(shows(WHEEL, draw(0), 468 - 200, 800));

		start(1280, 720);
		engine.rotation = 30;
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -500, 0);
		// On a landscape surface the same swipe moves nothing, so the bar's top is found at the
		// centre.
		assertTrue(shows(WHEEL, draw(0), 640, 400));
	}

	@Test
	public void runningEngineReloadsChangedSettings() {
		start(720, 1280);
		engine.rotation = 0;
		assertTrue(shows(0x2E7D32, draw(0), 360, 1275));
		// Committing to the file while the engine runs reloads both the skyline and the moon
		// image.
		settings.edit().putString("prefSkyline", "Halloween").putString("prefMoonSize", "Planet").commit();
		Bitmap frame = draw(0);
		assertTrue(shows(0xEF6C00, frame, 360, 1275));
		assertTrue(shows(0x4FC3F7, frame, 460, 428));
	}

	@Test
	public void windmillKeepsItsWheelWhenSpeedOrStarCountChange() {
		settings.edit().putString("prefSkyline", "Windmill").commit();
		start(720, 1280);
		engine.rotation = 0;
		// Changing speed and star count must not drop the wheel; its hub pixel still shows the
		// wheel colour.
		settings.edit().putInt("rot", 80).putInt("nostars", 50).commit();
		assertTrue(shows(WHEEL, draw(0), 468, 1023));
	}

	@Test
	public void settingsScreenChangesReachTheRunningEngine() {
		start(720, 1280);
		// setupActivity takes the screen through create, start and resume, so its preferences are
		// bound to the settings file before setValue stores the skyline there.
		Settings screen = Robolectric.setupActivity(Settings.class);
		((ListPreference) screen.findPreference("prefSkyline")).setValue("Windmill");
		assertNotNull(engine.windmillWheel);

		SeekBarPreference stars = (SeekBarPreference) screen.findPreference("nostars");
		// Clicks the eighth row of the screen's list, which has to be the "nostars" entry, to open
		// its dialog and create its seekBar.
		screen.getPreferenceScreen().onItemClick(null, null, 7, 0);
		stars.seekBar.setProgress(30);
		((AlertDialog) stars.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the button click left queued on the main looper before the stored value and
		// the engine's star list are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, settings.getInt("nostars", 0));
		assertEquals(30, engine.stars.size());
	}

	@Test
	public void doubleTapWithinThreeHundredDrawnMillisOpensSettings() {
		Application application = RuntimeEnvironment.getApplication();
		// Grants the permission setWallpaperComponent checks, then makes this service the current
		// wallpaper.
		shadowOf(application).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(application).setWallpaperComponent(new ComponentName(application, Wallpaper.class));
		start(720, 1280);
		MotionEvent lift = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);

		draw(0);
		// The first lift comes 400 ms after the previous frame and opens nothing; the second comes
		// 100 ms of drawn time later, inside the 300 ms window.
		draw(400);
		engine.onTouchEvent(lift);
		assertNull(shadowOf(application).getNextStartedActivity());
		draw(100);
		engine.onTouchEvent(lift);
		Intent started = shadowOf(application).getNextStartedActivity();
		assertEquals(Settings.class.getName(), started.getComponent().getClassName());
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// With prefTap off, a further lift 100 ms later starts nothing.
		settings.edit().putBoolean("prefTap", false).commit();
		draw(100);
		engine.onTouchEvent(lift);
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	@Test
	public void blackListCallsPostTheirForms() throws Exception {
		BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			// Records method, path and body as one line, the form the assertions compare against.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			// The length 2 matches the two bytes of "OK" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes(UTF_8));
			exchange.close();
		});
		server.start();
		try {
			engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
			String form = "model=app&action=%s&APIKEY=YOUR_AIRPUSH_API_KEY&appId=YOUR_AIRPUSH_APP_ID&imei=";
			engine.postAddBlackListData();
			// poll waits up to 10 s and returns null if no request came, which fails the
			// comparison.
			assertEquals("POST /api.php " + String.format(form, "add_imei_black"), requests.poll(10, SECONDS));
			engine.postRemoveBlackListData();
			assertEquals("POST /api.php " + String.format(form, "remove_imei_black"), requests.poll(10, SECONDS));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
