/*
 * Shows a full-screen bottom sheet for finding widgets and pinning them to the home screen.
 * SearchBottomSheet flattens every category's widgets into one list once, then filters it again
 * whenever the query, size chip or category chip changes, and feeds the result to a two-column
 * grid. Tapping a card either pins at once or, for widgets with ratio options and no saved
 * default, first opens a ratio sheet whose choice goes to the same pin routine. Pinning checks
 * that the provider class is registered, records the ratio choice and asks AppWidgetManager to
 * pin, with a broadcast to WidgetPinnedReceiver as the callback.
 */
package com.evviro.widgets.pack.ui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.FilterListOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.evviro.i.widgets.pack.ui.theme.NothingFont
import com.evviro.i.widgets.pack.utils.WidgetArrayUtils
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.widgets.WidgetPinnedReceiver

/**
 * Holds all search, filter and dialog state here; the private composables below only receive
 * values and report changes back through lambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchBottomSheet(onDismiss: () -> Unit, onWidgetClick: (String) -> Unit) {
    val context = LocalContext.current
    val widgetArray = remember { WidgetArrayUtils(context) }
    val haptic = LocalHapticFeedback.current
    val appBackground = colorResource(id = R.color.app_background)
    val widgetText = colorResource(id = R.color.widget_text)
    val appAccent = colorResource(id = R.color.app_accent)
    // Query, chip selections and filter visibility use rememberSaveable, so they survive
    // configuration changes and activity recreation.
    var searchText by rememberSaveable { mutableStateOf("") }
    var selectedSize by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCategory by rememberSaveable { mutableStateOf<String?>(null) }
    var showFilters by rememberSaveable { mutableStateOf(false) }
    // The ratio dialog state uses plain remember, so an open ratio sheet and its target widget are
    // lost when the activity is recreated.
    var showRatioDialog by remember { mutableStateOf(false) }
    var ratioSelectionWidget by remember { mutableStateOf<CachedWidget?>(null) }

    // Pins widget, whose id must be the simple class name of a provider in the widgets package,
    // and carries the chosen ratio mode to the pin callback.
    fun addWidgetToHomeScreen(widget: String, useFixedRatio: Boolean) {
        try {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // For example, id "X" becomes the class "com.evviro.i.widgets.pack.widgets.X", looked
            // up under this app's own package name.
            val widgetId = "com.evviro.i.widgets.pack.widgets.$widget"
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context.packageName, widgetId)
            try {
                // getReceiverInfo throws when no such receiver is declared, and the early return
                // then stops before any preference is written or pin is requested.
                context.packageManager.getReceiverInfo(componentName, 0)
            } catch (e: Exception) {
                Toast.makeText(context, "Widget provider not found", Toast.LENGTH_LONG).show()
                return
            }
            // Launchers may refuse pin requests; in that case the user only sees a toast and the
            // stored pending ratio is left unchanged.
            if (appWidgetManager.isRequestPinAppWidgetSupported) {
                // The ratio choice is stored both in preferences and as the "use_fixed_ratio"
                // extra, so the receiver can read it either way.
                WidgetRatioPreferences.setPendingRatio(context, useFixedRatio)
                val pinIntent = Intent(context, WidgetPinnedReceiver::class.java)
                pinIntent.putExtra("use_fixed_ratio", useFixedRatio)
                // Extras are null, and the PendingIntent is the success callback that the platform
                // broadcasts to WidgetPinnedReceiver once the widget is actually placed.
                appWidgetManager.requestPinAppWidget(
                    componentName,
                    null,
                    PendingIntent.getBroadcast(
                        context,
                        0,
                        pinIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                )
            } else {
                Toast.makeText(context, "Widget pinning not supported", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Catches anything thrown by the haptic call or the pin request and shows the
            // exception message in a long toast.
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // Every widget of every category, without duplicate (id, category) pairs
    val allWidgets = remember {
        // Built with no remember keys, so the list is computed once for the life of this sheet; a
        // widget listed under two categories keeps one entry for each category.
        widgetArray.allCategories.flatMap { category ->
            widgetArray.getWidgetsByCategory(category.name).map { widget ->
                CachedWidget(
                    id = widget.id,
                    name = widget.name,
                    size = widget.size,
                    imageResId = widget.imageResId,
                    category = category.name,
                    supportsRatioOptions = widget.supportsRatioOptions
                )
            }
        }.distinctBy { it.id to it.category }
    }
    // Widgets supporting ratio options count twice
    val totalWidgetCount = remember(allWidgets) {
        // Applies the same "new" category and "Update" id exclusions as the grid, so for three
        // visible widgets where one supports ratios the placeholder reads 4.
        allWidgets.filter { widget ->
            !widget.category.equals("new", ignoreCase = true) && widget.id != "Update"
        }.sumOf { widget -> if (widget.supportsRatioOptions) 2 else 1 }
    }
    // Keyed on every input the filter reads, so a new query or chip choice builds a fresh derived
    // state instead of reusing a stale one.
    val filteredWidgets by remember(searchText, selectedSize, selectedCategory, allWidgets) {
        derivedStateOf {
            // All conditions must hold. The query matches case-insensitively against the name or
            // the category, so "clock" matches "Analog Clock" and also any widget in a "Clock"
            // category; an empty query or a null chip passes everything.
            allWidgets.filter { widget ->
                !widget.category.equals("new", ignoreCase = true) && widget.id != "Update" &&
                    (searchText.isEmpty() || widget.name.contains(searchText, ignoreCase = true) || widget.category.contains(searchText, ignoreCase = true)) &&
                    (selectedSize == null || widget.size == selectedSize) &&
                    (selectedCategory == null || widget.category == selectedCategory)
            }
        }
    }
    // Categories and sizes are deduplicated and sorted as plain strings, and this uniqueness is
    // what lets FilterGroup use each option as its LazyRow key.
    val categories by remember(allWidgets) { derivedStateOf { allWidgets.map { it.category }.distinct().sorted() } }
    val sizes by remember(allWidgets) { derivedStateOf { allWidgets.map { it.size }.distinct().sorted() } }
    // Both flags must be set; the ratio sheet is composed alongside the main sheet only while a
    // target widget exists.
    if (showRatioDialog && ratioSelectionWidget != null) {
        // The second lambda only closes the sheet; the third pins in fixed-ratio mode and the
        // fourth pins without it.
        RatioSelectionBottomSheet(
            ratioSelectionWidget!!.name,
            { showRatioDialog = false },
            {
                // Reads the state again when the user picks an option and pins only if a widget is
                // still set, then closes the sheet in every case.
                ratioSelectionWidget?.let { widget ->
                    addWidgetToHomeScreen(widget.id, true)
                }
                showRatioDialog = false
            },
            {
                ratioSelectionWidget?.let { widget ->
                    addWidgetToHomeScreen(widget.id, false)
                }
                showRatioDialog = false
            }
        )
    }
    // Dismissing by swipe or outside tap calls the caller's onDismiss; the sheet keeps no dismiss
    // state of its own.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.fillMaxSize(),
        shape = MaterialTheme.shapes.extraLarge,
        containerColor = appBackground,
        tonalElevation = 0.dp,
        dragHandle = { BottomSheetDefaults.DragHandle() }
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The header shows the total count from totalWidgetCount, not the filtered size, so
            // the placeholder stays the same while the user filters.
            SearchHeader(
                query = searchText,
                onQueryChange = { searchText = it },
                showFilters = showFilters,
                onToggleFilters = { showFilters = !showFilters },
                accent = appAccent,
                textColor = widgetText,
                widgetCount = totalWidgetCount
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
            ) {
                // Hiding the panel only hides the chips; selected category and size stay in effect
                // and keep filtering the grid.
                if (showFilters) {
                    FilterSection(
                        categories = categories,
                        sizes = sizes,
                        selectedCategory = selectedCategory,
                        selectedSize = selectedSize,
                        onCategorySelected = { selectedCategory = it },
                        onSizeSelected = { selectedSize = it },
                        accentColor = appAccent,
                        colorScheme = MaterialTheme.colorScheme
                    )
                }
                // The count line appears only when some filter is active, because with none the
                // grid holds every visible widget.
                if (searchText.isNotEmpty() || selectedSize != null || selectedCategory != null) {
                    ResultCount(filteredWidgets.size)
                }
                // Decides the pin mode per tap. Widgets without ratio options always pin with
                // useFixedRatio false.
                WidgetGrid(filteredWidgets) { widget ->
                    if (widget.supportsRatioOptions) {
                        // A null result means the user has saved no default, so the ratio sheet
                        // opens; otherwise the saved Boolean is used without asking.
                        val savedUseRatio = WidgetRatioPreferences.getDefaultFixedRatio(context)
                        if (savedUseRatio != null) {
                            addWidgetToHomeScreen(widget.id, savedUseRatio)
                        } else {
                            ratioSelectionWidget = widget
                            showRatioDialog = true
                        }
                    } else {
                        addWidgetToHomeScreen(widget.id, false)
                    }
                }
            }
        }
    }
}

/**
 * Shows the filtered count as plain text; the number counts each entry once, unlike the header
 * total.
 */
@Composable
private fun ResultCount(count: Int) {
    androidx.compose.material3.Text(
        text = "$count widgets found",
        modifier = Modifier.padding(vertical = 6.dp),
        color = colorResource(id = R.color.widget_text),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Lays out a category row above a size row and turns chip taps into select or clear actions for
 * the caller.
 */
@Composable
private fun FilterSection(
    categories: List<String>,
    sizes: List<String>,
    selectedCategory: String?,
    selectedSize: String?,
    onCategorySelected: (String?) -> Unit,
    onSizeSelected: (String?) -> Unit,
    accentColor: Color,
    colorScheme: ColorScheme
) {
    Column(
        modifier = Modifier.padding(vertical = 8.dp)
    ) {
        // Tapping the chip that is already selected passes null, so a second tap clears that
        // filter instead of selecting it again.
        FilterGroup(
            title = "Categories",
            options = categories,
            selected = selectedCategory,
            onSelect = { category ->
                onCategorySelected(if (category == selectedCategory) null else category)
            },
            accentColor = accentColor,
            colorScheme = colorScheme
        )
        FilterGroup(
            title = "Sizes",
            options = sizes,
            selected = selectedSize,
            onSelect = { size ->
                onSizeSelected(if (size == selectedSize) null else size)
            },
            accentColor = accentColor,
            colorScheme = colorScheme
        )
    }
}

/**
 * Renders a title and a horizontal chip row; a chip shows as selected only when its text equals
 * selected exactly.
 */
@Composable
private fun FilterGroup(
    title: String,
    options: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    accentColor: Color,
    colorScheme: ColorScheme
) {
    androidx.compose.material3.Text(
        text = title,
        modifier = Modifier.padding(vertical = 8.dp),
        color = colorResource(id = R.color.widget_text),
        style = MaterialTheme.typography.titleSmall
    )
    LazyRow(
        contentPadding = PaddingValues(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Options are the keys, so each string must appear only once in the list, which the
        // distinct() in the caller ensures.
        items(options, key = { it }) { option ->
            FilterChip(
                selected = selected == option,
                onClick = { onSelect(option) },
                label = { Text(text = option) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = accentColor)
            )
        }
    }
}

/**
 * Uses DockedSearchBar only as a styled text field: active is always false and the active callback
 * ignores changes, so the suggestion area never expands.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("DEPRECATION")
private fun SearchHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    showFilters: Boolean,
    onToggleFilters: () -> Unit,
    accent: Color,
    textColor: Color,
    widgetCount: Int
) {
    // onSearch does nothing because filtering already runs on every query change through
    // onQueryChange.
    androidx.compose.material3.DockedSearchBar(
        query = query,
        onQueryChange = onQueryChange,
        onSearch = {},
        active = false,
        onActiveChange = {},
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, end = 24.dp, bottom = 8.dp),
        placeholder = {
            Text(
                text = "Search in $widgetCount Widgets...",
                style = MaterialTheme.typography.bodyLarge
            )
        },
        leadingIcon = {
            Icon(imageVector = Icons.Default.Search, contentDescription = null)
        },
        trailingIcon = {
            Row(
                modifier = Modifier.padding(end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The clear button appears only while there is text, and it clears the query by
                // sending an empty string through onQueryChange.
                if (query.isNotEmpty()) {
                    IconButton(onClick = { onQueryChange("") }, modifier = Modifier.size(40.dp)) {
                        Icon(imageVector = Icons.Default.Clear, contentDescription = null)
                    }
                }
                // The icon and its accent tint show whether the filter panel is open; the click
                // only flips the flag held by the caller.
                IconButton(onClick = onToggleFilters, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = if (showFilters) Icons.Default.FilterList else Icons.Default.FilterListOff,
                        contentDescription = "Toggle filters",
                        modifier = Modifier.size(20.dp),
                        tint = if (showFilters) accent else textColor
                    )
                }
            }
        },
        shape = MaterialTheme.shapes.medium,
        colors = SearchBarDefaults.colors(
            containerColor = colorResource(id = R.color.search_card_bg),
            dividerColor = Color.Transparent,
            inputFieldColors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent
            )
        )
    ) {
    }
}

/**
 * Two fixed columns with 80dp of bottom padding, so the last row can scroll clear of the sheet
 * edge.
 */
@Composable
private fun WidgetGrid(widgets: List<CachedWidget>, onWidgetClick: (CachedWidget) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        state = rememberLazyGridState(),
        contentPadding = PaddingValues(bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Lazy grid keys must be unique within one list; a repeated uniqueId makes Compose throw
        // at runtime.
        items(widgets, key = { it.uniqueId }) { widget ->
            SearchWidgetItem(widget, onClick = { onWidgetClick(widget) })
        }
    }
}

/**
 * Draws a square tappable card with the preview image and name, plus a corner badge for
 * ratio-capable widgets.
 */
@Composable
private fun SearchWidgetItem(widget: CachedWidget, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier = modifier) {
        // aspectRatio(1f) makes each card as tall as its column is wide, and clip comes before
        // clickable so the ripple follows the rounded shape.
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(MaterialTheme.shapes.medium)
                .clickable(onClick = onClick),
            colors = CardDefaults.elevatedCardColors(
                containerColor = colorResource(id = R.color.search_card_bg)
            ),
            elevation = CardDefaults.elevatedCardElevation()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight(1f) gives the image all the height the name text leaves, and
                // ContentScale.Fit keeps the whole preview visible.
                androidx.compose.foundation.Image(
                    painter = painterResource(id = widget.imageResId),
                    contentDescription = widget.name,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
                // The name is limited to two lines and ends with an ellipsis, so long names do not
                // push the image out of the square card.
                androidx.compose.material3.Text(
                    text = widget.name,
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(id = R.color.widget_text),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // The "2" badge matches the double count in totalWidgetCount for widgets that offer ratio
        // options.
        if (widget.supportsRatioOptions) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 4.dp, end = 4.dp)
                    .size(24.dp)
                    .background(
                        color = colorResource(id = R.color.app_accent),
                        shape = CircleShape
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

/**
 * Passes fields to the WidgetArrayUtils.Widget constructor by position, so their order here must
 * match that constructor's parameter order.
 */
private fun CachedWidget.toWidgetArrayUtils(): WidgetArrayUtils.Widget {
    return WidgetArrayUtils.Widget(id, category, imageResId, name, size)
}
