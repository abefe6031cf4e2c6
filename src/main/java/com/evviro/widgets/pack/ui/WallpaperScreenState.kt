package com.evviro.widgets.pack.ui

import com.evviro.i.widgets.pack.model.Wallpaper

/**
 * The wallpaper screen's values with their setters, destructured in WallpaperScreen in this order.
 */
data class WallpaperScreenState(
    val wallpapers: List<Wallpaper>,
    val setWallpapers: (List<Wallpaper>) -> Unit,
    val isLoading: Boolean,
    val setLoading: (Boolean) -> Unit,
    val errorMessage: String?,
    val setError: (String?) -> Unit,
    val selectedCategory: String,
    val setSelectedCategory: (String) -> Unit,
    val isRefreshing: Boolean,
    val setRefreshing: (Boolean) -> Unit,
    val isOfflineData: Boolean,
    val setOfflineData: (Boolean) -> Unit,
    val randomRefreshKey: Int,
    val setRandomRefreshKey: (Int) -> Unit,
    val selectedWallpaper: Wallpaper?,
    val setSelectedWallpaper: (Wallpaper?) -> Unit
)

/** Which screen a wallpaper is set on. */
enum class WallpaperType {
    HOME_SCREEN,
    LOCK_SCREEN,
    BOTH
}
