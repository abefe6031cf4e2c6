/*
 * Configures one home-screen widget instance. It reads the widget id and type from the launching
 * intent, then restores the form either from saved instance state or from the SharedPreferences
 * file for that type and id. A Compose form lets the user pick an image through the document
 * picker, toggle black-and-white mode and enter a caption. Save writes those values to the
 * preferences file, asks the matching widget to redraw, and returns RESULT_OK with the id. On
 * destroy it collects the image URIs stored in the preference files of every listed widget type,
 * then releases each persisted read grant whose URI is not among them.
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterBAndW
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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

/**
 * The three form values are held in Compose mutableStateOf delegates, so any change recomposes the
 * screen. The widget id and type are plain fields, set once in onCreate.
 */
class PhotoFrameWidgetConfigActivity : ComponentActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent extra. If it is still invalid
     * there, the activity finishes before any UI is built.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * A non-null value both shows the black-and-white section and enables the Save button.
     */
    private var selectedImage by mutableStateOf<Uri?>(null)
    private var isBlackAndWhiteMode by mutableStateOf(false)
    /**
     * Stored verbatim on Save, so an empty string is saved as empty rather than falling back to a
     * default.
     */
    private var customText by mutableStateOf("")
    /**
     * Serves as the prefix of the preferences file name, as in "<type>_<id>", and chooses the
     * update path in saveConfiguration. The default applies when the intent has no "widget_type"
     * extra.
     */
    private var widgetType: String = "WidgetPhotoFrame1"

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. OpenDocument delivers null when the user backs out of the
     * picker.
     */
    private val getContent = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        onImagePicked(uri)
    }

    /**
     * Reads the three state fields directly, and each control writes straight back to them.
     * Nothing is persisted until Save is pressed.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ConfigurationScreen() {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text("Widget Configuration") })
            }
        ) { paddingValues ->
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                color = MaterialTheme.colorScheme.background
            ) {

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.surface
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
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
                                "Image Selection",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )

                            // Filters the picker to any image MIME type. The chosen URI arrives
                            // later through the getContent callback, not as a return value here.
                            FilledTonalButton(
                                onClick = {
                                    getContent.launch(arrayOf("image/*"))

                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Select Image")
                            }

                            // The black-and-white switch appears only after an image exists. A
                            // value loaded from preferences or saved state is still kept while the
                            // switch is hidden.
                            AnimatedVisibility(
                                visible = selectedImage != null,
                                enter = fadeIn(),
                                exit = fadeOut()
                            ) {
                                // Handle column with fixed top alignment
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(8.dp),
                                        color = MaterialTheme.colorScheme.primaryContainer
                                    ) {
                                        Text("Image selected")
                                    }

                                    Spacer(modifier = Modifier.height(16.dp))

                                    // Horizontal layout for BW text and switch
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
                                            Text("Black & White Mode", style = MaterialTheme.typography.bodyLarge)
                                        }
                                        // Updates the state field only; the value reaches
                                        // preferences only through saveConfiguration.
                                        Switch(
                                            checked = isBlackAndWhiteMode,
                                            onCheckedChange = { isBlackAndWhiteMode = it }
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Custom Text Card
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.elevatedCardColors(
                            containerColor = MaterialTheme.colorScheme.surface
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Filled.TextFields,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )

                            Text(
                                "Custom Text",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )

                            OutlinedTextField(
                                value = customText,
                                onValueChange = { customText = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Enter text") },
                                singleLine = true,
                                maxLines = 1
                            )

                            // Hint text only; where the caption is drawn is decided by the
                            // widget's own rendering code.
                            Text(
                                text = "Text will appear at the bottom left of the widget",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                    }

                    // The outer Column fills the screen, so this weighted spacer takes all
                    // leftover height and pushes the Save button to the bottom.
                    Spacer(modifier = Modifier.weight(1f))

                    // Disabled until an image is chosen or loaded, so saveConfiguration is reached
                    // from this button only when selectedImage is non-null.
                    Button(
                        onClick = { saveConfiguration() },
                        enabled = selectedImage != null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text("Save")
                    }
                }
            }
        }
    }

    /**
     * A null uri means the picker was cancelled; it is ignored and any earlier selection stays.
     */
    private fun onImagePicked(uri: Uri?) {
        if (uri != null) {
            try {
                val permissions = contentResolver.persistedUriPermissions
                // Looks for an existing persisted read grant on exactly this URI, so an image that
                // was already granted is not taken a second time.
                val hasPermission = permissions.any { it.uri == uri && it.isReadPermission }

                if (!hasPermission) {
                    val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // A persisted grant keeps read access after this activity ends and across
                    // reboots, so the widget can load the image later. The call throws
                    // SecurityException if the provider did not offer a persistable grant.
                    contentResolver.takePersistableUriPermission(uri, flags)
                }
                // Assigned only after the grant succeeds, so a failed grant leaves the previous
                // choice in place.
                selectedImage = uri
            } catch (e: SecurityException) {
                Log.e("PhotoFrameWidget", "Permission error: ${e.message}")
                Toast.makeText(
                    this,
                    "Failed to get permission for the selected image. Please try another image.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    @Composable
    private fun themeContent() {
        MaterialTheme {
            ConfigurationScreen()
        }
    }

    /**
     * Uses the same file name as saveConfiguration, so reconfiguring a widget shows its stored
     * values. For example, type "Camera2" with id 17 reads "Camera2_17"; mode 0 is MODE_PRIVATE.
     */
    private fun loadExistingConfiguration() {
        val prefs = getSharedPreferences("${widgetType}_$appWidgetId", 0)
        isBlackAndWhiteMode = prefs.getBoolean("isBlackAndWhite", false)
        // The "Camera" default is used only when the type starts with "OneCamera" and no caption
        // has been stored; otherwise the default is empty.
        val defaultText = if (widgetType.startsWith("OneCamera")) "Camera" else ""

        customText = prefs.getString("customText", defaultText) ?: defaultText

        val savedImageUri = prefs.getString("image", null)
        // With no stored image, selectedImage stays null and Save remains disabled until the user
        // picks one.
        if (savedImageUri != null) {
            selectedImage = Uri.parse(savedImageUri)
        }
    }

    /**
     * The steps run in order: write preferences, trigger the widget redraw, then return the
     * result. apply() updates the in-memory preferences at once and writes to disk in the
     * background, so reads in this process during the redraw see the new values.
     */
    private fun saveConfiguration() {
        val prefs = getSharedPreferences("${widgetType}_$appWidgetId", 0)
        val editor = prefs.edit()

        // The image key is written only when an image exists; otherwise any stored image is left
        // untouched.
        selectedImage?.let { uri ->
            editor.putString("image", uri.toString())
        }
        editor.putBoolean("isBlackAndWhite", isBlackAndWhiteMode)
        editor.putString("customText", customText)
        editor.apply()

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Camera2 through Camera5 are refreshed by broadcast. Calendar4 is updated through its
        // updateAppWidget call. Every other type, including WidgetPhotoFrame2 and the PhotoWidget
        // types, goes to WidgetPhotoFrame1.updateAppWidget.
        when (widgetType) {
            "Camera2" -> {
                triggerWidgetUpdate(this, Camera2::class.java, appWidgetId)
            }
            "Camera3" -> {
                triggerWidgetUpdate(this, Camera3::class.java, appWidgetId)
            }
            "Camera4" -> {
                triggerWidgetUpdate(this, Camera4::class.java, appWidgetId)
            }

            "Camera5" -> {
                triggerWidgetUpdate(this, Camera5::class.java, appWidgetId)
            }
            "Calendar4" -> Calendar4.updateAppWidget(this, appWidgetManager, appWidgetId)
            else -> WidgetPhotoFrame1.updateAppWidget(
                this,
                appWidgetManager,
                appWidgetId
            )
        }
        // The widget host reads EXTRA_APPWIDGET_ID together with RESULT_OK to decide that
        // configuration succeeded. Without this result, the RESULT_CANCELED set in onCreate stays
        // in effect.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    /**
     * Builds an explicit intent to the given provider class with ACTION_APPWIDGET_UPDATE and a
     * one-element id array. This makes that provider's update handling run for this single widget.
     */
    private fun triggerWidgetUpdate(context: Context, widgetClass: Class<*>, appWidgetId: Int) {
        val intent = Intent(context, widgetClass).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        }
        context.sendBroadcast(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that leaving by Back, or the early finish below, reports cancellation and
        // the host does not keep an unconfigured widget.
        setResult(RESULT_CANCELED)

        // A missing intent, missing extras or a missing key all produce INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        widgetType = intent?.getStringExtra("widget_type") ?: "WidgetPhotoFrame1"

        if (savedInstanceState != null) {
            // Recreated after a configuration change: keep the unsaved choices from this session.
            selectedImage = savedInstanceState.getString("selectedImage")?.let { Uri.parse(it) }
            isBlackAndWhiteMode = savedInstanceState.getBoolean("isBlackAndWhiteMode", false)
            customText = savedInstanceState.getString("customText") ?: ""
        } else {
            // A fresh launch shows the values last saved for this type and id, or the defaults if
            // there are none.
            loadExistingConfiguration()
        }
        setContent {
            themeContent()
        }
    }

    /**
     * The URI is stored as a string, and a null image is stored as null, so onCreate restores it
     * as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedImage", selectedImage?.toString())
        outState.putBoolean("isBlackAndWhiteMode", isBlackAndWhiteMode)
        outState.putString("customText", customText)
    }

    /**
     * onDestroy also runs when the activity is recreated for a configuration change, not only when
     * it closes. Grant cleanup therefore happens on every destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        val currentUris = mutableSetOf<Uri>()
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Each pair links a preferences prefix to a provider class. The three PhotoWidget classes
        // share the "PhotoWidget" prefix, so an id from any of them reads "PhotoWidget_<id>".
        val widgetTypes = listOf(
            Pair("WidgetPhotoFrame1", WidgetPhotoFrame1::class.java),
            Pair("Camera2", Camera2::class.java),
            Pair("Camera3", Camera3::class.java),
            Pair("Camera4", Camera4::class.java),
            Pair("Camera5", Camera5::class.java),
            Pair("Calendar4", Calendar4::class.java),
            Pair("WidgetPhotoFrame2", WidgetPhotoFrame2::class.java),
            Pair("PhotoWidget", PhotoWidget::class.java),
            Pair("PhotoWidget", PhotoWidget2::class.java),
            Pair("PhotoWidget", PhotoWidget3::class.java)
        )
        // The try sits inside the loop, so an exception for one type skips only that type's URIs
        // and the remaining types are still scanned.
        widgetTypes.forEach { (name, widgetClass) ->
            try {
                val widgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(this, widgetClass)
                )
                // Asks the manager for the ids currently placed for this provider class, then
                // reads each id's preferences file.
                widgetIds.forEach { id ->
                    val prefs = getSharedPreferences("${name}_$id", 0)
                    // WidgetPhotoFrame2 keeps two images and the PhotoWidget types a set of them.
                    listOf("image", "left_image", "right_image").forEach { key ->
                        prefs.getString(key, null)?.let { uriString ->
                            currentUris.add(Uri.parse(uriString))
                        }
                    }
                    // Set-valued images under the "images" key are added alongside the
                    // single-valued keys above.
                    prefs.getStringSet("images", null)?.forEach { currentUris.add(Uri.parse(it)) }
                }
            } catch (e: Exception) {
                Log.e("PhotoFrameConfig", "Error collecting URIs for $name: ${e.message}")
            }
        }
        // Keeps the grant for the current pick even if it was never saved, so a screen recreated
        // after rotation can still show and save it.
        selectedImage?.let { currentUris.add(it) }

        // Membership is tested with Uri equality. Any persisted grant whose URI appears in no
        // listed widget's preferences and is not the current pick loses its read permission.
        contentResolver.persistedUriPermissions.forEach { permission ->
            if (!currentUris.contains(permission.uri)) {
                try {
                    contentResolver.releasePersistableUriPermission(
                        permission.uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    // A failed release is logged and the loop continues with the remaining grants.
                    Log.e("PhotoFrameConfig", "Error releasing URI permission: ${e.message}")
                }
            }
        }

    }

}
