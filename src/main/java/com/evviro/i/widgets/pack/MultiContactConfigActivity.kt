/*
 * Lets the user pick contacts and optional custom pictures for one home-screen widget instance,
 * then stores them and refreshes that widget. onCreate resolves the widget id and type, builds the
 * per-slot views, fills them from stored preferences and then from any saved instance state. Slot
 * buttons set currentSlot and launch the contact or image picker, whose callbacks write into the
 * contacts and customImages maps and refresh that slot's preview and label. saveConfiguration
 * writes the type key, removes keys left by other widget families, saves each picked slot through
 * the matching ContactN helper, updates the widget and returns RESULT_OK. The view arrays must be
 * built before any slot is loaded, because every loader indexes them by slot minus one.
 */
package com.evviro.i.widgets.pack

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.widgets.contacts.Contact1
import com.evviro.i.widgets.pack.widgets.contacts.Contact2
import com.evviro.i.widgets.pack.widgets.contacts.Contact3
import com.evviro.i.widgets.pack.widgets.contacts.Contact4
import com.evviro.i.widgets.pack.widgets.contacts.Contact5
import com.evviro.i.widgets.pack.widgets.contacts.Contact6
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Slots are numbered from 1 everywhere: the maps use the slot as key, and the view arrays use slot
 * - 1 as index.
 */
class MultiContactConfigActivity : AppCompatActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID only when the launching intent carries no id, and onCreate then
     * finishes at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Chooses which ContactN helper every load, save and update call goes through, and through
     * getMaxContacts how many slots exist.
     */
    private var widgetType = "contact1"
    /**
     * The 1-based slot whose picker is open; 0 means none. The picker callbacks read it when the
     * result arrives, so it is also kept in instance state for results delivered after the
     * activity is recreated.
     */
    private var currentSlot = 0

    /**
     * Picked or loaded contacts by slot; only its non-emptiness gates saving, and each entry
     * becomes one saveContactPref call.
     */
    private val contacts = mutableMapOf<Int, ContactInfo>()
    /**
     * File URI strings of copied custom pictures by slot; when present, a slot's preview uses this
     * image instead of the contact photo.
     */
    private val customImages = mutableMapOf<Int, String>()

    /**
     * The number may be empty for a slot that holds only a custom picture, and photoUri is null
     * when the contact has no photo.
     */
    data class ContactInfo(
        val name: String,
        val number: String,
        val photoUri: String?
    )

    /**
     * These four arrays are assigned in initializeUI and hold exactly getMaxContacts() entries
     * each, so index slot - 1 is valid only for slots up to that count.
     */
    private lateinit var statusTextViews: Array<TextView>
    private lateinit var selectButtons: Array<Button>
    private lateinit var previewImageViews: Array<ImageView>
    private lateinit var customImageButtons: Array<ImageButton>

    /**
     * Registered as a field so the launcher exists before the activity starts; the result's data
     * URI names one phone row, which retrieveContactInfo reads into currentSlot.
     */
    private val contactPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // A cancelled pick or a result without data changes nothing.
                result.data?.data?.let { contactUri ->
                    retrieveContactInfo(contactUri, currentSlot)
                }
            }
        }

    /**
     * GetContent returns null when the user backs out, in which case the slot is left as it was.
     */
    private val imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            uri?.let { handleSelectedImage(it, currentSlot) }
        }

    /**
     * Example: "contact4" gives 8 slots and "contact3" gives 4, while "contact1", "contact2",
     * "contact5", "contact6" and any unknown type give 1.
     */
    private fun getMaxContacts(): Int {
        return when (widgetType) {
            "contact3" -> 4
            "contact4" -> 8
            else -> 1
        }
    }

    /**
     * The provider class name of the placed widget wins; for example a provider class ending in
     * Contact3 yields "contact3". Only when no class name matches are the stored type keys used,
     * checked from Contact6 down to Contact1, so if several families have a key for this id the
     * highest-numbered one is returned. Returns null when neither source knows the id.
     */
    private fun getSavedWidgetType(appWidgetId: Int): String? {
        val prefs1 = getSharedPreferences("com.evviro.i.widgets.pack.Contact1", MODE_PRIVATE)
        val prefs2 = getSharedPreferences("com.evviro.i.widgets.pack.Contact2", MODE_PRIVATE)
        val prefs3 = getSharedPreferences("com.evviro.i.widgets.pack.Contact3", MODE_PRIVATE)
        val prefs4 = getSharedPreferences("com.evviro.i.widgets.pack.Contact4", MODE_PRIVATE)
        val prefs5 = getSharedPreferences("com.evviro.i.widgets.pack.Contact5", MODE_PRIVATE)
        val prefs6 = getSharedPreferences("com.evviro.i.widgets.pack.Contact6", MODE_PRIVATE)

        val type1 = prefs1.getString("widget_contact1_${appWidgetId}_widget_type", null)
        val type2 = prefs2.getString("widget_contact2_${appWidgetId}_widget_type", null)
        val type3 = prefs3.getString("widget_contact3_${appWidgetId}_widget_type", null)
        val type4 = prefs4.getString("widget_contact4_${appWidgetId}_widget_type", null)
        val type5 = prefs5.getString("widget_contact5_${appWidgetId}_widget_type", null)
        val type6 = prefs6.getString("widget_contact6_${appWidgetId}_widget_type", null)

        // getAppWidgetInfo can return null for an id that is not bound, so the empty string makes
        // every contains check below fail and the stored keys decide.
        val action = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className ?: ""

        return when {
            action.contains("Contact1") -> "contact1"
            action.contains("Contact2") -> "contact2"
            action.contains("Contact3") -> "contact3"
            action.contains("Contact4") -> "contact4"
            action.contains("Contact5") -> "contact5"
            action.contains("Contact6") -> "contact6"
            type6 != null -> type6
            type5 != null -> type5
            type4 != null -> type4
            type3 != null -> type3
            type2 != null -> type2
            type1 != null -> type1
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Makes the status bar transparent and lays the content out behind it.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@MultiContactConfigActivity, android.R.color.transparent)
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
        }

        // Both a missing extras bundle and a missing key end up as INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Resolution order: explicit "widget_type" extra, then getSavedWidgetType, then
        // "contact1".
        widgetType = intent?.extras?.getString("widget_type") ?:
                     getSavedWidgetType(appWidgetId) ?:
                     "contact1"

        // The layout must be set before initializeUI, which finds the slot views by id.
        setContentView(R.layout.multi_contact_config_activity)
        // Set early so that leaving the screen in any way other than saving reports the
        // configuration as cancelled to the widget host.
        setResult(RESULT_CANCELED)

        // Bundle.getInt returns 0 for a missing key, so a restored state without "current_slot"
        // gives 0 rather than falling through to the intent's "slot" extra.
        currentSlot = savedInstanceState?.getInt("current_slot") ?: intent?.extras?.getInt("slot", 0) ?: 0

        // initializeUI must come first, because both loaders below write into the view arrays it
        // creates. Restored picks are applied after stored preferences so the user's unsaved
        // choices override them.
        initializeUI()
        loadExistingContacts()
        savedInstanceState?.let { restorePicks(it) }

        // A slot outside 1..maxContacts, including the default 0, is simply not highlighted.
        val maxContacts = getMaxContacts()
        if (currentSlot in 1..maxContacts) {
            highlightSlot(currentSlot)
        }

        findViewById<Button>(R.id.button_save).setOnClickListener {
            saveConfiguration()
        }
    }

    private fun highlightSlot(slot: Int) {
    }

    /**
     * Each contact is stored as a three-element array (name, number, photo URI) under
     * "contact_<slot>", and each custom picture under "custom_image_<slot>", which restorePicks
     * reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("current_slot", currentSlot)
        for ((slot, c) in contacts) {
            outState.putStringArray("contact_$slot", arrayOf<String?>(c.name, c.number, c.photoUri))
        }
        for ((slot, img) in customImages) {
            outState.putString("custom_image_$slot", img)
        }
    }

    /**
     * Only slots saved with a contact array are touched; for those, the custom picture entry is
     * made to match the saved state exactly, being removed when none was saved. The preview then
     * follows the same priority as elsewhere: custom picture, then contact photo, then the default
     * drawable.
     */
    private fun restorePicks(state: Bundle) {
        for (slot in 1..getMaxContacts()) {
            val c = state.getStringArray("contact_$slot") ?: continue
            val img = state.getString("custom_image_$slot")
            if (img != null) customImages[slot] = img else customImages.remove(slot)
            contacts[slot] = ContactInfo(c[0], c[1], c[2])
            updateStatusText(slot, c[0])
            if (img != null) {
                loadImageFromFile(Uri.parse(img), slot)
            } else if (c[2] != null) {
                loadContactPhoto(c[2], slot)
            } else {
                previewImageViews[slot - 1].setImageResource(R.drawable.default_contact_image)
            }
        }
    }

    /**
     * Views are looked up by generated resource names, so slot 3 uses status_contact_3,
     * select_contact_3, preview_image_3 and custom_image_3; the layout must contain these ids for
     * every slot up to getMaxContacts().
     */
    private fun initializeUI() {
        val maxContacts = getMaxContacts()

        val statusViews = mutableListOf<TextView>()
        val selectButs = mutableListOf<Button>()
        val previewViews = mutableListOf<ImageView>()
        val customButs = mutableListOf<ImageButton>()

        for (i in 1..maxContacts) {
            val statusId = resources.getIdentifier("status_contact_$i", "id", packageName)
            val selectId = resources.getIdentifier("select_contact_$i", "id", packageName)
            val previewId = resources.getIdentifier("preview_image_$i", "id", packageName)
            val customId = resources.getIdentifier("custom_image_$i", "id", packageName)

            statusViews.add(findViewById(statusId))
            selectButs.add(findViewById(selectId))
            previewViews.add(findViewById(previewId))
            customButs.add(findViewById(customId))
        }

        statusTextViews = statusViews.toTypedArray()
        selectButtons = selectButs.toTypedArray()
        previewImageViews = previewViews.toTypedArray()
        customImageButtons = customButs.toTypedArray()

        // slot is captured per iteration, so each listener passes its own 1-based slot number.
        for (i in 0 until maxContacts) {
            val slot = i + 1
            selectButtons[i].setOnClickListener { onContactButtonClick(slot, it) }
            customImageButtons[i].setOnClickListener { onImageButtonClick(slot, it) }
        }

        // Show additional contacts for contact4
        if (widgetType == "contact4") {
            // Containers 5 to 8 are revealed, but separators only for 5, 6 and 7, because i < 8
            // skips the one after the last container.
            findViewById<View>(R.id.separator_additional).visibility = View.VISIBLE
            for (i in 5..8) {
                val containerId = resources.getIdentifier("contact_container_$i", "id", packageName)
                val separatorId = resources.getIdentifier("separator_$i", "id", packageName)
                findViewById<View>(containerId).visibility = View.VISIBLE
                if (i < 8) {
                    findViewById<View>(separatorId).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * For each slot, reads name, number, photo URI and custom picture from the helper matching
     * widgetType. A slot is restored only when both name and number are non-null; a stored custom
     * picture then replaces the contact photo in the preview.
     */
    private fun loadExistingContacts() {
        val maxContacts = getMaxContacts()
        for (slot in 1..maxContacts) {
            val name = when (widgetType) {
                "contact2" -> Contact2.loadContactNamePref(this, appWidgetId, slot)
                "contact3" -> Contact3.loadContactNamePref(this, appWidgetId, slot)
                "contact4" -> Contact4.loadContactNamePref(this, appWidgetId, slot)
                "contact5" -> Contact5.loadContactNamePref(this, appWidgetId, slot)
                "contact6" -> Contact6.loadContactNamePref(this, appWidgetId, slot)
                else -> Contact1.loadContactNamePref(this, appWidgetId, slot)
            }
            val number = when (widgetType) {
                "contact2" -> Contact2.loadContactNumberPref(this, appWidgetId, slot)
                "contact3" -> Contact3.loadContactNumberPref(this, appWidgetId, slot)
                "contact4" -> Contact4.loadContactNumberPref(this, appWidgetId, slot)
                "contact5" -> Contact5.loadContactNumberPref(this, appWidgetId, slot)
                "contact6" -> Contact6.loadContactNumberPref(this, appWidgetId, slot)
                else -> Contact1.loadContactNumberPref(this, appWidgetId, slot)
            }
            val photoUri = when (widgetType) {
                "contact2" -> Contact2.loadContactPhotoUriPref(this, appWidgetId, slot)
                "contact3" -> Contact3.loadContactPhotoUriPref(this, appWidgetId, slot)
                "contact4" -> Contact4.loadContactPhotoUriPref(this, appWidgetId, slot)
                "contact5" -> Contact5.loadContactPhotoUriPref(this, appWidgetId, slot)
                "contact6" -> Contact6.loadContactPhotoUriPref(this, appWidgetId, slot)
                else -> Contact1.loadContactPhotoUriPref(this, appWidgetId, slot)
            }
            val customImageUri = when (widgetType) {
                "contact2" -> Contact2.loadCustomImagePref(this, appWidgetId, slot)
                "contact3" -> Contact3.loadCustomImagePref(this, appWidgetId, slot)
                "contact4" -> Contact4.loadCustomImagePref(this, appWidgetId, slot)
                "contact5" -> Contact5.loadCustomImagePref(this, appWidgetId, slot)
                "contact6" -> Contact6.loadCustomImagePref(this, appWidgetId, slot)
                else -> Contact1.loadCustomImagePref(this, appWidgetId, slot)
            }

            name?.let {
                if (number != null) {
                    contacts[slot] = ContactInfo(it, number, photoUri)

                    if (customImageUri != null) {
                        customImages[slot] = customImageUri
                    }

                    // Always true here, since slot never exceeds the array length, but it keeps
                    // the indexing guarded.
                    val index = slot - 1
                    if (index < statusTextViews.size) {
                        updateStatusText(slot, it)

                        // Load custom image if exists
                        if (customImageUri != null) {
                            loadImageFromFile(Uri.parse(customImageUri), slot)
                        } else {
                            photoUri?.let { loadContactPhoto(it, slot) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the image through the content resolver into the slot's preview. Any exception, such
     * as a revoked or unparsable URI, shows the default drawable instead. If the resolver returns
     * a null stream, the preview is left unchanged.
     */
    private fun loadContactPhoto(photoUri: String, slot: Int) {
        val index = slot - 1
        try {
            val uri = photoUri.toUri()
            if (index < previewImageViews.size) {
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    previewImageViews[index].setImageBitmap(bitmap)
                }
            }
        } catch (e: Exception) {
            if (index < previewImageViews.size) {
                previewImageViews[index].setImageResource(R.drawable.default_contact_image)
            }
        }
    }

    /**
     * Same decode path as loadContactPhoto, used for custom pictures, which are file URIs created
     * by saveImageToStorage.
     */
    private fun loadImageFromFile(uri: Uri, slot: Int) {
        val index = slot - 1
        try {
            if (index < previewImageViews.size) {
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    previewImageViews[index].setImageBitmap(bitmap)
                }
            }
        } catch (e: Exception) {
            if (index < previewImageViews.size) {
                previewImageViews[index].setImageResource(R.drawable.default_contact_image)
            }
        }
    }

    /**
     * currentSlot must be set before launching, because the launcher callback gets only the result
     * and reads the slot from this field.
     */
    private fun onContactButtonClick(slot: Int, view: View) {
        currentSlot = slot
        openContactPicker()
    }

    private fun onImageButtonClick(slot: Int, view: View) {
        currentSlot = slot
        openImagePicker()
    }

    private fun openContactPicker() {
        // Picking from the phone content URI returns a single phone-number row, which is why
        // retrieveContactInfo can read NUMBER directly.
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        contactPickerLauncher.launch(intent)
    }

    private fun openImagePicker() {
        imagePickerLauncher.launch("image/*")
    }

    /**
     * Reads display name, number and photo URI from the first row of the picked URI. The slot is
     * filled only when both name and number columns exist. Picking a contact drops any custom
     * picture for that slot, so the label loses its "(Custom Image)" suffix and the preview shows
     * the contact photo or the default drawable.
     */
    private fun retrieveContactInfo(contactUri: Uri, slot: Int) {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        )

        contentResolver.query(contactUri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val photoUriIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)

                if (nameIndex >= 0 && numberIndex >= 0) {
                    val name = cursor.getString(nameIndex)
                    val number = cursor.getString(numberIndex)
                    val photoUri = if (photoUriIndex >= 0) cursor.getString(photoUriIndex) else null

                    contacts[slot] = ContactInfo(name, number, photoUri)

                    // Removed before updateStatusText so the new label reflects that the slot no
                    // longer has a custom picture.
                    customImages.remove(slot)

                    val index = slot - 1
                    if (index < statusTextViews.size) {
                        updateStatusText(slot, name)

                        if (photoUri != null) {
                            loadContactPhoto(photoUri, slot)
                        } else {
                            if (index < previewImageViews.size) {
                                previewImageViews[index].setImageResource(R.drawable.default_contact_image)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the chosen picture into app storage and records the copy's URI for the slot. If the
     * slot has no contact yet, a placeholder named "Custom" with an empty number is added, so the
     * slot is saved and saveConfiguration's empty check passes. Exceptions other than IOException
     * from the copy are caught here and shown as a toast.
     */
    private fun handleSelectedImage(uri: Uri, slot: Int) {
        try {
            val savedUri = saveImageToStorage(uri)
            savedUri?.let {
                customImages[slot] = it.toString()

                val index = slot - 1
                if (index < previewImageViews.size) {
                    loadImageFromFile(it, slot)
                }

                contacts[slot]?.let { contact ->
                    val slotIndex = slot - 1
                    if (slotIndex < statusTextViews.size) {
                        updateStatusText(slot, contact.name)
                    }
                } ?: run {
                    contacts[slot] = ContactInfo("Custom", "", null)
                    val slotIndex = slot - 1
                    if (slotIndex < statusTextViews.size) {
                        updateStatusText(slot, "Custom")
                    }
                }
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to load image: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The file name has the form contact_img_yyyyMMdd_HHmmss.jpg, so two pictures chosen within
     * the same second map to the same file and the second copy overwrites the first. On
     * IOException a toast is shown and null is returned, leaving the slot unchanged.
     */
    private fun saveImageToStorage(uri: Uri): Uri? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "contact_img_$timeStamp.jpg"
        val imageFile = File(getContactImagesDir(), imageFileName)

        return try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(imageFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            Uri.fromFile(imageFile)
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to load image: ${e.message}", Toast.LENGTH_SHORT).show()
            null
        }
    }

    /**
     * Creates the contact_images folder under the app's files directory on first use and returns
     * it either way.
     */
    private fun getContactImagesDir(): File {
        val dir = File(filesDir, "contact_images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Appends " (Custom Image)" when the slot has an entry in customImages, so customImages must
     * be updated before this is called. Example: name "Ann" with a custom picture is formatted as
     * "Ann (Custom Image)". The slot's select button is relabelled as well.
     */
    private fun updateStatusText(slot: Int, name: String) {
        val index = slot - 1
        if (index < statusTextViews.size) {
            val customText = if (customImages.containsKey(slot)) " (Custom Image)" else ""
            statusTextViews[index].text = getString(R.string.contact_selected_format, "$name$customText")
            selectButtons[index].text = getString(R.string.button_change_contact)
        }
    }

    /**
     * Order matters: the type key is written first, stale keys of other families are removed next,
     * then each slot is saved and the widget updated, and only then is RESULT_OK set and the
     * activity finished.
     */
    private fun saveConfiguration() {
        // Nothing is written and the screen stays open when no slot has a contact or placeholder.
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.select_at_least_one_contact, Toast.LENGTH_SHORT).show()
            return
        }

        // Store the widget type; unknown types fall back to contact1
        when (widgetType) {
            "contact2" -> {
                getSharedPreferences("com.evviro.i.widgets.pack.Contact2", MODE_PRIVATE).edit().apply {
                    putString("widget_contact2_${appWidgetId}_widget_type", widgetType)
                    apply()
                }
            }
            "contact3" -> {
                getSharedPreferences("com.evviro.i.widgets.pack.Contact3", MODE_PRIVATE).edit().apply {
                    putString("widget_contact3_${appWidgetId}_widget_type", widgetType)
                    apply()
                }
            }
            "contact4" -> {
                getSharedPreferences("com.evviro.i.widgets.pack.Contact4", MODE_PRIVATE).edit().apply {
                    putString("widget_contact4_${appWidgetId}_widget_type", widgetType)
                    apply()
                }
            }
            "contact5" -> {
                getSharedPreferences("com.evviro.i.widgets.pack.Contact5", MODE_PRIVATE).edit().apply {
                    putString("widget_contact5_${appWidgetId}_widget_type", widgetType)
                    apply()
                }
            }
            "contact6" -> {
                getSharedPreferences("com.evviro.i.widgets.pack.Contact6", MODE_PRIVATE).edit().apply {
                    putString("widget_contact6_${appWidgetId}_widget_type", widgetType)
                    apply()
                }
            }
            else -> {
                // Normalizing here makes the later "Clear other configs", save and update steps
                // all take the contact1 path for an unknown type.
                widgetType = "contact1"
                getSharedPreferences("com.evviro.i.widgets.pack.Contact1", MODE_PRIVATE).edit().apply {
                    putString("widget_contact1_${appWidgetId}_widget_type", widgetType)
                    apply()
                }
            }
        }

        // Clear other configs
        when (widgetType) {
            "contact2" -> {
                // Keys follow the pattern widget_contactN_<id>_<slot>_<field>, for example
                // widget_contact4_42_3_name for widget 42, slot 3. Removing the other families'
                // type keys keeps getSavedWidgetType's fallback, which checks Contact4 before
                // Contact2, from returning a stale family for this id.
                getSharedPreferences("com.evviro.i.widgets.pack.Contact4", MODE_PRIVATE).edit().apply {
                    for (i in 1..8) {
                        remove("widget_contact4_${appWidgetId}_${i}_name")
                        remove("widget_contact4_${appWidgetId}_${i}_number")
                        remove("widget_contact4_${appWidgetId}_${i}_photo_uri")
                        remove("widget_contact4_${appWidgetId}_${i}_custom_image")
                    }
                    remove("widget_contact4_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact3", MODE_PRIVATE).edit().apply {
                    for (i in 1..4) {
                        remove("widget_contact3_${appWidgetId}_${i}_name")
                        remove("widget_contact3_${appWidgetId}_${i}_number")
                        remove("widget_contact3_${appWidgetId}_${i}_photo_uri")
                        remove("widget_contact3_${appWidgetId}_${i}_custom_image")
                    }
                    remove("widget_contact3_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact1", MODE_PRIVATE).edit().apply {
                    remove("widget_contact1_${appWidgetId}_1_name")
                    remove("widget_contact1_${appWidgetId}_1_number")
                    remove("widget_contact1_${appWidgetId}_1_photo_uri")
                    remove("widget_contact1_${appWidgetId}_1_custom_image")
                    remove("widget_contact1_${appWidgetId}_widget_type")
                    apply()
                }
            }
            "contact3" -> {
                getSharedPreferences("com.evviro.i.widgets.pack.Contact4", MODE_PRIVATE).edit().apply {
                    for (i in 1..8) {
                        remove("widget_contact4_${appWidgetId}_${i}_name")
                        remove("widget_contact4_${appWidgetId}_${i}_number")
                        remove("widget_contact4_${appWidgetId}_${i}_photo_uri")
                        remove("widget_contact4_${appWidgetId}_${i}_custom_image")
                    }
                    remove("widget_contact4_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact2", MODE_PRIVATE).edit().apply {
                    remove("widget_contact2_${appWidgetId}_1_name")
                    remove("widget_contact2_${appWidgetId}_1_number")
                    remove("widget_contact2_${appWidgetId}_1_photo_uri")
                    remove("widget_contact2_${appWidgetId}_1_custom_image")
                    remove("widget_contact2_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact1", MODE_PRIVATE).edit().apply {
                    remove("widget_contact1_${appWidgetId}_1_name")
                    remove("widget_contact1_${appWidgetId}_1_number")
                    remove("widget_contact1_${appWidgetId}_1_photo_uri")
                    remove("widget_contact1_${appWidgetId}_1_custom_image")
                    remove("widget_contact1_${appWidgetId}_widget_type")
                    apply()
                }
            }
            "contact4" -> {
                getSharedPreferences("com.evviro.i.widgets.pack.Contact3", MODE_PRIVATE).edit().apply {
                    for (i in 1..4) {
                        remove("widget_contact3_${appWidgetId}_${i}_name")
                        remove("widget_contact3_${appWidgetId}_${i}_number")
                        remove("widget_contact3_${appWidgetId}_${i}_photo_uri")
                        remove("widget_contact3_${appWidgetId}_${i}_custom_image")
                    }
                    remove("widget_contact3_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact2", MODE_PRIVATE).edit().apply {
                    remove("widget_contact2_${appWidgetId}_1_name")
                    remove("widget_contact2_${appWidgetId}_1_number")
                    remove("widget_contact2_${appWidgetId}_1_photo_uri")
                    remove("widget_contact2_${appWidgetId}_1_custom_image")
                    remove("widget_contact2_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact1", MODE_PRIVATE).edit().apply {
                    remove("widget_contact1_${appWidgetId}_1_name")
                    remove("widget_contact1_${appWidgetId}_1_number")
                    remove("widget_contact1_${appWidgetId}_1_photo_uri")
                    remove("widget_contact1_${appWidgetId}_1_custom_image")
                    remove("widget_contact1_${appWidgetId}_widget_type")
                    apply()
                }
            }
            else -> {
                // This branch serves contact1, contact5 and contact6 alike; it removes Contact4,
                // Contact3 and Contact2 keys and leaves the Contact1, Contact5 and Contact6 files
                // untouched.
                getSharedPreferences("com.evviro.i.widgets.pack.Contact4", MODE_PRIVATE).edit().apply {
                    for (i in 1..8) {
                        remove("widget_contact4_${appWidgetId}_${i}_name")
                        remove("widget_contact4_${appWidgetId}_${i}_number")
                        remove("widget_contact4_${appWidgetId}_${i}_photo_uri")
                        remove("widget_contact4_${appWidgetId}_${i}_custom_image")
                    }
                    remove("widget_contact4_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact3", MODE_PRIVATE).edit().apply {
                    for (i in 1..4) {
                        remove("widget_contact3_${appWidgetId}_${i}_name")
                        remove("widget_contact3_${appWidgetId}_${i}_number")
                        remove("widget_contact3_${appWidgetId}_${i}_photo_uri")
                        remove("widget_contact3_${appWidgetId}_${i}_custom_image")
                    }
                    remove("widget_contact3_${appWidgetId}_widget_type")
                    apply()
                }
                getSharedPreferences("com.evviro.i.widgets.pack.Contact2", MODE_PRIVATE).edit().apply {
                    remove("widget_contact2_${appWidgetId}_1_name")
                    remove("widget_contact2_${appWidgetId}_1_number")
                    remove("widget_contact2_${appWidgetId}_1_photo_uri")
                    remove("widget_contact2_${appWidgetId}_1_custom_image")
                    remove("widget_contact2_${appWidgetId}_widget_type")
                    apply()
                }
            }
        }

        // Save contacts
        for ((slot, contact) in contacts) {
            // customImageUri is null for slots without a custom picture and is passed through
            // unchanged.
            val customImageUri = customImages[slot]
            when (widgetType) {
                "contact2" -> Contact2.saveContactPref(this, appWidgetId, slot, contact.name, contact.number, contact.photoUri, customImageUri)
                "contact3" -> Contact3.saveContactPref(this, appWidgetId, slot, contact.name, contact.number, contact.photoUri, customImageUri)
                "contact4" -> Contact4.saveContactPref(this, appWidgetId, slot, contact.name, contact.number, contact.photoUri, customImageUri)
                "contact5" -> Contact5.saveContactPref(this, appWidgetId, slot, contact.name, contact.number, contact.photoUri, customImageUri)
                "contact6" -> Contact6.saveContactPref(this, appWidgetId, slot, contact.name, contact.number, contact.photoUri, customImageUri)
                else -> Contact1.saveContactPref(this, appWidgetId, slot, contact.name, contact.number, contact.photoUri, customImageUri)
            }
        }

        // Update widget
        when (widgetType) {
            "contact2" -> Contact2.updateWidget(this, appWidgetId)
            "contact3" -> Contact3.updateWidget(this, appWidgetId)
            "contact4" -> Contact4.updateWidget(this, appWidgetId)
            "contact5" -> Contact5.updateWidget(this, appWidgetId)
            "contact6" -> Contact6.updateWidget(this, appWidgetId)
            else -> Contact1.updateWidget(this, appWidgetId)
        }

        // The widget host expects the widget id in the OK result to accept the configuration.
        setResult(RESULT_OK, Intent().apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        })
        finish()
    }

}
