package android.app.wallpaper;

/**
 * Stand-in for the Android 16 (API 36) framework class of this name, which the SDK 35 jar lacks.
 * Robolectric 4.18.1's WallpaperManager shadow names it in its method signatures, so without it
 * WallpaperManager cannot load under Robolectric on SDK 35. Nothing constructs it.
 */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
