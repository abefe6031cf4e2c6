/*
 * Runs the setup screen for a photo-frame home-screen widget, where the user picks an image, a
 * filter and an overlay text with its position, size and color. onCreate reads the widget id and
 * finds the concrete widget class. It then loads any settings already stored for that id and shows
 * ConfigurationScreen. The screen's cards write straight into the activity's Compose state fields
 * through callbacks, and the image picker fills selectedImage after securing a persistable read
 * grant. Save writes those fields to a preferences file named after the widget id, asks
 * PhotoFrameBase to redraw that widget and finishes with RESULT_OK; every other exit leaves
 * RESULT_CANCELED.
 */
package com.evviro.i.widgets.pack.widgets.photoframe

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.toArgb
import android.os.Bundle
import coil.compose.AsyncImage
import com.evviro.i.widgets.pack.R

/**
 * The activity serves one widget's setup; all UI state lives in the fields below, so the
 * composables and the load and save methods share the same values.
 */
class PhotoFrameConfig : ComponentActivity() {
    /**
     * Id of the widget being configured; it stays INVALID until onCreate reads it, and it names
     * the preferences file used by both load and save.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Backed by Compose state, so composables that read it recompose when the picker or the load
     * step sets it; null means no image yet, which keeps Save disabled.
     */
    private var selectedImage: Uri? by mutableStateOf(null)

    private var customText: String by mutableStateOf("")
    private var selectedFilter: ImageFilter by mutableStateOf(ImageFilter.NONE)
    private var textColor: Color by mutableStateOf(Color.White)

    /**
     * Default size, also used as the fallback on load when no size is saved; user changes go
     * through the slider's 20 to 80 range.
     */
    private var textSize: Float by mutableStateOf(45f)

    private var textPosition: TextPosition by mutableStateOf(TextPosition.BOTTOM)

    /**
     * Concrete widget provider class found in onCreate; a plain field rather than Compose state
     * because no composable reads it. If it stays null, onCreate finishes before any UI is shown.
     */
    private var widgetClass: Class<out PhotoFrameBase>? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. OpenDocument returns a document URI that can take a persistable grant,
     * and a null uri (picker dismissed) leaves the previous image untouched.
     */
    private val getContent =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri?.let {
                try {
                    // Looks for a persisted read grant on this exact URI, so picking the same
                    // photo twice does not request the grant again.
                    val permissions = contentResolver.persistedUriPermissions
                    val hasPermission = permissions.any { permission ->
                        permission.uri == it && permission.isReadPermission
                    }

                    // Keep read access to the picked image across restarts
                    if (!hasPermission) {
                        contentResolver.takePersistableUriPermission(
                            it,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }

                    // Set only after the grant check or request has not thrown, so a stored URI is
                    // one this app holds read access to.
                    selectedImage = it
                } catch (e: SecurityException) {
                    // If the provider refuses a persistable grant, the pick is dropped and the
                    // earlier selection stays.
                    Log.e("WidgetPhotoFrame3", "Permission error", e)
                }
            }
        }

    /**
     * Saved by name under the textPosition key; on load, any stored name that matches no constant
     * falls back to BOTTOM.
     */
    enum class TextPosition {
        TOP, CENTER, BOTTOM
    }

    /**
     * Saved by name under the imageFilter key; the UI shows names with underscores turned to
     * spaces, so BLACK_WHITE appears as "BLACK WHITE". A stored name that matches no constant
     * loads as NONE.
     */
    enum class ImageFilter {
        NONE, BLACK_WHITE, SEPIA, VINTAGE
    }

    /**
     * Root screen: state is hoisted into the activity fields, and each card gets the current value
     * plus a lambda that writes the field back.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ConfigurationScreen() {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text("Photo Frame Settings") })
            },
            bottomBar = {
                Surface(shadowElevation = 8.dp) {
                    // Enabled only once selectedImage is set, either picked in this session or
                    // loaded from this widget's saved settings.
                    Button(
                        onClick = { saveConfiguration() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .height(56.dp),
                        enabled = selectedImage != null,
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Text("Save")
                    }
                }
            },
        ) { paddingValues ->
            Column(
                modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(
                    rememberScrollState()
                ).padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(16.dp))

                // The let block yields Unit, which is non-null, so the run branch runs only when
                // no image is set; both branches show the preview followed by the same gap.
                selectedImage?.let {
                    WidgetPreview(selectedImage)
                    Spacer(modifier = Modifier.height(16.dp))
                } ?: run {
                    WidgetPreview(null)
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // The picker is limited to image MIME types; its result arrives in getContent's
                // callback, not here.
                ImageSelectionCard(
                    uri = selectedImage,
                    filter = selectedFilter,
                    onPickImage = { getContent.launch(arrayOf("image/*")) },
                    onFilterSelected = { selectedFilter = it },
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Every control value passes through an activity field, so load and save see
                // exactly what the screen shows.
                TextCustomizationCard(
                    text = customText,
                    onTextChanged = { customText = it },
                    position = textPosition,
                    onTextPositionChanged = { textPosition = it },
                    size = textSize,
                    onTextSizeChanged = { textSize = it },
                    color = textColor,
                    onColorChanged = { textColor = it },
                )

                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }


    /**
     * Offers six fixed swatches; selection is plain Color equality, so a saved color that is not
     * one of them shows no check mark.
     */
    @Composable
    private fun ColorPicker(
        color: Color,
        onColorPicked: (Color) -> Unit,
    ) {
        val colors = listOf(
            Color.White,
            Color.Black,
            Color.Red,
            Color.Green,
            Color.Blue,
            Color.Yellow,
        )

        Column {
            Text(
                "Text Color",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                colors.forEach { colorOption ->
                    val isSelected = color == colorOption
                    // RoundedCornerShape(50) means 50 percent corners, which turns each 36dp box
                    // into a circle; the border uses primary only on the selected swatch.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(50))
                            .background(colorOption)
                            .border(
                                width = 2.dp,
                                color = if (isSelected)
                                    MaterialTheme.colorScheme.primary
                                else
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                shape = RoundedCornerShape(50),
                            )
                            .clickable { onColorPicked(colorOption) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isSelected) {
                            // The tint flips to black on the white swatch so the check stays
                            // visible.
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "Selected",
                                modifier = Modifier.size(24.dp),
                                tint = if (colorOption == Color.White) Color.Black else Color.White,
                            )
                        }
                    }
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun ImageSelectionCard(
        uri: Uri?,
        filter: ImageFilter,
        onPickImage: () -> Unit,
        onFilterSelected: (ImageFilter) -> Unit,
    ) {
        // The menu's open flag is local to this card and lost when the card leaves composition;
        // the chosen filter itself is hoisted to the activity.
        var filterMenuExpanded by remember { mutableStateOf(false) }

        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SectionHeader(Icons.Filled.PhotoLibrary, "Image Settings")

                FilledTonalButton(
                    onClick = onPickImage,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Filled.AddPhotoAlternate, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(if (uri == null) "Select Image" else "Change Image")
                }

                // The filter menu appears only once an image exists, fading in when selectedImage
                // first becomes non-null.
                AnimatedVisibility(
                    visible = uri != null,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    ExposedDropdownMenuBox(
                        expanded = filterMenuExpanded,
                        onExpandedChange = { filterMenuExpanded = it },
                    ) {
                        // Read-only anchor for the menu: onValueChange ignores input, and
                        // menuAnchor ties the dropdown's position and width to this field.
                        OutlinedTextField(
                            value = filter.name.replace("_", " "),
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            readOnly = true,
                            label = { Text("Filter") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(filterMenuExpanded)
                            },
                        )

                        ExposedDropdownMenu(
                            expanded = filterMenuExpanded,
                            onDismissRequest = { filterMenuExpanded = false },
                        ) {
                            // One item per enum constant; picking one reports it upward and closes
                            // the menu.
                            ImageFilter.entries.forEach { filterOption ->
                                DropdownMenuItem(
                                    text = { Text(filterOption.name.replace("_", " ")) },
                                    onClick = {
                                        onFilterSelected(filterOption)
                                        filterMenuExpanded = false
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun TextCustomizationCard(
        text: String,
        onTextChanged: (String) -> Unit,
        position: TextPosition,
        onTextPositionChanged: (TextPosition) -> Unit,
        size: Float,
        onTextSizeChanged: (Float) -> Unit,
        color: Color,
        onColorChanged: (Color) -> Unit,
    ) {
        // Separate open flag for the position menu, independent of the filter menu's flag.
        var positionMenuExpanded by remember { mutableStateOf(false) }
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SectionHeader(Icons.Filled.TextFields, "Text Customization")

                OutlinedTextField(
                    value = text,
                    onValueChange = onTextChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Custom Text") },
                    singleLine = true,
                )

                ExposedDropdownMenuBox(
                    expanded = positionMenuExpanded,
                    onExpandedChange = { positionMenuExpanded = it },
                ) {
                    // Shows the raw enum name, for example BOTTOM; the choices below come from
                    // TextPosition.entries.
                    OutlinedTextField(
                        value = position.name,
                        onValueChange = {},
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Text Position") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(positionMenuExpanded)
                        },
                    )

                    ExposedDropdownMenu(
                        expanded = positionMenuExpanded,
                        onDismissRequest = { positionMenuExpanded = false },
                    ) {
                        TextPosition.entries.forEach { posOption ->
                            DropdownMenuItem(
                                text = { Text(posOption.name) },
                                onClick = {
                                    onTextPositionChanged(posOption)
                                    positionMenuExpanded = false
                                },
                            )
                        }
                    }
                }

                // Slider steps counts the stops between the ends, so 60 steps give 62 allowed
                // values spaced 60/61 ≈ 0.98 apart: 20, 20.98, 21.97 … 80. The saved size can
                // therefore be fractional.
                LabelledSlider(
                    value = size,
                    onValueChange = onTextSizeChanged,
                    range = 20f..80f,
                    steps = 60,
                    label = "Text Size",
                )

                ColorPicker(color = color, onColorPicked = onColorChanged)
            }
        }
    }

    /**
     * Keeps no state of its own and reports every drag value through onValueChange.
     */
    @Composable
    private fun LabelledSlider(
        value: Float,
        onValueChange: (Float) -> Unit,
        range: ClosedFloatingPointRange<Float>,
        steps: Int,
        label: String
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    label,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // toInt truncates, so a slider value of 20.98 is shown as 20 while the stored size
                // stays 20.98.
                Text(
                    text = value.toInt().toString(),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            Slider(
                value = value,
                onValueChange = onValueChange,
                valueRange = range,
                steps = steps,
            )
        }
    }

    @Composable
    private fun SectionHeader(
        vector: ImageVector,
        label: String
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null description makes the icon decorative, so accessibility services announce
            // only the label.
            Icon(vector, null, tint = MaterialTheme.colorScheme.primary)
            Text(
                text = label,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }

    /**
     * Shows the chosen image cropped to fill a square card, or a bundled drawable when there is no
     * image.
     */
    @Composable
    private fun WidgetPreview(uri: Uri?) {
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            shape = MaterialTheme.shapes.large,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                if (uri != null) {
                    // Loads through the content URI, so after a restart it depends on the
                    // persisted read grant taken in getContent.
                    AsyncImage(
                        model = uri,
                        contentDescription = "Selected Image",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Image(
                        painter = painterResource(R.drawable.ic_music_demo),
                        contentDescription = "Demo Image",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }

    /**
     * Fills the state fields from this widget's preferences file. It must run after appWidgetId is
     * set and before setContent so the first frame shows the saved values; a widget with no saved
     * file gets every default.
     */
    private fun loadExistingConfiguration() {
        val prefix = "PhotoFrame"
        // The file name is the prefix plus the id, so widget 42 reads PhotoFrame_42;
        // saveConfiguration builds the same name, so the two must change together.
        val sharedPreferences = getSharedPreferences("${prefix}_$appWidgetId", MODE_PRIVATE)

        Log.d("WidgetConfig", "Loading preferences from ${prefix}_$appWidgetId")

        try {
            val savedFilter =
                sharedPreferences.getString("imageFilter", ImageFilter.NONE.name)
            // valueOf throws IllegalArgumentException for any stored name that matches no
            // constant, and the catch falls back to NONE.
            selectedFilter = ImageFilter.valueOf(savedFilter ?: ImageFilter.NONE.name)
        } catch (e: IllegalArgumentException) {
            Log.e("WidgetConfig", "Error loading filter", e)
            selectedFilter = ImageFilter.NONE
        }

        customText = sharedPreferences.getString("customText", "") ?: ""

        // Stored as a packed ARGB Int; white's ARGB value is the default when the key is missing.
        textColor = Color(sharedPreferences.getInt("textColor", Color.White.toArgb()))

        textSize = sharedPreferences.getFloat("textSize", 45f)

        try {
            val savedPosition =
                sharedPreferences.getString("textPosition", TextPosition.BOTTOM.name)
            textPosition = TextPosition.valueOf(savedPosition ?: TextPosition.BOTTOM.name)
        } catch (e: IllegalArgumentException) {
            Log.e("WidgetConfig", "Error loading text position", e)
            textPosition = TextPosition.BOTTOM
        }

        // With no image key, selectedImage stays null and Save stays disabled until the user picks
        // an image.
        sharedPreferences.getString("image", null)?.let {
            selectedImage = Uri.parse(it)
            Log.d("WidgetConfig", "Loaded image URI: $it")
        }
    }

    /**
     * Writes every setting and redraws the widget, then reports the result; it finishes the
     * activity even when the redraw throws.
     */
    private fun saveConfiguration() {
        Log.d("WidgetConfig", "Saving configuration for widget $appWidgetId")

        val prefix = "PhotoFrame"
        val sharedPreferences = getSharedPreferences("${prefix}_$appWidgetId", MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Guarded for null, but Save is enabled only when an image is set, so a save always writes
        // the image key.
        selectedImage?.let {
            editor.putString("image", it.toString())
            Log.d("WidgetConfig", "Saving image URI: $it")
        }

        // Keys and types here must match the reads in loadExistingConfiguration: enums are stored
        // by name and the color as an ARGB Int.
        editor.putString("imageFilter", selectedFilter.name)
        editor.putString("customText", customText)
        editor.putInt("textColor", textColor.toArgb())
        editor.putFloat("textSize", textSize)
        editor.putString("textPosition", textPosition.name)
        // Written with the fixed value 1 on every save; nothing in this file reads it back.
        editor.putInt("widgetBackground", 1)
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so later reads of this file in this process already see these values.
        editor.apply()

        try {
            // widgetClass is non-null here because onCreate finishes before showing any UI when it
            // is null; the let only guards against null.
            widgetClass?.let { clazz ->
                Log.d("WidgetConfig", "Updating widget with class ${clazz.name}")

                val appWidgetManager = AppWidgetManager.getInstance(this)

                // Created only to read shapeResourceId, which needs a no-argument constructor the
                // activity can call; any reflection failure jumps to the catch below.
                val widget = clazz.getDeclaredConstructor().newInstance()
                val shapeId = widget.shapeResourceId

                // Hands the widget id, class and shape id to the shared update routine before the
                // result is reported.
                PhotoFrameBase.updateAppWidget(
                    this,
                    appWidgetManager,
                    appWidgetId,
                    clazz,
                    shapeId,
                )

            }

            // The host keeps a newly placed widget only on RESULT_OK with its id in the result;
            // this is reached only if the update block did not throw.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
        } catch (e: Exception) {
            // On failure the result stays RESULT_CANCELED from onCreate, even though the
            // preferences were already written, and finish still runs.
            Log.e("WidgetConfig", "Error updating widget", e)
        }

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that any early finish or back press reports cancel, which makes the host
        // drop a newly placed widget.
        setResult(RESULT_CANCELED)

        // A missing intent, missing extras or missing key all give INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e("WidgetConfig", "Invalid app widget ID")
            finish()
            return
        }

        // The caller may name the widget class in an extra; otherwise the provider class
        // registered for this id is used.
        val widgetClassName = intent?.extras?.getString("WIDGET_CLASS")
        Log.d("WidgetConfig", "Widget class name from intent: $widgetClassName")

        // className stays null only when neither the extra nor the widget's provider info gives a
        // name.
        val className = widgetClassName ?: run {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
            appWidgetInfo?.provider?.className?.also {
                Log.d("WidgetConfig", "Widget class name from provider: $it")
            }
        }

        // A null or unknown name makes Class.forName throw, which is caught and becomes a null
        // widgetClass. The cast checks only that a Class came back, not its subtype.
        widgetClass = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(className) as Class<out PhotoFrameBase>
        } catch (e: Exception) {
            Log.e("WidgetConfig", "Error loading widget class", e)
            null
        }

        if (widgetClass == null) {
            Log.e("WidgetConfig", "Widget class is null")
            finish()
            return
        }

        Log.d(
            "WidgetConfig",
            "Loading configuration for widget $appWidgetId of class ${widgetClass?.name}"
        )
        // Needs appWidgetId from above to pick the per-widget file, and runs before setContent so
        // the first composition already shows the saved values.
        loadExistingConfiguration()

        setContent {
            MaterialTheme {
                ConfigurationScreen()
            }
        }
    }
}
