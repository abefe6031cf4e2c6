/*
 * When the activity is first created it may act on one of two intents sent by the pedometer
 * widgets: a permission request, whose grant is broadcast to the four Pedometer providers, or a
 * start of PedometerService. After that it sets the Compose content. MainScreen keeps the tab,
 * category, search-sheet and rating-sheet state in rememberSaveable. It swaps three screens with a
 * fade-and-scale transition and overlays the two bottom sheets on top of the Scaffold. Picking a
 * widget in the search sheet calls addWidgetToHomeScreen, which turns the widget id into a
 * provider class name, checks that the receiver exists and asks the launcher to pin it.
 */
package com.evviro.i.widgets.pack

import android.app.PendingIntent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.res.colorResource
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.theme.NothingWhite
import com.evviro.widgets.pack.ui.RatingBottomSheet
import com.evviro.widgets.pack.ui.SearchBottomSheet
import com.evviro.widgets.pack.ui.SettingsScreen
import com.evviro.widgets.pack.ui.WallpaperScreen
import com.evviro.widgets.pack.ui.WidgetsScreen
import com.evviro.i.widgets.pack.utils.RatingPromptManager
import com.evviro.i.widgets.pack.widgets.WidgetPinnedReceiver
import androidx.activity.result.contract.ActivityResultContracts
import com.evviro.i.widgets.pack.services.PedometerService
import com.evviro.i.widgets.pack.widgets.health.Pedometer1
import com.evviro.i.widgets.pack.widgets.health.Pedometer2
import com.evviro.i.widgets.pack.widgets.health.Pedometer3
import com.evviro.i.widgets.pack.widgets.health.Pedometer4

/**
 * The launcher activity: hosts MainScreen in the app's dark Material theme. The pedometer widgets
 * also open it to ask for a runtime permission or to start their service from the foreground.
 */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer so the launcher exists before the activity reaches
     * STARTED, which registerForActivityResult requires. On a grant it sends an explicit
     * PERMISSION_GRANTED broadcast to each of the four Pedometer providers. On a denial it sends
     * nothing.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listOf(Pedometer1::class.java, Pedometer2::class.java, Pedometer3::class.java, Pedometer4::class.java)
            .forEach { sendBroadcast(Intent(this, it).setAction("com.evviro.i.widgets.pack.PERMISSION_GRANTED")) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh creation, so a rotation or other recreation does not show the
        // permission dialog again or restart the service. A REQUEST_PERMISSION intent without a
        // "permission" extra does nothing, and start_as_foreground defaults to false when absent.
        if (savedInstanceState == null) when (intent.action) {
            "com.evviro.i.widgets.pack.REQUEST_PERMISSION" -> intent.getStringExtra("permission")?.let { permissionRequest.launch(it) }
            "com.evviro.i.widgets.pack.START_PEDOMETER_SERVICE" -> startService(Intent(this, PedometerService::class.java)
                .putExtra("start_as_foreground", intent.getBooleanExtra("start_as_foreground", false)))
        }
        setContent {
            // Background and surface share one colour resource, primary comes from the widget text
            // colour, and tertiary carries the accent that the navigation bar uses as its
            // selection indicator.
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = colorResource(R.color.widget_text),
                    tertiary = colorResource(R.color.app_accent),
                    background = colorResource(R.color.app_background),
                    surface = colorResource(R.color.app_background)
                )
            ) {
                MainScreen()
            }
        }
    }
}

/**
 * Both halves run together over 300 ms: the incoming screen fades in while growing from 0.8 to
 * full size, and the outgoing one fades out while shrinking to 0.8.
 */
private fun screenTransition(scope: AnimatedContentTransitionScope<*>): ContentTransform {
    return (fadeIn(animationSpec = tween(300)) + scaleIn(
        animationSpec = tween(300), initialScale = 0.8f
    )) togetherWith (fadeOut(animationSpec = tween(300)) + scaleOut(
        animationSpec = tween(300), targetScale = 0.8f
    ))
}

@Composable
private fun AnimatedScaleBox(
    visible: Boolean, content: @Composable () -> Unit
) {
    // Animates over 200 ms toward 1.1 when selected and 1.0 otherwise. With the 0.8 icon scale
    // applied inside, a selected icon draws at 0.88 of its natural size and an unselected one at
    // 0.8.
    val scale by animateFloatAsState(
        targetValue = if (visible) .5f + 0.6f else .5f + 0.5f,
        animationSpec = tween(durationMillis = 200),
        label = "scale"
    )
    Box(
        modifier = Modifier.scale(scale), contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

@Composable
fun MainScreen() {
    // Index into the tabs list built below: 0 is Widgets, 1 is Wallpapers and 2 is Settings. It is
    // saveable, so the open tab survives activity recreation.
    var selectedTab = rememberSaveable { mutableStateOf(0) }
    val context = LocalContext.current
    val showCategory = rememberSaveable { mutableStateOf(false) }
    // Null means the category list is showing. It is always set together with showCategory, so the
    // two flags agree.
    val selectedCategory = rememberSaveable { mutableStateOf<String?>(null) }
    val searchVisible = rememberSaveable { mutableStateOf(false) }
    val ratingDialogVisible = rememberSaveable { mutableStateOf(false) }

    // Remembered so the same manager instance is kept across recompositions instead of being
    // rebuilt on each one.
    val ratingPromptManager = remember {
        RatingPromptManager(context)
    }

    // Keyed on Unit, so the check runs when MainScreen enters composition, not on recomposition.
    // The prompt is marked as shown before the sheet becomes visible, which records it even if the
    // user dismisses it straight away.
    LaunchedEffect(Unit) {
        ratingPromptManager.initialize()
        if (ratingPromptManager.shouldShowPrompt()) {
            ratingPromptManager.markPromptShown()
            ratingDialogVisible.value = true
        }
    }

    // Back from an opened category returns to the category list
    BackHandler(enabled = showCategory.value) {
        showCategory.value = false
        selectedCategory.value = null
    }

    Box(
        modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart
    ) {
        Scaffold(modifier = Modifier.fillMaxSize(), bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.background,
                contentColor = MaterialTheme.colorScheme.primary,
                tonalElevation = 0.dp
            ) {
                val tabs = listOf("Widgets", "Wallpapers", "Settings")
                // Each tab click also clears the category state, so returning to Widgets shows the
                // category list rather than the last opened category.
                tabs.forEachIndexed { index, title ->
                    NavigationBarItem(selected = selectedTab.value == index, onClick = {
                        selectedTab.value = index
                        showCategory.value = false
                        selectedCategory.value = null
                    }, icon = {
                        AnimatedScaleBox(selectedTab.value == index) {
                            Icon(
                                painter = painterResource(
                                    id = when (index) {
                                        // The icon is picked by position, and any index other than
                                        // 0 or 1 falls to the settings icon.
                                        0 -> R.drawable.ic_categories
                                        1 -> R.drawable.ic_wallpapers
                                        else -> R.drawable.ic_settings
                                    }
                                ), contentDescription = title, modifier = Modifier.scale(.5f + 0.3f)
                            )
                        }
                    }, label = { Text(title) }, colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = NothingWhite,
                        selectedTextColor = MaterialTheme.colorScheme.primary,
                        indicatorColor = MaterialTheme.colorScheme.tertiary,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ))
                }
            }
        }) { innerPadding ->
            AnimatedContent(
                targetState = selectedTab.value,
                transitionSpec = { screenTransition(this) },
                label = "screen_transition"
            ) { page ->
                when (page) {
                    // A category click sets both the flag and the name, and onBack clears both.
                    // onAddWidget only opens the search sheet; pinning happens in that sheet's
                    // callback.
                    0 -> WidgetsScreen(
                        modifier = Modifier.padding(innerPadding),
                        showRatioSheet = showCategory.value,
                        selectedCategoryName = selectedCategory.value,
                        onCategoryClick = { name ->
                            showCategory.value = true
                            selectedCategory.value = name
                        },
                        onBack = {
                            showCategory.value = false
                            selectedCategory.value = null
                        },
                        onAddWidget = {
                            searchVisible.value = true
                        })

                    1 -> WallpaperScreen(Modifier.padding(innerPadding))
                    2 -> SettingsScreen(Modifier.padding(innerPadding))
                }
            }
        }

        // Drawn after the Scaffold inside the same Box, so the sheet sits above the screens and
        // the navigation bar.
        if (searchVisible.value) {
            SearchBottomSheet(
                onDismiss = {
                    searchVisible.value = false
                }, onWidgetClick = { widget ->
                    addWidgetToHomeScreen(context, widget)
                    searchVisible.value = false
                })
        }
        if (ratingDialogVisible.value) {
            RatingBottomSheet(onDismiss = { ratingDialogVisible.value = false }, context, onRate = {
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, "market://details?id=${context.packageName}".toUri()
                        )
                    )
                } catch (_: Exception) {
                    // If Play Store app is not installed, open in browser
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "https://play.google.com/store/apps/details?id=${context.packageName}".toUri()
                        )
                    )
                }
                ratingDialogVisible.value = false
            }, ratingPromptManager)
        }
    }
}

/**
 * widgetId is a class name relative to the widgets package. For example, "health.Pedometer1"
 * becomes com.evviro.i.widgets.pack.widgets.health.Pedometer1.
 */
private fun addWidgetToHomeScreen(context: Context, widgetId: String) {
    try {
        Log.d("MainActivity", "Attempting to add widget with ID: $widgetId")
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val packageName = context.packageName
        val className = "com.evviro.i.widgets.pack.widgets.$widgetId"
        val provider = ComponentName(packageName, className)
        
        try {
            // Throws if no receiver with that class name is declared for this package. In that
            // case the method shows a toast and returns before any pin request.
            context.packageManager.getReceiverInfo(provider, 0)
            Log.d("MainActivity", "Widget provider found: $className")
        } catch (e: Exception) {
            Log.e("MainActivity", "Widget provider not found: $className", e)
            Toast.makeText(context, "Widget provider not found", Toast.LENGTH_LONG).show()
            return
        }
        
        // The launcher reports whether it accepts pin requests. When it does not, the user only
        // gets a toast and nothing is pinned.
        if (appWidgetManager.isRequestPinAppWidgetSupported) {
            Log.d("MainActivity", "Pin Widget request is supported")
            
            // Request code 0 with FLAG_UPDATE_CURRENT means every pin request reuses the same
            // PendingIntent. FLAG_IMMUTABLE stops the launcher from changing the explicit intent
            // to WidgetPinnedReceiver.
            val successCallback = PendingIntent.getBroadcast(
                context, 
                0, 
                Intent(context, WidgetPinnedReceiver::class.java), 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // The launcher shows its own confirmation, and the success callback is sent only if
            // the widget is actually placed. The null argument passes no extra options for the new
            // widget.
            appWidgetManager.requestPinAppWidget(provider, null, successCallback)
            Log.d("MainActivity", "Requested pin widget")
        } else {
            Log.e("MainActivity", "Pin Widget not supported on this device")
            Toast.makeText(context, "Widget pinning not supported", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Catches anything thrown outside the receiver lookup. If the exception has no message,
        // the toast reads "Error: null".
        Log.e("MainActivity", "Error adding widget", e)
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

@Composable
fun WidgetsScreen(
    modifier: Modifier = Modifier,
    showCategory: Boolean,
    categoryName: String?,
    onCategorySelected: (String) -> Unit,
    onBackToCategories: () -> Unit,
    onSearchClicked: () -> Unit
) {
    // Only the flag and the name affect the output. When the flag is set but the name is null, the
    // text reads "Category: null".
    if (showCategory) {
        Text("Category: $categoryName", modifier = modifier)
    } else {
        Text("Widgets Screen", modifier = modifier)
    }
}

@Composable
fun WallpapersScreen(modifier: Modifier = Modifier) {
    // Shows a fixed label with the caller's modifier applied.
    Text("Wallpapers Screen", modifier = modifier)
}

@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    // Shows a fixed label with the caller's modifier applied.
    Text("Settings Screen", modifier = modifier)
}
