/*
 * Builds the wallpaper browser screen in Compose: it loads a wallpaper list from
 * WallpaperRepository, filters it by category chips, shows it in a two-column grid, opens a
 * fullscreen preview and applies the chosen image through WallpaperManager. WallpaperScreen owns
 * all state through rememberWallpaperScreenState and hands values plus setter lambdas down to
 * WallpaperScreenContent and its children, which only report events back up. loadWallpapers runs
 * once on first composition, again with force on swipe-to-refresh, and on Retry, and it always
 * clears the loading and refreshing flags when it ends. The "Random" category reshuffles whenever
 * randomRefreshKey changes, and the grid item keys include that counter so every reshuffle
 * produces new keys. setWallpaper downloads the full-size image with Glide and writes it to the
 * system on the IO dispatcher.
 */
package com.evviro.widgets.pack.ui

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.model.Wallpaper
import com.evviro.i.widgets.pack.repository.WallpaperRepository
import com.evviro.i.widgets.pack.ui.theme.MainBFont
import com.evviro.i.widgets.pack.ui.theme.NothingFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.UnknownHostException

/**
 * Renders one category chip whose label, selection flag and click are all supplied by
 * CategoryFilter; the chip keeps no state of its own.
 */
@Composable
private fun CategoryChip(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    ElevatedFilterChip(
        selected = isSelected,
        onClick = onClick,
        label = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text, style = MaterialTheme.typography.bodyMedium)
                // The refresh icon is tied to the literal label "Random", the same string
                // WallpaperScreen treats as the shuffle category.
                if (text == "Random") Icon(Icons.Default.Refresh, "Refresh Random", Modifier.size(16.dp))
            }
        },
        colors = FilterChipDefaults.elevatedFilterChipColors(
            containerColor = if (isSelected) colorResource(R.color.app_accent) else colorResource(R.color.app_settings_card),
            labelColor = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
            selectedContainerColor = colorResource(R.color.app_accent),
            selectedLabelColor = Color.White
        )
    )
}

/**
 * Lays out one chip per category in list order and highlights the chip whose text equals
 * selectedCategory. Tapping any chip forwards its name, including the chip that is already
 * selected; WallpaperScreenContent relies on that repeat tap to scroll the grid to the top.
 */
@Composable
private fun CategoryFilter(
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit
) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips are created by index with no key, so when the category list is rebuilt from a
            // new wallpaper list, chips are matched by position rather than by name.
            items(categories.size) { index ->
                val category = categories[index]
                CategoryChip(category, category == selectedCategory) { onCategorySelected(category) }
            }
        }
    }
}

/**
 * Shown once loading has finished with no error but the current filter matched nothing. Title and
 * subtitle each pick one of three texts: "All", "Random", or any other name, which is quoted
 * inside the message.
 */
@Composable
private fun EmptyStateMessage(selectedCategory: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            val title = when (selectedCategory) {
                "All" -> "No Wallpapers Available"
                "Random" -> "No Wallpapers to Randomize"
                else -> "No Wallpapers in '$selectedCategory' Category"
            }
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            val subtitle = when (selectedCategory) {
                "All" -> "Please try again later or check back for new wallpapers"
                "Random" -> "Please try again after wallpapers are loaded"
                else -> "Try selecting a different category"
            }
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}

/**
 * The retry action is a suspend function, so the button launches it in the scope passed in, which
 * is WallpaperScreenContent's composition scope and is cancelled if that composable leaves the
 * screen. The second line always points at connectivity, whatever text errorMessage holds.
 */
@Composable
private fun ErrorMessage(errorMessage: String, scope: CoroutineScope, onRetry: suspend () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(errorMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
            Text("Please check your internet connection", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = { scope.launch { onRetry() } }, modifier = Modifier.padding(top = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.app_accent))) { Text("Retry") }
        }
    }
}

/**
 * Loops the bundled Lottie asset forever. WallpaperItem uses it as the backdrop behind each
 * thumbnail.
 */
@Composable
fun LoadingAnimation(modifier: Modifier = Modifier) {
    // The composition stays null until the asset has been parsed, so the animation draws nothing
    // for its first frames.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("loading_animation.json"))
    LottieAnimation(composition = composition, modifier = modifier, iterations = LottieConstants.IterateForever)
}

/**
 * Full-area spinner that WallpaperScreenContent shows while isLoading is true.
 */
@Composable
private fun LoadingIndicator() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/**
 * @param wallpaper Allows to display a fullscreen using a wallpaper passed. Called from [WallpaperScreen], it renders the clicked wallpaper
 * using [GlideImage]. Also shows the button for the wallpaper sheet for setting the wallpaper.
 * @see [WallpaperOptionRow]
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalGlideComposeApi::class)
@Composable
fun WallpaperFullscreenDialog(
    wallpaper: Wallpaper,
    onDismiss: () -> Unit,
    onSetWallpaper: (Wallpaper, WallpaperType) -> Unit
) {
    // Controls whether the "Set wallpaper as" sheet is composed; the dialog itself stays open
    // while the sheet opens and closes.
    var showBottomSheet by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Starts false so AnimatedVisibility has a false-to-true change to animate; starting true
    // would show the content with no enter transition.
    var visible by remember { mutableStateOf(false) }

    // Flips the flag after the first composition, which triggers the fade and slide-in below.
    LaunchedEffect(Unit) { visible = true }
    // Both the system dismiss (back press or tap outside) and the X button hide the content and
    // call onDismiss. In WallpaperScreen that call clears selectedWallpaper, which removes this
    // dialog. usePlatformDefaultWidth = false lets the black box span the whole screen width.
    Dialog(
        onDismissRequest = { visible = false; onDismiss() },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true, usePlatformDefaultWidth = false)
    ) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(300)) + slideInVertically(tween(400)) { it / 4 },
            exit = fadeOut(tween(300))
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                // Loads the full-size url rather than the thumbnail. ic_loading serves as both
                // placeholder and error image, so a failed load leaves the loading graphic on
                // screen.
                GlideImage(
                    model = wallpaper.url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    requestBuilderTransform = {
                        it.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                    }
                )
                // tween(500, 200) means a 500ms fade that starts after a 200ms delay; the Set
                // button uses a 300ms delay, so the controls appear one after the other once the
                // image is showing.
                AnimatedVisibility(visible, Modifier.align(Alignment.TopStart).padding(16.dp), enter = fadeIn(tween(500, 200))) {
                    // 0x40000000 is black with alpha 0x40 (64 of 255, about 25%), a light dark
                    // disc that keeps the X visible over bright images.
                    IconButton(onClick = { visible = false; onDismiss() }, modifier = Modifier.size(48.dp).background(Color(0x40000000), CircleShape)) {
                        Text("X")
                    }
                }
                AnimatedVisibility(visible, Modifier.align(Alignment.BottomCenter).padding(90.dp), enter = fadeIn(tween(500, 300))) {
                    FloatingActionButton(
                        onClick = { showBottomSheet = true },
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ) { Text("Set") }
                }
                // Each option row reports the wallpaper and its WallpaperType to the caller and
                // then closes the sheet. The actual write happens in WallpaperScreen's coroutine,
                // so this dialog gets no result back.
                if (showBottomSheet) {
                    ModalBottomSheet(
                        onDismissRequest = { showBottomSheet = false },
                        sheetState = sheetState,
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        dragHandle = { BottomSheetDefaults.DragHandle() }
                    ) {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp), horizontalAlignment = Alignment.Start) {
                            Text("Set wallpaper as", Modifier.padding(bottom = 24.dp), style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
                            WallpaperOptionRow("Home screen", Icons.Default.Wallpaper) { onSetWallpaper(wallpaper, WallpaperType.HOME_SCREEN); showBottomSheet = false }
                            Spacer(Modifier.height(8.dp))
                            WallpaperOptionRow("Lock screen", Icons.Default.Lock) { onSetWallpaper(wallpaper, WallpaperType.LOCK_SCREEN); showBottomSheet = false }
                            Spacer(Modifier.height(8.dp))
                            WallpaperOptionRow("Home and lock screens", Icons.Default.Smartphone) { onSetWallpaper(wallpaper, WallpaperType.BOTH); showBottomSheet = false }
                            Spacer(Modifier.height(24.dp))
                            Button(
                                onClick = { showBottomSheet = false },
                                modifier = Modifier.fillMaxWidth().height(56.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                                )
                            ) {
                                Text("Cancel")
                            }
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fixed two-column grid over the already filtered list. The scroll state comes from the caller so
 * it outlives this composable.
 */
@Composable
private fun WallpaperGrid(
    wallpapers: List<Wallpaper>,
    selectedCategory: String,
    randomRefreshKey: Int,
    onWallpaperClick: (Wallpaper) -> Unit,
    gridState: LazyGridState
) {
    LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize(), state = gridState, contentPadding = PaddingValues(12.dp)) {
        items(
            count = wallpapers.size,
            key = { index ->
                val wallpaper = wallpapers[index]
                if (selectedCategory == "Random") "${wallpaper.url}_$randomRefreshKey" else wallpaper.url
            }
        ) { index ->
            WallpaperItem(wallpapers[index]) { onWallpaperClick(wallpapers[index]) }
        }
    }
}

/**
 * Card of one wallpaper in the grid. aspectRatio(0.5f) makes height twice the width, so a cell
 * 160dp wide becomes 320dp tall.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun WallpaperItem(wallpaper: Wallpaper, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .padding(12.dp)
            .fillMaxWidth()
            .aspectRatio(0.5f)
            .clickable { onClick() },
        shape = RoundedCornerShape(27.dp),
        colors = CardDefaults.cardColors(containerColor = colorResource(R.color.app_settings_card))
    ) {
        // Order inside the Box matters: the Lottie animation is drawn first and the cropped
        // thumbnail is drawn over it, so the thumbnail covers the animation once it has loaded.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            /**
             * Displays while the wallpaper loads.
             */
            LoadingAnimation(Modifier.fillMaxSize().padding(32.dp))
            GlideImage(
                model = wallpaper.thumbnail,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                requestBuilderTransform = { it.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC) }
            )
        }
    }
}

/**
 * Modifier order sets the geometry: height(72) comes before padding(16), so the clickable,
 * coloured part is the inner band about 40dp tall and 32dp narrower than the row.
 */
@Composable
fun WallpaperOptionRow(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    Surface(
        Modifier
            .fillMaxWidth()
            .height(72.dp)
            .padding(16.dp)
            .clickable(onClick = onClick),
        color = MaterialTheme.colorScheme.surfaceContainerHighest
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start

        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
            Text(text, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Refresh the wallpapers that are being displayed on a new random state
 */
private fun refreshRandomWallpapers(selectedCategory: String, setRandomRefreshKey: (Int) -> Unit, currentRefreshKey: Int) {
    // Increments the counter only when the category passed in is "Random". The new value changes a
    // remember key of displayedWallpapers, which triggers a new shuffle, and it changes every grid
    // item key. Any other category leaves the key untouched.
    if (selectedCategory == "Random") {
        setRandomRefreshKey(currentRefreshKey + 1)
    }
}

/**
 * Root of the wallpaper tab. It holds the screen state, the repository and the coroutine scope
 * used for loading, refreshing and setting wallpapers, and it passes plain values and callbacks to
 * WallpaperScreenContent and the fullscreen dialog.
 */
@Composable
fun WallpaperScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered, so the same repository instance is reused across recompositions instead of being
    // rebuilt on every frame.
    val repository = remember { WallpaperRepository(context) }
    val scope = rememberCoroutineScope()
    // The positional destructuring depends on WallpaperScreenState being built from value and
    // setter pairs in this exact order. Values are this composition's snapshot, and the setters
    // write the underlying mutable state and trigger recomposition.
    val (wallpapers, setWallpapers, isLoading, setLoading, errorMessage, setError,
        selectedCategory, setSelectedCategory, isRefreshing, setRefreshing,
        isOfflineData, setOfflineData, randomRefreshKey, setRandomRefreshKey,
        selectedWallpaper, setSelectedWallpaper) = rememberWallpaperScreenState()

    // "Random" and "All" always come first, followed by each collection name once in sorted order.
    // For example, collections [Nature, Dark] and [Dark] give Random, All, Dark, Nature. The list
    // is recomputed only when the wallpapers list changes.
    val categories = remember(wallpapers) {
        listOf("Random", "All") + wallpapers.flatMap { it.collectionsList }.distinct().sorted()
    }
    // Because randomRefreshKey is a remember key, each increment produces a new permutation in
    // Random mode. Ordinary recompositions keep the same order, so the grid does not reshuffle on
    // every frame.
    val displayedWallpapers = remember(selectedCategory, wallpapers, randomRefreshKey) {
        when (selectedCategory) {
            "All" -> wallpapers
            "Random" -> wallpapers.shuffled()
            else -> wallpapers.filter { it.collectionsList.contains(selectedCategory) }
        }
    }
    // Initial load, run once per time the screen enters composition. It passes the still-empty
    // list, so a failure here shows the error screen instead of offline mode.
    LaunchedEffect(Unit) {
        setLoading(true)
        loadWallpapers(
            setWallpapers = setWallpapers,
            repository = repository,
            setError = setError,
            setOffline = setOfflineData,
            wallpapers = wallpapers,
            setLoading = setLoading,
            setRefreshing = setRefreshing
        )
    }

    // When a new list arrives while Random is selected, the counter is bumped so the grid keys
    // change along with the new shuffle.
    LaunchedEffect(wallpapers) {
        if (selectedCategory == "Random" && wallpapers.isNotEmpty()) {
            refreshRandomWallpapers(selectedCategory, setRandomRefreshKey, randomRefreshKey)
        }
    }
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The pull indicator mirrors isRefreshing, which loadWallpapers resets in its finally
        // block.
        val swipeRefreshState = rememberSwipeRefreshState(isRefreshing)
        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = {
                scope.launch {
                    // The indicator is turned on before the request, the shuffle key moves if
                    // Random is active, and then a forced load runs. The lambda captured
                    // wallpapers when it was created, so a failure while data is already on screen
                    // only sets the offline flag.
                    setRefreshing(true)
                    refreshRandomWallpapers(selectedCategory, setRandomRefreshKey, randomRefreshKey)
                    loadWallpapers(
                        setWallpapers = setWallpapers,
                        repository = repository,
                        setError = setError,
                        setOffline = setOfflineData,
                        wallpapers = wallpapers,
                        setLoading = setLoading,
                        setRefreshing = setRefreshing,
                        isForce = true
                    )
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            WallpaperScreenContent(
                wallpapers = wallpapers,
                categories = categories,
                selectedCategory = selectedCategory,
                onCategorySelected = { category ->
                    setSelectedCategory(category)
                    if (category == "Random") {
                        refreshRandomWallpapers(selectedCategory, setRandomRefreshKey, randomRefreshKey)
                    }
                },
                displayedWallpapers = displayedWallpapers,
                isLoading = isLoading,
                errorMessage = errorMessage,
                isOfflineData = isOfflineData,
                randomRefreshKey = randomRefreshKey,
                onWallpaperClick = setSelectedWallpaper,
                onRetry = {
                    loadWallpapers(
                        setWallpapers = setWallpapers,
                        repository = repository,
                        setError = setError,
                        setOffline = setOfflineData,
                        wallpapers = wallpapers,
                        setLoading = setLoading,
                        setRefreshing = setRefreshing
                    )
                }
            )
        }
        // The dialog exists only while a wallpaper is selected: a grid tap sets it and dismiss
        // clears it. Applying runs in this screen's scope, so it is not tied to the dialog's
        // lifetime.
        selectedWallpaper?.let { wallpaper ->
            WallpaperFullscreenDialog(
                wallpaper,
                onDismiss = { setSelectedWallpaper(null) },
                onSetWallpaper = { selectedWallpaper, wallpaperType ->
                    scope.launch { setWallpaper(context, selectedWallpaper.url, wallpaperType) }
                }
            )
        }
    }
}

/**
 * Chooses what fills the body, in this priority: the spinner while loading, then the error view if
 * an error is set or Random is selected with nothing loaded, then the empty message if the filter
 * matched nothing, and otherwise the grid. The title bar and the scroll-to-top button sit outside
 * that choice.
 */
@Composable
private fun WallpaperScreenContent(
    wallpapers: List<Wallpaper>,
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    displayedWallpapers: List<Wallpaper>,
    isLoading: Boolean,
    errorMessage: String?,
    isOfflineData: Boolean,
    randomRefreshKey: Int,
    onWallpaperClick: (Wallpaper) -> Unit,
    onRetry: suspend () -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // The grid state lives here rather than in WallpaperGrid so the title double-tap, the chip
    // re-tap and the button can all scroll it. With two columns, an index above 5 means the fourth
    // row or lower is at the top, and derivedStateOf recomposes only when that boolean flips.
    val gridState = rememberLazyGridState()
    // The scroll-to-top button appears once the grid is scrolled past the first rows
    val showScrollToTop by remember { derivedStateOf { gridState.firstVisibleItemIndex > 5 } }

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Double-tapping the title jumps the grid back to the first item.
            WallpaperScreenTitle(isOffline = isOfflineData, onTitleClick = { scope.launch { gridState.scrollToItem(0) } })
            // The chips are hidden until at least one wallpaper has loaded, since before that only
            // "Random" and "All" would exist.
            if (wallpapers.isNotEmpty()) {
                CategoryFilter(categories, selectedCategory) { category ->
                    onCategorySelected(category)
                    // selectedCategory here is the value from before this tap, so only re-tapping
                    // the already selected chip scrolls to the top; a new selection just switches
                    // the filter.
                    if (category == selectedCategory) {
                        scope.launch { gridState.scrollToItem(0) }
                    }
                }
            }
            when {
                isLoading -> LoadingIndicator()
                // When there is no error text, the fallback message covers the Random case with an
                // empty list.
                errorMessage != null || (selectedCategory == "Random" && wallpapers.isEmpty()) ->
                    ErrorMessage(errorMessage ?: "No Internet Connection", scope, onRetry)
                else -> {
                    if (displayedWallpapers.isEmpty()) {
                        EmptyStateMessage(selectedCategory)
                    } else {
                        WallpaperGrid(
                            wallpapers = displayedWallpapers,
                            selectedCategory = selectedCategory,
                            randomRefreshKey = randomRefreshKey,
                            onWallpaperClick = onWallpaperClick,
                            gridState = gridState
                        )
                    }
                }
            }
        }
        // The button slides in from its own full height below, and slides out the same way, as the
        // grid scrolls past or back above the threshold.
        AnimatedVisibility(
            visible = showScrollToTop,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 16.dp),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it }
        ) {
            FloatingActionButton(
                onClick = { scope.launch { gridState.scrollToItem(0) } },
                containerColor = colorResource(R.color.app_accent),
                contentColor = Color.White
            ) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
            }
        }
    }
}

/**
 * Uses an empty onClick so a single tap does nothing and only a double tap scrolls the grid. The
 * "(Offline)" tag appears while data is still shown after a failed refresh.
 */
@Composable
private fun WallpaperScreenTitle(
    isOffline: Boolean,
    onTitleClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .combinedClickable(onClick = {}, onDoubleClick = onTitleClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("WALLPAPERS", color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Normal, fontFamily = MainBFont, style = MaterialTheme.typography.headlineMedium)
        if (isOffline) {
            Spacer(modifier = Modifier.width(8.dp))
            Text("(Offline)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = NothingFont, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Holds eight separate state slots. The returned object is rebuilt whenever any of them changes,
 * so the values destructured by WallpaperScreen are current. Each setter closes over its delegated
 * var and writes the matching mutable state.
 */
@Composable
private fun rememberWallpaperScreenState(): WallpaperScreenState {
    var wallpapers by remember { mutableStateOf<List<Wallpaper>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var selectedCategory by remember { mutableStateOf("All") }
    var isRefreshing by remember { mutableStateOf(false) }
    var isOfflineData by remember { mutableStateOf(false) }
    var randomRefreshKey by remember { mutableStateOf(0) }
    var selectedWallpaper by remember { mutableStateOf<Wallpaper?>(null) }
    return remember(wallpapers, isLoading, errorMessage, selectedCategory, isRefreshing, isOfflineData, randomRefreshKey, selectedWallpaper) {
        WallpaperScreenState(
            wallpapers, { wallpapers = it },
            isLoading, { isLoading = it },
            errorMessage, { errorMessage = it },
            selectedCategory, { selectedCategory = it },
            isRefreshing, { isRefreshing = it },
            isOfflineData, { isOfflineData = it },
            randomRefreshKey, { randomRefreshKey = it },
            selectedWallpaper, { selectedWallpaper = it }
        )
    }
}

/**
 * Although declared suspend, this returns as soon as the Glide request is started; the rest
 * happens in the target callbacks. The outer catch only covers failures thrown while starting the
 * request.
 */
private suspend fun setWallpaper(context: Context, url: String, wallpaperType: WallpaperType) {
    try {
        val wallpaperManager = WallpaperManager.getInstance(context)
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // Glide delivers the bitmap on the main thread, and setBitmap does disk and system
                // work, so it is moved to a new IO coroutine. That coroutine is not bound to the
                // screen's scope, so it finishes even if the screen goes away.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                    when (wallpaperType) {
                        // The arguments mean: no crop hint, so the whole bitmap is used;
                        // allowBackup is true; and the flag picks the target, with the home screen
                        // as FLAG_SYSTEM.
                        WallpaperType.HOME_SCREEN -> wallpaperManager.setBitmap(resource, null, true, WallpaperManager.FLAG_SYSTEM)
                        WallpaperType.LOCK_SCREEN -> wallpaperManager.setBitmap(resource, null, true, WallpaperManager.FLAG_LOCK)
                        // Both targets are requested in one call by OR-ing the two flags together.
                        WallpaperType.BOTH -> wallpaperManager.setBitmap(resource, null, true, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK)
                    }
                    } catch (e: Exception) {
                        // Toasts must be shown on the main thread, so the error message switches
                        // back to it from the IO coroutine.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Failed to set wallpaper: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            // Left empty because the target keeps no field or view that would need resetting.
            override fun onLoadCleared(placeholder: Drawable?) {}
            override fun onLoadFailed(errorDrawable: Drawable?) {
                Toast.makeText(context, "Failed to load wallpaper", Toast.LENGTH_SHORT).show()
            }
        })
    } catch (e: Exception) {
        Toast.makeText(context, "Failed to set wallpaper: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/**
 * On success it replaces the list and clears both the error and the offline flag. On failure, the
 * list passed in decides the outcome: an empty list shows an error message, while an existing list
 * is kept and marked offline. UnknownHostException, which is thrown when the host name cannot be
 * resolved, gets the connection message; any other exception shows its own message.
 */
private suspend fun loadWallpapers(
    setWallpapers: (List<Wallpaper>) -> Unit,
    repository: WallpaperRepository,
    setError: (String?) -> Unit,
    setOffline: (Boolean) -> Unit,
    wallpapers: List<Wallpaper>,
    setLoading: (Boolean) -> Unit,
    setRefreshing: (Boolean) -> Unit,
    isForce: Boolean = false
) {
    try {
        // isForce is passed through unchanged; what forcing means is decided inside the
        // repository.
        val freshWallpapers = repository.getWallpapers(isForce)
        setWallpapers(freshWallpapers)
        setError(null)
        setOffline(false)
    } catch (e: UnknownHostException) {
        // For example, a first launch with no network shows "No Internet Connection", while a
        // refresh that fails with 20 wallpapers on screen keeps them and shows "(Offline)" in the
        // title.
        if (wallpapers.isEmpty()) setError("No Internet Connection") else setOffline(true)
    } catch (e: Exception) {
        if (wallpapers.isEmpty()) setError("Failed to load wallpapers: ${e.message}") else setOffline(true)
    } finally {
        // Runs on every path, including failures, so the spinner and the pull indicator can never
        // stay on after a load ends.
        setLoading(false)
        setRefreshing(false)
    }
}
