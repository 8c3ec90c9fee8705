// Test-only and empty: Robolectric 4.18.1's shadow of WallpaperManager names this class, which
// SDK 35 lacks, so without it any WallpaperManager use throws NoClassDefFoundError.
package android.app.wallpaper;

/**
 * Declares no members; it only has to exist on the test class path.
 */
public class WallpaperDescription {
}
