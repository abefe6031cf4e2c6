/*
 * Builds a Compose widget picker with two panes: a scrolling list of category cards, and a grid of
 * one category's widget previews that the user taps to ask the launcher to pin that widget.
 * WidgetsScreen switches between the two panes from the caller's showRatioSheet flag and
 * selectedCategoryName, and slides them in from opposite sides. A tap in the grid first plays
 * WidgetItem's press animation, and only then reaches WidgetsScreen. WidgetsScreen then pins the
 * widget directly, pins it with a saved default ratio, or opens RatioSelectionBottomSheet through
 * two pieces of local state. addWidgetToHomeScreen sends the pin request, storing the ratio in
 * WidgetRatioPreferences and also putting it on the broadcast that goes back to
 * WidgetPinnedReceiver.
 */
package com.evviro.widgets.pack.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.ui.theme.MainBFont
import com.evviro.i.widgets.pack.ui.theme.NothingFont
import com.evviro.i.widgets.pack.utils.WidgetArrayUtils
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.widgets.WidgetPinnedReceiver

/**
 * The second control point has a y above 1, so an animation using this curve overshoots its target
 * slightly before settling back onto it.
 */
private val EaseOutBack = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.0f)

@Composable
fun CategoryGrid(
    categories: List<WidgetArrayUtils.Category>,
    onCategoryClick: (WidgetArrayUtils.Category) -> Unit,
    listState: LazyListState
) {
    val context = LocalContext.current
    // Remembered without keys, so one WidgetArrayUtils instance serves this grid for as long as it
    // stays in the composition; WidgetsScreen keeps its own separate instance.
    val widgetArrayUtils = remember { WidgetArrayUtils(context) }

    // Widgets with ratio options count twice
    val widgetCounts = remember(categories) {
        // Keyed by category name, so two categories with the same name would share one entry, with
        // the last one winning. Example: widgets A (with ratio options), B and C give 2 + 1 + 1 =
        // 4.
        categories.associate { category ->
            val widgets = widgetArrayUtils.getWidgetsByCategory(category.name)
            category.name to widgets.sumOf { widget ->
                if (widget.supportsRatioOptions) 2 else 1
            }
        }
    }

    // The caller owns listState, so WidgetsScreen can read the scroll position from it to decide
    // whether the add button is expanded.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(25.dp),
        verticalArrangement = Arrangement.spacedBy(25.dp)
    ) {
        // A category with no entry in widgetCounts shows 0 rather than failing.
        itemsIndexed(categories) { _, category ->
            CategoryItem(
                category = category,
                count = widgetCounts[category.name] ?: 0,
                onClick = { onCategoryClick(category) }
            )
        }
    }
}

/**
 * Draws one fixed-height category card: a cropped background image, a top-left badge, and the
 * category name at the bottom left.
 */
@Composable
fun CategoryItem(
    category: WidgetArrayUtils.Category,
    count: Int,
    onClick: () -> Unit
) {
    // The outer Box supplies the fixed 180dp height; the Card inside fills it and uses the same
    // 27dp corner radius for its shape, its clip and the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .border(
                width = 0.dp,
                color = colorResource(id = R.color.widget_background_light),
                shape = RoundedCornerShape(27.dp)
            )
    ) {
        Card(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(27.dp))
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(27.dp)
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Crop fills the whole card, and the BottomEnd alignment keeps the image's
                // bottom-right corner in view when the image is cropped.
                Image(
                    painter = painterResource(id = category.imageResId),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.BottomEnd,
                    contentScale = ContentScale.Crop
                )
                // The category named exactly "New" shows its icon instead of a widget count; every
                // other category shows the count passed in from CategoryGrid.
                if (category.name != "New") {
                    Text(
                        text = count.toString(),
                        modifier = Modifier
                            .padding(16.dp)
                            .align(Alignment.TopStart),
                        color = colorResource(id = R.color.widget_alt),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = NothingFont
                    )
                } else {
                    // The 12dp padding is applied after the 40dp size, so the icon itself is drawn
                    // about 16dp across inside that 40dp box.
                    Image(
                        painter = painterResource(id = category.iconResId),
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .padding(12.dp)
                            .align(Alignment.TopStart),
                        colorFilter = ColorFilter.tint(colorResource(id = R.color.widget_text))
                    )
                }
                // The name and the badge sit in the same Box with different alignments, so they
                // layer over the background image rather than stacking.
                Text(
                    text = category.name,
                    modifier = Modifier
                        .padding(16.dp)
                        .align(Alignment.BottomStart),
                    color = colorResource(id = R.color.widget_text),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}

/**
 * Lays out widget previews on a six-column grid, giving each preview a width that depends on its
 * size string.
 */
@Composable
fun WidgetGrid(
    widgets: List<WidgetArrayUtils.Widget>,
    onWidgetClick: (WidgetArrayUtils.Widget) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
    ) {
        // The span decides how many previews share a row. For example, three "1x1" items (span 2
        // each) fill one row, while a "4x2" item (span 6) takes a row on its own. Any size not
        // listed here spans 3, the same as medium widgets.
        items(
            widgets,
            span = { widget ->
                when (widget.size) {
                    "1x1", "1x2" -> GridItemSpan(2)  // Small widgets: 3 per row (6/2)
                    "2x1", "2x2" -> GridItemSpan(3)  // Medium widgets: 2 per row (6/3)
                    "4x1", "4x2" -> GridItemSpan(6)  // Large widgets: 1 per row (6/6)
                    else -> GridItemSpan(3)
                }
            }
        ) { widget ->
            WidgetItem(
                widget = widget,
                onClick = { onWidgetClick(widget) },
            )
        }
    }
}

/**
 * Draws one tappable widget preview. A tap does not call onClick at once: it first shrinks the
 * preview, then fires onClick when that animation ends.
 */
@Composable
fun WidgetItem(
    widget: WidgetArrayUtils.Widget,
    onClick: () -> Unit,
) {
    val hapticFeedback = LocalHapticFeedback.current
    // Set to true by a tap. The animation's finish listener turns it back to false, which also
    // starts the scale back up to 1.
    var isPressed by remember { mutableStateOf(false) }
    // The finish listener runs at the end of each animation run. The shrink to 0.95 ends with
    // isPressed still true, so the click fires once. The return to 1 ends with isPressed false, so
    // it does nothing.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.95f else 1f,
        animationSpec = tween(
            durationMillis = 150,
            easing = LinearOutSlowInEasing
        ),
        label = "",
        // The click fires once the press-in animation has finished
        finishedListener = {
            if (isPressed) {
                // Cleared before onClick so that a new tap after this one starts a fresh press
                // cycle.
                isPressed = false
                onClick()
            }
        }
    )

    // "4x1" widgets are shown as a bare image at a 4:1 aspect ratio, with no card, name or ratio
    // badge.
    if (widget.size == "4x1") {
        Image(
            painter = painterResource(id = widget.imageResId),
            contentDescription = widget.name,
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth()
                .aspectRatio(4f)
                .graphicsLayer {
                    // Scaling in the graphics layer shrinks how the preview is drawn without
                    // changing its layout size, so neighbouring grid cells do not move during the
                    // press.
                    scaleX = scale
                    scaleY = scale
                }
                .clip(RoundedCornerShape(16.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = ripple(
                        bounded = true,
                        color = Color.White.copy(alpha = 0.3f)
                    ),
                    onClick = {
                        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        isPressed = true
                    }
                ),
        )
    } else {
        // The ratio is width over height. For example, "1x2" gives 0.5, so a cell 100dp wide draws
        // a card 200dp tall. Unknown sizes fall back to square.
        val aspectRatio = when (widget.size) {
            "1x1" -> 1f
            "1x2" -> 0.5f
            "2x1" -> 2f
            "2x2" -> 1f
            "4x2" -> 2f
            else -> 1f
        }

        // The badge is a sibling of the Card, not a child, so it is not clipped by the Card's
        // rounded corners and stays unscaled during the press animation.
        Box( // Wrap the card in a Box to overlay the ratio badge
            modifier = Modifier
        ) {
            Card(
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = ripple(
                            bounded = true,
                            color = Color.White.copy(alpha = 0.3f)
                        ),
                        onClick = {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            isPressed = true
                        }
                    ),
                elevation = CardDefaults.cardElevation(
                    defaultElevation = 1.dp,
                    pressedElevation = 4.dp,
                    focusedElevation = 2.dp
                )
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.widget_category_bg))
                ) {
                    // Column to hold image and text (if applicable)
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp), // Apply padding to the content column
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Widget Image
                        Image(
                            painter = painterResource(id = widget.imageResId),
                            contentDescription = widget.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                        )

                        // Widget Name Text (not shown for 1x1)
                        if (widget.size != "1x1") {
                            Text(
                                modifier = Modifier.padding(top = 8.dp),
                                text = widget.name,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                    }
                }
            }
            // The "2" badge marks widgets that offer ratio options, and it matches CategoryGrid
            // counting each such widget twice.
            if (widget.supportsRatioOptions) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 4.dp, end = 4.dp)
                        .size(24.dp)
                        .background(
                            colorResource(id = R.color.app_accent), CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "2",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = NothingFont
                    )
                }
            }
        }
    }
}

/**
 * Holds the state that switches the screen between the category list and one category's widget
 * grid, and turns widget taps into pin requests. The caller drives which pane shows through
 * showRatioSheet and selectedCategoryName, and handles back and add-widget events.
 */
@Composable
fun WidgetsScreen(
    modifier: Modifier = Modifier,
    showRatioSheet: Boolean = false,
    selectedCategoryName: String? = null,
    onCategoryClick: (String) -> Unit = {},
    onBack: () -> Unit = {},
    onAddWidget: () -> Unit = {}
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Remembered without keys, so categories is read once per composition of this screen and does
    // not refresh while the screen stays composed.
    val widgetArrayUtils = remember { WidgetArrayUtils(context) }
    val categories = remember { widgetArrayUtils.allCategories }
    val listState = rememberLazyListState()

    // derivedStateOf makes readers recompose only when the first visible index crosses 0, not on
    // every scroll frame.
    val isAtTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex == 0 }
    }
    // Stays null if no category has the given name, and then the widget pane stays hidden even
    // while showRatioSheet is true.
    val selectedCategory = remember(selectedCategoryName) {
        if (selectedCategoryName != null) {
            categories.find { it.name == selectedCategoryName }
        } else {
            null
        }
    }

    // The system back gesture is taken over only while the widget pane is requested. On the
    // category list, back goes to whatever handles it outside this screen.
    BackHandler(enabled = showRatioSheet) { onBack() }

    // Ratio bottom sheet state for widgets that offer ratio options
    val showRatioSheetState =
        remember { mutableStateOf(false) }
    // Holds the widget waiting for a ratio choice. It is set together with showRatioSheetState
    // when a widget with ratio options has no saved default.
    val pendingWidget =
        remember { mutableStateOf<WidgetArrayUtils.Widget?>(null) }

    // The sheet appears only when both the flag and the pending widget are set. Each of its three
    // callbacks clears only the flag.
    if (showRatioSheetState.value && pendingWidget.value != null) {
        RatioSelectionBottomSheet(
            pendingWidget.value!!.name,
            { showRatioSheetState.value = false },
            {
                // The first choice callback pins the pending widget with useFixedRatio set to
                // true.
                pendingWidget.value?.let { widget ->
                    addWidgetToHomeScreen(
                        context,
                        haptic,
                        widget.id,
                        true
                    )
                }
                showRatioSheetState.value = false
            },
            {
                // The second choice callback pins the pending widget with useFixedRatio set to
                // false.
                pendingWidget.value?.let { widget ->
                    addWidgetToHomeScreen(
                        context,
                        haptic,
                        widget.id,
                        false
                    )
                }
                showRatioSheetState.value = false
            }
        )
    }
    // Both panes are placed in one Box, so while one slides out and the other slides in they
    // overlap rather than stacking.
    Box(modifier = modifier.fillMaxSize()) {
        // The category list leaves toward the left (offset -width) and comes back from the left.
        AnimatedVisibility(
            visible = !showRatioSheet,
            enter = fadeIn() + slideInHorizontally(initialOffsetX = { -it }),
            exit = fadeOut() + slideOutHorizontally(targetOffsetX = { -it })
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "WIDGETS",
                        modifier = Modifier
                            .padding(16.dp)
                            .align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Normal,
                        fontFamily = MainBFont,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    CategoryGrid(
                        categories,
                        { category -> onCategoryClick(category.name) },
                        listState
                    )
                }
                // The button collapses to its icon once the list scrolls past the first category,
                // and expands again only when the first category is back at the top.
                ExtendedFloatingActionButton(
                    text = { Text("Add Widget") },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    onClick = onAddWidget,
                    modifier = Modifier
                        .padding(16.dp)
                        .align(Alignment.BottomCenter),
                    expanded = isAtTop,
                    containerColor = colorResource(R.color.app_accent),
                    contentColor = Color.White
                )
            }
        }
        // The widget pane enters from the right (offset +width) and leaves to the right, so it
        // moves opposite to the category list.
        AnimatedVisibility(
            visible = showRatioSheet && selectedCategory != null,
            enter = fadeIn() + slideInHorizontally(initialOffsetX = { it }),
            exit = fadeOut() + slideOutHorizontally(targetOffsetX = { it })
        ) {
            // During the exit animation selectedCategory may already be null, and then this pane
            // draws nothing for the rest of its fade.
            selectedCategory?.let { category ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "\u2190 Back to Categories",
                        modifier = Modifier
                            .clickable { onBack() }
                            .padding(16.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = category.name,
                        modifier = Modifier.padding(
                            horizontal = 16.dp,
                            vertical = 16.dp
                        ),
                        style = MaterialTheme.typography.headlineMedium
                    )
                    // Keyed by category, so the widget list is fetched again only when a different
                    // category is opened.
                    val widgets = remember(category) {
                        widgetArrayUtils.getWidgetsByCategory(category.name)
                    }
                    WidgetGrid(
                        widgets = widgets,
                        onWidgetClick = { chosen ->
                            if (chosen.supportsRatioOptions) {
                                // The saved default is nullable: a stored value skips the sheet,
                                // and null means the user has to choose.
                                val defaultRatio =
                                    WidgetRatioPreferences.getDefaultFixedRatio(
                                        context
                                    )
                                if (defaultRatio != null) {
                                    addWidgetToHomeScreen(
                                        context,
                                        haptic,
                                        chosen.id,
                                        defaultRatio
                                    )
                                } else {
                                    // Setting the pending widget before raising the flag means
                                    // that the sheet's guard finds a widget when it is shown.
                                    pendingWidget.value = chosen
                                    showRatioSheetState.value = true
                                }
                            } else {
                                // Widgets without ratio options are always pinned with
                                // useFixedRatio set to false.
                                addWidgetToHomeScreen(
                                    context,
                                    haptic,
                                    chosen.id,
                                    false
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Asks the launcher to pin the widget whose provider class is named by widgetClassName. Every
 * failure is reported with a Toast instead of being thrown to the caller.
 */
private fun addWidgetToHomeScreen(
    context: Context,
    haptic: HapticFeedback,
    widgetClassName: String,
    useFixedRatio: Boolean
) {
    try {
        // The haptic pulse plays before any checks, so the user feels it even when the request
        // then fails with a Toast.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val packageName = context.packageName
        // Only the simple class name is passed in, so every provider must be a class in this one
        // fixed package.
        val fullClassName = "com.evviro.i.widgets.pack.widgets.$widgetClassName"
        val componentName = ComponentName(packageName, fullClassName)

        // Validate that the receiver is actually registered
        val isReceiverRegistered = try {
            // getReceiverInfo throws when no receiver with this component name is declared, so
            // reaching the next line proves the receiver exists.
            context.packageManager.getReceiverInfo(componentName, 0)
            true
        } catch (_: Exception) {
            false
        }

        // Stopping here means nothing is written to WidgetRatioPreferences for a provider that is
        // not declared.
        if (!isReceiverRegistered) {
            Toast.makeText(context, "Widget provider not found", Toast.LENGTH_LONG).show()
            return
        }

        // Launchers that cannot pin widgets get a Toast, and no ratio is stored in that case.
        if (appWidgetManager.isRequestPinAppWidgetSupported) {
            // Store the ratio so the pinned-widget receiver can read it
            WidgetRatioPreferences.setPendingRatio(context, useFixedRatio)

            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same
            // PendingIntent and replaces its extras. An earlier request still waiting would
            // therefore deliver the newest ratio. FLAG_IMMUTABLE prevents the receiving side from
            // changing those extras.
            val successCallback = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, WidgetPinnedReceiver::class.java).apply {
                    // The ratio is sent twice, here and in WidgetRatioPreferences, so
                    // WidgetPinnedReceiver can read it from either place.
                    putExtra("use_fixed_ratio", useFixedRatio)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // This call only submits the request. The launcher asks the user, and successCallback
            // is broadcast only if the widget is actually placed.
            appWidgetManager.requestPinAppWidget(componentName, null, successCallback)
        } else {
            Toast.makeText(context, "Widget pinning not supported", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Catches anything thrown from the lookup onward, including errors from the pin request,
        // and shows the exception message in a Toast.
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
