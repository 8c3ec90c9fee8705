/*
 * Drives the engine the way a host would and saves one rendered frame as a PNG image, asserting
 * nothing, so the output is for a person to inspect.
 */
package com.brineria.wallpaper.nightfall.free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the host that picks the wallpaper. It builds the service, takes its
 * engine, gives it a 720 x 1280 surface, lets the draw loop run and writes one frame to
 * target/nightfall.png. Run it with: mvn -B test -Dtest=WallpaperRun
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRun {

	@Test
	public void run() throws Exception {
		Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 720, 1280);
		// Becoming visible starts the draw loop; idleFor then runs five seconds of simulated time
		// on the paused main looper, so the scene has moved on before the frame is taken.
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// Drawing into an off-screen bitmap of the surface's size gives pixels that can be saved,
		// laid out for 720 x 1280.
		engine.drawBackground(new Canvas(frame));
		// The path is relative to the working directory, so the target folder has to exist or the
		// stream throws FileNotFoundException; PNG is lossless, so the quality of 100 has no
		// effect.
		try (FileOutputStream out = new FileOutputStream("target/nightfall.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drew a frame to target/nightfall.png");
	}
}
