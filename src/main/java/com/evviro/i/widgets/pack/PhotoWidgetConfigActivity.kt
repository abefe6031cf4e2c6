/*
 * Lets the user set up one home-screen photo widget instance by choosing images in the system
 * document picker, a rotation interval and a black and white mode, then saves them and returns the
 * result to the widget host. onCreate reads the widget ID and fills three Compose state holders,
 * either from the saved instance state or from the widget's SharedPreferences. The Compose screen
 * reads and writes those holders. The picker callback takes persistable read grants and replaces
 * the selection, and Save writes the holders to a per-widget preferences file, redraws the widget
 * and finishes. The widget kind comes from its initial layout: widget_photo_frame_1 keeps one
 * image in "WidgetPhotoFrame1_<id>", while every other layout keeps an image set and an interval
 * in "PhotoWidget_<id>".
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.FilterBAndW
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evviro.i.widgets.pack.widgets.calendar.Calendar4
import com.evviro.i.widgets.pack.widgets.camera.Camera2
import com.evviro.i.widgets.pack.widgets.camera.Camera3
import com.evviro.i.widgets.pack.widgets.camera.Camera4
import com.evviro.i.widgets.pack.widgets.camera.Camera5
import com.evviro.i.widgets.pack.widgets.personalise.WidgetPhotoFrame1
import com.evviro.i.widgets.pack.widgets.personalise.WidgetPhotoFrame2
import com.evviro.i.widgets.pack.widgets.photoframe.PhotoWidget
import com.evviro.i.widgets.pack.widgets.photoframe.PhotoWidget2
import com.evviro.i.widgets.pack.widgets.photoframe.PhotoWidget3
import kotlin.math.roundToInt

class PhotoWidgetConfigActivity : ComponentActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; onCreate finishes at
     * once without a valid ID, so later methods can use it as the key suffix of the preference
     * files.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Snapshot state list, so composables that read its size or emptiness recompose when picks are
     * added or cleared; it holds the chosen URIs until Save writes them.
     */
    private val selectedImages = mutableStateListOf<Uri>()
    /**
     * Minutes between image changes; the slider keeps it on multiples of 30 between 30 and 1440.
     */
    private val rotationInterval = mutableStateOf(30) // Default 30 minutes
    /**
     * Read through blackAndWhite and written through setBlackAndWhiteMode; both save branches
     * store it.
     */
    private val isBlackAndWhiteMode = mutableStateOf(false) // Default color mode

    /**
     * Registered in a property initializer so that registration happens before the activity
     * starts, as the result API requires; the returned document URIs go to onImagesPicked.
     */
    private val getContent = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> onImagesPicked(this, uris) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so that leaving the screen without saving, or the early finish below, reports
        // a cancel to the widget host.
        setResult(RESULT_CANCELED)

        // A missing extras bundle and a missing key both yield INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Only one source fills the state: the bundle when recreated, the stored preferences
        // otherwise, so stored values never overwrite edits made before a rotation.
        if (savedInstanceState != null) {
            // Recreated after a configuration change: keep the unsaved choices from this session.
            savedInstanceState.getStringArrayList("selectedImages")?.forEach { selectedImages.add(Uri.parse(it)) }
            setRotationInterval(savedInstanceState.getInt("rotationInterval", 30))
            setBlackAndWhiteMode(savedInstanceState.getBoolean("isBlackAndWhiteMode", false))
        } else {
            loadExistingConfiguration()
        }

        // The state holders are already filled at this point, so the first frame shows the loaded
        // values.
        setContent {
            MaterialTheme {
                ConfigurationScreen()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // URIs go in as strings and are parsed back with Uri.parse in onCreate; these keys must
        // match the ones read there.
        outState.putStringArrayList("selectedImages", ArrayList(selectedImages.map { it.toString() }))
        outState.putInt("rotationInterval", rotationIntervalValue)
        outState.putBoolean("isBlackAndWhiteMode", blackAndWhite)
    }

    /**
     * Releases every persisted read grant whose URI is neither in the current selection nor among
     * the saved images of a live PhotoWidget, PhotoWidget2, PhotoWidget3, WidgetPhotoFrame1,
     * WidgetPhotoFrame2, Camera2-5 or Calendar4 instance, so grants don't pile up as widgets are
     * removed or images replaced.
     */
    override fun onDestroy() {
        super.onDestroy()
        val allActiveUris = mutableSetOf<Uri>()

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // IDs of the four classes whose instances use the "PhotoWidget_<id>" and
        // "WidgetPhotoFrame1_<id>" files; both files are read for each ID, and a key that is
        // absent adds nothing.
        val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, PhotoWidget::class.java)) +
                appWidgetManager.getAppWidgetIds(ComponentName(this, PhotoWidget2::class.java)) +
                appWidgetManager.getAppWidgetIds(ComponentName(this, PhotoWidget3::class.java)) +
                appWidgetManager.getAppWidgetIds(ComponentName(this, WidgetPhotoFrame1::class.java))
        for (widgetId in widgetIds) {
            val prefs = getSharedPreferences("PhotoWidget_$widgetId", MODE_PRIVATE)
            val images = prefs.getStringSet("images", emptySet())?.map { Uri.parse(it) } ?: emptyList()
            allActiveUris.addAll(images)
            getSharedPreferences("WidgetPhotoFrame1_$widgetId", MODE_PRIVATE)
                .getString("image", null)?.let { allActiveUris.add(Uri.parse(it)) }
        }
        // Camera2-5 and Calendar4 keep their image under "<tag>_<id>" key "image", and
        // WidgetPhotoFrame2 its two under "left_image" and "right_image"; they hold grants too.
        listOf(
            "Camera2" to Camera2::class.java, "Camera3" to Camera3::class.java, "Camera4" to Camera4::class.java,
            "Camera5" to Camera5::class.java, "Calendar4" to Calendar4::class.java,
            "WidgetPhotoFrame2" to WidgetPhotoFrame2::class.java
        ).forEach { (name, widgetClass) ->
            for (id in appWidgetManager.getAppWidgetIds(ComponentName(this, widgetClass))) {
                // Example: Camera3 instance 12 reads file "Camera3_12" and checks all three keys;
                // keys that file never stored return null and are skipped.
                val prefs = getSharedPreferences("${name}_$id", MODE_PRIVATE)
                for (key in listOf("image", "left_image", "right_image")) {
                    prefs.getString(key, null)?.let { allActiveUris.add(Uri.parse(it)) }
                }
            }
        }

        // Current picks count as in use, so a configuration change that destroys this activity
        // does not drop grants for images chosen but not yet saved.
        allActiveUris.addAll(selectedImages)

        // Only read grants are released, and only for URIs found in none of the collected files
        // and not in the selection.
        contentResolver.persistedUriPermissions.forEach { uriPermission ->
            if (!allActiveUris.contains(uriPermission.uri)) {
                contentResolver.releasePersistableUriPermission(uriPermission.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    /**
     * Works out on each composition whether the widget is photo frame 1, then passes that flag
     * down through the top bar and content builders, which vary the title, button text, count
     * label and visible cards by it.
     */
    @Composable
    fun ConfigurationScreen() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        // An exception from the lookup is logged and treated like a missing info.
        val appWidgetInfo = try {
            appWidgetManager.getAppWidgetInfo(appWidgetId)
        } catch (e: Exception) {
            Log.e("PhotoWidgetConfig", "Error getting widget info: ${e.message}")
            null
        }

        // A null info, from an exception or an unknown ID, makes this false, so the screen falls
        // back to the multi-image layout.
        val isWidgetPhotoFrame1 = appWidgetInfo?.initialLayout == R.layout.widget_photo_frame_1

        Scaffold(
            topBar = {
                buildTopAppBar(isWidgetPhotoFrame1)
            }
        ) { paddingValues ->
            buildScreenContent(isWidgetPhotoFrame1, this@PhotoWidgetConfigActivity, paddingValues)
        }
    }

    /**
     * Reads the "PhotoWidget_<id>" file, and the "WidgetPhotoFrame1_<id>" file for the black and
     * white mode; missing keys give a 30-minute interval and colour
     * mode. A stored empty image set leaves the current selection as it is.
     */
    private fun loadExistingConfiguration() {
        // Both files read here are keyed by the widget ID read in onCreate.
        val prefs = getSharedPreferences("PhotoWidget_$appWidgetId", MODE_PRIVATE)

        // Load rotation interval
        val interval = prefs.getInt("interval", 30)
        setRotationInterval(interval)

        // Load black and white mode
        val isBlackAndWhite = getSharedPreferences("WidgetPhotoFrame1_$appWidgetId", MODE_PRIVATE)
            .getBoolean("isBlackAndWhite", prefs.getBoolean("isBlackAndWhite", false))
        setBlackAndWhiteMode(isBlackAndWhite)

        // Load images
        val existingImages = prefs.getStringSet("images", emptySet())
        if (!existingImages.isNullOrEmpty()) {
            // Clearing before adding makes the stored set replace the selection rather than add to
            // it.
            selectedImages.clear()
            existingImages.forEach { uriString ->
                val uri = Uri.parse(uriString)
                selectedImages.add(uri)
            }
        }
    }

    /**
     * Writes the state holders to the file that matches the widget's layout, redraws the widget
     * through that class's updateAppWidget, and finishes with RESULT_OK. Only an exception that
     * escapes the inner update handlers ends it with RESULT_CANCELED.
     */
    private fun saveConfiguration() {
        val appWidgetManager = AppWidgetManager.getInstance(this)

        val appWidgetInfo = try {
            appWidgetManager.getAppWidgetInfo(appWidgetId)
        } catch (e: Exception) {
            Log.e("PhotoWidgetConfig", "Error getting widget info: ${e.message}")
            null
        }

        // Reports a cancel, with the ID attached, rather than writing preferences under an invalid
        // key.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e("PhotoWidgetConfig", "Invalid widget ID")
            finishWithResult(RESULT_CANCELED)
            return
        }

        try {
            if (appWidgetInfo?.initialLayout == R.layout.widget_photo_frame_1) {
                val sharedPrefs = getSharedPreferences("WidgetPhotoFrame1_$appWidgetId", MODE_PRIVATE)
                with(sharedPrefs.edit()) {
                    // Only the first URI is stored for this kind, and no interval is written,
                    // matching the hidden interval card; with an empty selection the earlier
                    // "image" value stays, though Save is disabled while nothing is selected.
                    if (selectedImages.isNotEmpty()) {
                        putString("image", selectedImages.first().toString())
                    }

                    putBoolean("isBlackAndWhite", blackAndWhite)

                    // apply() writes to disk asynchronously but updates the in-memory preferences
                    // at once, so an in-process read in updateAppWidget just below sees the new
                    // values.
                    apply()
                }
                // A failure while redrawing is only logged; the configuration is still reported as
                // saved.
                try {
                    WidgetPhotoFrame1.updateAppWidget(this, appWidgetManager, appWidgetId)
                } catch (e: IllegalArgumentException) {
                    Log.e("PhotoWidgetConfig", "Error updating WidgetPhotoFrame1: ${e.message}")
                }
            } else {
                val sharedPrefs = getSharedPreferences("PhotoWidget_$appWidgetId", MODE_PRIVATE)
                with(sharedPrefs.edit()) {
                    // Turning the list into a set collapses duplicate URIs, and the new set
                    // replaces the stored one entirely.
                    putStringSet("images", selectedImages.map { it.toString() }.toSet())
                    putInt("interval", rotationIntervalValue)
                    putBoolean("isBlackAndWhite", blackAndWhite)
                    apply()
                }
                try {
                    // widget_photo_3 and widget_photo_2 map to their own classes; any other
                    // layout, or a null info, is redrawn through PhotoWidget.
                    when (appWidgetInfo?.initialLayout) {
                        R.layout.widget_photo_3 -> {
                            PhotoWidget3.updateAppWidget(this, appWidgetManager, appWidgetId)
                        }
                        R.layout.widget_photo_2 -> {
                            PhotoWidget2.updateAppWidget(this, appWidgetManager, appWidgetId)
                        }
                        else -> {
                            PhotoWidget.updateAppWidget(this, appWidgetManager, appWidgetId)
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    Log.e("PhotoWidgetConfig", "Error updating widget: ${e.message}")
                }
            }
            // Also reached when a redraw above threw IllegalArgumentException, since that is
            // caught inside.
            finishWithResult(RESULT_OK)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("PhotoWidgetConfig", "Error in saveConfiguration: ${e.message}")
            finishWithResult(RESULT_CANCELED)
        }
    }

    private fun finishWithResult(resultCode: Int) {
        // The ID travels back in the result extras on both success and cancel.
        val resultValue = Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        setResult(resultCode, resultValue)
        finish()
    }

    @Composable
    private fun buildTopAppBar(isWidgetPhotoFrame1: Boolean) {
        CenterAlignedTopAppBar(
            title = { buildTitleText(isWidgetPhotoFrame1) },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        )
    }

    @Composable
    private fun buildTitleText(isWidgetPhotoFrame1: Boolean) {
        Text(
            text = if (isWidgetPhotoFrame1) "Configure Photo Frame" else "Configure Photo Widget",
            style = MaterialTheme.typography.titleLarge
        )
    }

    @Composable
    private fun buildScreenContent(
        isWidgetPhotoFrame1: Boolean,
        activity: PhotoWidgetConfigActivity,
        paddingValues: PaddingValues
    ) {
        // Applying the scaffold's padding keeps the content below the top bar.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            color = MaterialTheme.colorScheme.background
        ) {
            buildConfigurationContent(isWidgetPhotoFrame1, activity)
        }
    }

    @Composable
    private fun buildConfigurationContent(
        isWidgetPhotoFrame1: Boolean,
        activity: PhotoWidgetConfigActivity
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            buildSettingsCards(isWidgetPhotoFrame1, activity)

            buildImageSelectionColumnSpacer()

            buildSaveButton(activity)
        }
    }

    @Composable
    private fun ColumnScope.buildImageSelectionColumnSpacer() {
        // Taking all remaining height in the Column pushes the Save button to the bottom of the
        // screen.
        Spacer(modifier = Modifier.weight(1f))
    }

    @Composable
    private fun ColumnScope.buildSettingsCards(
        isWidgetPhotoFrame1: Boolean,
        activity: PhotoWidgetConfigActivity
    ) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            buildImageSelectionColumn(isWidgetPhotoFrame1, activity)
        }

        // The interval card appears only for widgets other than photo frame 1, whose save path
        // stores no interval.
        AnimatedVisibility(visible = !isWidgetPhotoFrame1) {
            buildRotationIntervalCard(activity)
        }
    }

    @Composable
    private fun buildImageSelectionColumn(
        isWidgetPhotoFrame1: Boolean,
        activity: PhotoWidgetConfigActivity
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )

            Text(
                text = "Image Selection",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )

            FilledTonalButton(
                onClick = { onPickImagesClicked(isWidgetPhotoFrame1, activity) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(
                    imageVector = Icons.Filled.AddPhotoAlternate,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(if (isWidgetPhotoFrame1) "Select Image" else "Select Images")
            }

            // Conditionally show the black and white switch and count
            AnimatedVisibility(
                visible = activity.selectedImages.isNotEmpty(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Reading selectedImages here subscribes this block, so the count and switch
                // appear after the first successful pick and fade out when a later pick leaves
                // nothing selected.
                buildSelectedCountText(isWidgetPhotoFrame1, activity)
            }
        }
    }

    @Composable
    private fun buildSelectedCountText(
        isWidgetPhotoFrame1: Boolean,
        activity: PhotoWidgetConfigActivity
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                // Photo frame 1 saves only the first image, so its label shows no count; other
                // widgets show the size, for example "Selected 3 images".
                Text(
                    text = if (isWidgetPhotoFrame1) "Selected image" else "Selected ${activity.selectedImages.size} images",
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Black and White Mode Switch
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.FilterBAndW,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )

                    Text(
                        text = "Black & White Mode",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }

                // The switch reads the state holder, so flipping it recomposes with the new value;
                // the value reaches preferences only when Save is pressed.
                Switch(
                    checked = activity.blackAndWhite,
                    onCheckedChange = { isChecked ->
                        applyBlackAndWhiteMode(activity, isChecked)
                    }
                )
            }
        }
    }

    @Composable
    private fun buildRotationIntervalCard(activity: PhotoWidgetConfigActivity) {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            buildRotationIntervalColumn(activity)
        }
    }

    @Composable
    private fun buildRotationIntervalColumn(activity: PhotoWidgetConfigActivity) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.AccessTime,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary
            )

            Text(
                text = "Rotation Interval",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )

            // Example: 90 gives hours 1 and minutes 30, shown as "1 h 30 min"; 120 shows "2 h"; 30
            // shows "30 min".
            val hours = activity.rotationIntervalValue / 60
            val minutes = activity.rotationIntervalValue % 60
            val intervalText = if (hours > 0) {
                if (minutes > 0) {
                    "$hours h $minutes min"
                } else {
                    "$hours h"
                }
            } else {
                "$minutes min"
            }

            Text(
                text = intervalText,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge
            )

            // 46 steps split 30..1440 into 47 equal gaps of (1440 - 30) / 47 = 30 minutes, so
            // every stop is a multiple of 30 and lines up with the rounding in
            // onRotationIntervalChanged.
            Slider(
                value = activity.rotationIntervalValue.toFloat(),
                onValueChange = { value ->
                    onRotationIntervalChanged(activity, value)
                },
                modifier = Modifier.padding(horizontal = 8.dp),
                valueRange = 30f..1440f,
                steps = 46
            )

            Text(
                text = "Updates every $intervalText to save battery",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }

    /**
     * Reads through the state holder, so composables that use it recompose when the slider changes
     * it.
     */
    private val rotationIntervalValue: Int
        get() = rotationInterval.value

    private fun setRotationInterval(value: Int) {
        rotationInterval.value = value
    }

    private val blackAndWhite: Boolean
        get() = isBlackAndWhiteMode.value

    private fun setBlackAndWhiteMode(value: Boolean) {
        isBlackAndWhiteMode.value = value
    }

    private fun onRotationIntervalChanged(activity: PhotoWidgetConfigActivity, value: Float) {
        // Snaps to the nearest multiple of 30 minutes, for example 89.99f gives 90 and 90f gives 90.
        activity.setRotationInterval((value / INTERVAL_STEP).roundToInt() * INTERVAL_STEP)
    }

    /**
     * Save is enabled only with a non-empty selection, so this runs with at least one image
     * chosen.
     */
    private fun onSaveClicked(activity: PhotoWidgetConfigActivity) {
        activity.saveConfiguration()
    }

    /**
     * Both branches open the same multiple-document picker limited to image MIME types; for photo
     * frame 1 the save path keeps only the first URI returned.
     */
    private fun onPickImagesClicked(isWidgetPhotoFrame1: Boolean, activity: PhotoWidgetConfigActivity) {
        if (isWidgetPhotoFrame1) {
            activity.getContent.launch(arrayOf("image/*"))
        } else {
            activity.getContent.launch(arrayOf("image/*"))
        }
    }

    private fun applyBlackAndWhiteMode(activity: PhotoWidgetConfigActivity, isChecked: Boolean) {
        activity.setBlackAndWhiteMode(isChecked)
    }

    @Composable
    private fun buildSaveButton(activity: PhotoWidgetConfigActivity) {
        Button(
            onClick = { onSaveClicked(activity) },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = activity.selectedImages.isNotEmpty(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("Save")
        }
    }

    /**
     * A null result leaves the selection as it is; any non-null list, even an empty one, clears it
     * first, so new picks replace earlier ones. Grants for replaced picks are not released here;
     * onDestroy releases those that no file or selection still refers to.
     */
    private fun onImagesPicked(activity: PhotoWidgetConfigActivity, uris: List<Uri>?) {
        uris?.let { imageUris ->
            activity.selectedImages.clear()

            imageUris.forEach { uri ->
                try {
                    // An existing read grant for the same URI is looked up first, so a grant is
                    // only taken when none is held.
                    val persistedUris = activity.contentResolver.persistedUriPermissions
                    val hasPermission = persistedUris.any { it.uri == uri && it.isReadPermission }
                    if (!hasPermission) {
                        activity.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                    activity.selectedImages.add(uri)
                } catch (e: SecurityException) {
                    Log.e("PhotoWidget", "Permission error: ${e.message}")
                    Toast.makeText(activity, "Failed to get permission for image: ${uri.lastPathSegment}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Interval bounds and step in minutes, matching the slider's 30f..1440f range; INTERVAL_STEP
     * is the unit onRotationIntervalChanged rounds to.
     */
    companion object {
        private const val MIN_INTERVAL = 30
        private const val MAX_INTERVAL = 1440
        private const val INTERVAL_STEP = 30
    }
}
