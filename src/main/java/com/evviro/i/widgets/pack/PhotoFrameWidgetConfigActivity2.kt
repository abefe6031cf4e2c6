/*
 * Configures one two-photo widget instance. The user picks left and right images through the
 * system document picker, types an optional caption for each side and sets a black-and-white
 * switch. The choices are written to a preferences file for that widget, and then
 * WidgetPhotoFrame2 is asked to redraw. onCreate reads the widget ID, marks the result as
 * canceled, and fills the Compose state either from the saved instance bundle or from earlier
 * stored preferences. The picker callback, the UI and the save path all share those state fields,
 * and selectingLeftImage must be set before each picker launch so the callback knows which side to
 * fill.
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.FilterBAndW
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.evviro.i.widgets.pack.widgets.personalise.WidgetPhotoFrame2

class PhotoFrameWidgetConfigActivity2 : ComponentActivity() {
    /**
     * This stays INVALID until onCreate reads the launching intent. It then becomes the suffix of
     * the preferences file name, so each widget instance gets its own file, for example
     * "WidgetPhotoFrame2_42" for ID 42.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * These are held as MutableState so that ConfigurationScreen recomposes when the picker
     * callback or a restore sets them. Null means no image is chosen yet, which keeps Save
     * disabled.
     */
    private val selectedLeftImage = mutableStateOf<Uri?>(null)
    private val selectedRightImage = mutableStateOf<Uri?>(null)
    /**
     * These are delegated state properties, so writes from the switch, the text fields,
     * loadExistingConfiguration or the bundle restore redraw the screen.
     */
    private var isBlackAndWhiteMode by mutableStateOf(false)
    private var leftCustomText by mutableStateOf("")
    private var rightCustomText by mutableStateOf("")

    /**
     * A null URI means the user left the picker without choosing, and it is ignored. A persistable
     * read grant is taken so the stored URI can still be opened after this activity finishes.
     */
    private val getContent = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            try {
                val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // Persisted grants are checked first, so picking an image that is already granted
                // skips taking the permission again.
                val alreadyHasPermission = contentResolver.persistedUriPermissions.any { perm ->
                    perm.uri == it && perm.isReadPermission
                }
                if (!alreadyHasPermission) {
                    contentResolver.takePersistableUriPermission(it, takeFlags)
                }
                // selectingLeftImage is read when the result arrives, so it reflects whichever of
                // pickLeftImage or pickRightImage ran last.
                if (selectingLeftImage) {
                    selectedLeftImage.value = it
                } else {
                    selectedRightImage.value = it
                }
            } catch (e: SecurityException) {
                Log.e("PhotoFrameConfig2", "Permission error: ${e.message}")
                Toast.makeText(this, "Failed to get permission for the selected image. Please try another image.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Defaults to left. It is only read inside the picker callback, which runs after both pick
     * functions have set it.
     */
    private var selectingLeftImage by mutableStateOf(true)

    /**
     * Reads the activity's state fields directly, so every pick, toggle or text edit recomposes
     * this screen.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ConfigurationScreen() {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text("Photo Frame Settings") })
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The card is only told whether an image exists; the chosen URI itself is never
                // shown.
                PhotoSelectionCard(
                    title = "Left Image",
                    hasImage = selectedLeftImage.value != null,
                    onPick = { pickLeftImage() },
                    customText = leftCustomText,
                    onTextChange = { leftCustomText = it }
                )

                PhotoSelectionCard(
                    title = "Right Image",
                    hasImage = selectedRightImage.value != null,
                    onPick = { pickRightImage() },
                    customText = rightCustomText,
                    onTextChange = { rightCustomText = it }
                )

                // Black and white toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.FilterBAndW,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Black & White Mode")
                    }
                    Switch(
                        checked = isBlackAndWhiteMode,
                        onCheckedChange = { isBlackAndWhiteMode = it }
                    )
                }

                // The weighted spacer takes the leftover height of the Column, which pushes the
                // Save button to the bottom.
                Spacer(modifier = Modifier.weight(1f))

                // Both images are required and the captions are not. This button is the only
                // caller of saveConfiguration, so the null checks there never skip an image on
                // this path.
                val isSaveButtonEnabled = selectedLeftImage.value != null && selectedRightImage.value != null

                Button(
                    onClick = { saveConfiguration() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = isSaveButtonEnabled,
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Save Changes")
                }
            }
        }
    }

    /**
     * Holds no state of its own: it shows the values passed in and reports picks and edits through
     * the callbacks. The title is reused in each label, so "Left Image" yields "Select Left
     * Image", "Left Image selected" and "Left Image Custom Text (Optional)".
     */
    @Composable
    private fun PhotoSelectionCard(
        title: String,
        hasImage: Boolean,
        onPick: () -> Unit,
        customText: String,
        onTextChange: (String) -> Unit
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                FilledTonalButton(
                    onClick = onPick,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(
                        imageVector = Icons.Filled.AddPhotoAlternate,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Select $title")
                }

                // The confirmation fades in once hasImage turns true after a pick or restore, and
                // fades out if it turns false.
                AnimatedVisibility(
                    visible = hasImage,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Text(
                            text = "$title selected",
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                OutlinedTextField(
                    value = customText,
                    onValueChange = onTextChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("$title Custom Text (Optional)") },
                    maxLines = 1
                )
            }
        }
    }

    /**
     * Both pick functions set the side flag before launching the picker, and both filter the
     * picker to image MIME types.
     */
    private fun pickLeftImage() {
        selectingLeftImage = true
        getContent.launch(arrayOf("image/*"))
    }

    private fun pickRightImage() {
        selectingLeftImage = false
        getContent.launch(arrayOf("image/*"))
    }

    /**
     * Reads the same file and keys that saveConfiguration writes. Missing keys give false, empty
     * captions and null URIs, so a new widget starts blank with Save disabled. Stored URI strings
     * are parsed back into Uri values.
     */
    private fun loadExistingConfiguration() {
        val prefs = getSharedPreferences("WidgetPhotoFrame2_$appWidgetId", MODE_PRIVATE)
        isBlackAndWhiteMode = prefs.getBoolean("isBlackAndWhite", false)
        leftCustomText = prefs.getString("left_custom_text", "") ?: ""
        rightCustomText = prefs.getString("right_custom_text", "") ?: ""

        prefs.getString("left_image", null)?.let {
            selectedLeftImage.value = Uri.parse(it)
        }
        prefs.getString("right_image", null)?.let {
            selectedRightImage.value = Uri.parse(it)
        }
    }

    /**
     * Writes every setting first and then asks WidgetPhotoFrame2 to update this widget ID.
     */
    private fun saveConfiguration() {
        Log.d("PhotoFrameConfig2", "Saving configuration for widget ID: $appWidgetId")

        val prefs = getSharedPreferences("WidgetPhotoFrame2_$appWidgetId", MODE_PRIVATE)
        // Image keys are written only when a URI is set; otherwise any earlier value in the file
        // is kept. apply() updates the in-memory preferences at once and writes to disk later, so
        // a read of this file in this process right afterwards sees the new values.
        with(prefs.edit()) {
            selectedLeftImage.value?.let {
                putString("left_image", it.toString())
                Log.d("PhotoFrameConfig2", "Saved left image: $it")
            }
            selectedRightImage.value?.let {
                putString("right_image", it.toString())
                Log.d("PhotoFrameConfig2", "Saved right image: $it")
            }
            putBoolean("isBlackAndWhite", isBlackAndWhiteMode)
            putString("left_custom_text", leftCustomText)
            putString("right_custom_text", rightCustomText)
            apply()
        }

        // If the update throws, the error is only logged. The result stays canceled from onCreate
        // and the activity stays open, although the preferences are already written.
        try {
            val context = this@PhotoFrameWidgetConfigActivity2
            val appWidgetManager = AppWidgetManager.getInstance(context)
            WidgetPhotoFrame2.updateAppWidget(context, appWidgetManager, appWidgetId)

            // The RESULT_OK intent carries the widget ID back to the host that launched this
            // screen.
            val resultValue = Intent().apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            setResult(RESULT_OK, resultValue)

            Log.d("PhotoFrameConfig2", "Widget configuration saved successfully")
            finish()
        } catch (e: Exception) {
            Log.e("PhotoFrameConfig2", "Error updating widget: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * The canceled result is set before anything else, so leaving by back, or by the invalid-ID
     * exit below, reports a canceled configuration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Result stays canceled unless the configuration is saved
        setResult(RESULT_CANCELED)

        // With no extras the ID stays INVALID, and the next check catches that.
        intent?.extras?.let { extras ->
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // Finishes before setContent, so no screen is shown for a missing or invalid ID.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e("PhotoFrameConfig2", "Invalid widget ID")
            finish()
            return
        }

        Log.d("PhotoFrameConfig2", "Configuring widget ID: $appWidgetId")
        // A bundle exists only after recreation, such as after rotation. In that case the unsaved
        // session values are used instead of the stored preferences, so in-progress edits are not
        // overwritten.
        if (savedInstanceState != null) {
            // Recreated after a configuration change: keep the unsaved choices from this session.
            selectedLeftImage.value = savedInstanceState.getString("selectedLeftImage")?.let { Uri.parse(it) }
            selectedRightImage.value = savedInstanceState.getString("selectedRightImage")?.let { Uri.parse(it) }
            isBlackAndWhiteMode = savedInstanceState.getBoolean("isBlackAndWhiteMode", false)
            leftCustomText = savedInstanceState.getString("leftCustomText") ?: ""
            rightCustomText = savedInstanceState.getString("rightCustomText") ?: ""
        } else {
            loadExistingConfiguration()
        }

        // Content is set after the state is filled, so the first composition already shows the
        // restored or loaded values.
        setContent {
            MaterialTheme {
                ConfigurationScreen()
            }
        }
    }

    /**
     * Keys here match those read in onCreate. URIs are stored as strings, or null when not chosen,
     * and the ?.let on restore turns null back into no image.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedLeftImage", selectedLeftImage.value?.toString())
        outState.putString("selectedRightImage", selectedRightImage.value?.toString())
        outState.putBoolean("isBlackAndWhiteMode", isBlackAndWhiteMode)
        outState.putString("leftCustomText", leftCustomText)
        outState.putString("rightCustomText", rightCustomText)
    }
}
