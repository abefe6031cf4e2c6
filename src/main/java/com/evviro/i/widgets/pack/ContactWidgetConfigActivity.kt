/*
 * Lets the user pick a phone contact for a newly placed or existing contact home-screen widget,
 * stores it for that widget instance, and reports success to the widget host. onCreate reads the
 * widget id, works out which provider class owns the widget, preloads any saved contact, and asks
 * for READ_CONTACTS before loadContacts fills the list from a cursor. A tap in the list runs
 * onContactItemClick, which looks up the name and first phone number and enables Save. onSaveClick
 * writes the choice through the matching provider's companion helpers, refreshes the widget, and
 * sets RESULT_OK; every other exit leaves the result as canceled.
 */
package com.evviro.i.widgets.pack

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.evviro.i.widgets.pack.widgets.contacts.Contact10
import com.evviro.i.widgets.pack.widgets.contacts.Contact11
import com.evviro.i.widgets.pack.widgets.contacts.Contact12
import com.evviro.i.widgets.pack.widgets.contacts.Contact7
import com.evviro.i.widgets.pack.widgets.contacts.Contact8
import com.evviro.i.widgets.pack.widgets.contacts.Contact9
import com.evviro.i.widgets.pack.widgets.contacts.ContactTelegram
import com.evviro.i.widgets.pack.widgets.contacts.ContactWhatsapp

/**
 * Activity bound to a single widget id for its whole life; the boolean flags set in onCreate pick
 * which provider's storage and update path every later step uses.
 */
class ContactWidgetConfigActivity : AppCompatActivity() {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, which makes onCreate
     * finish at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var contactListView: ListView
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var titleTextView: TextView
    /**
     * Contacts cursor shared with the adapter; kept here so onDestroy can close it.
     */
    private var cursor: Cursor? = null
    private var adapter: ContactCursorAdapter? = null

    /**
     * Name and number the Save button writes; filled from saved preferences or from a list tap,
     * and both must be non-null to save.
     */
    private var selectedContactName: String? = null
    private var selectedContactNumber: String? = null
    /**
     * Adapter position of the highlighted row, -1 when none; read by the inner adapter so
     * rebinding rows keeps the highlight.
     */
    private var selectedItemPosition: Int = -1

    /**
     * At most one of these flags is true for a given provider class name; when none is, the
     * Contact7 path is used as the default.
     */
    private var isWidgetContact2 = false
    private var isWidgetContact3 = false
    private var isWidgetContact4 = false
    private var isWidgetContact5 = false
    private var isWidgetContact6 = false
    private var isOneContactTelegram = false
    private var isOneContactWhatsapp = false

    companion object {
        private const val TAG = "ContactWidgetConfig"
        /**
         * Request code matched in onRequestPermissionsResult to recognise the answer to this
         * activity's own contacts request.
         */
        private const val PERMISSIONS_REQUEST_READ_CONTACTS = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else so that any early finish (bad id, cancel, denied permission,
        // back press) tells the host the configuration was canceled.
        setResult(RESULT_CANCELED)

        // Get the widget ID from the intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id there is no widget to configure, so the activity closes with the
        // canceled result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "Invalid widget ID")
            Toast.makeText(this, "Invalid widget ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        Log.d(TAG, "Configuring widget with ID: $appWidgetId")

        // Determine which type of widget is being configured
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
        // Empty when the host returns no info, in which case no flag matches and the Contact7 path
        // is taken.
        val providerClass = appWidgetInfo?.provider?.className ?: ""

        // Matching is by substring of the provider's class name. Example: a provider named
        // com.evviro.i.widgets.pack.widgets.contacts.Contact10 sets only isWidgetContact4; none of
        // the tested names is a substring of another.
        isWidgetContact2 = providerClass.contains("Contact8")
        isWidgetContact3 = providerClass.contains("Contact9")
        isWidgetContact4 = providerClass.contains("Contact10")
        isWidgetContact5 = providerClass.contains("Contact11")
        isWidgetContact6 = providerClass.contains("Contact12")
        isOneContactTelegram = providerClass.contains("ContactTelegram")
        isOneContactWhatsapp = providerClass.contains("ContactWhatsapp")

        // Only used for the log line; the branch order here matches the order of the loading and
        // saving whens below.
        val widgetTypeName = when {
            isWidgetContact6 -> "Contact12 (WidgetContact6)"
            isWidgetContact5 -> "Contact11 (WidgetContact5)"
            isWidgetContact4 -> "Contact10 (WidgetContact4)"
            isWidgetContact3 -> "Contact9 (WidgetContact3)"
            isWidgetContact2 -> "Contact8 (WidgetContact2)"
            isOneContactTelegram -> "ContactTelegram"
            isOneContactWhatsapp -> "ContactWhatsapp"
            else -> "Contact7 (WidgetContact1)"
        }
        Log.d(TAG, "Widget type: $widgetTypeName")

        setContentView(R.layout.contact_widget_config)

        // Set up the toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Lets the layout draw behind the system bars; this Window call exists only on API 30 and
        // later.
        window.setDecorFitsSystemWindows(false)

        // Initialize views
        contactListView = findViewById(R.id.contact_list)
        saveButton = findViewById(R.id.save_button)
        cancelButton = findViewById(R.id.cancel_button)
        titleTextView = findViewById(R.id.title_text)

        titleTextView.text = getString(R.string.select_contact)

        // Apply custom font from assets
        try {
            // The opened stream only proves the asset exists and is closed by use; the typeface
            // itself is created from the asset path. Any failure is logged and the title keeps its
            // default font.
            val typeface = assets.open("font/nothing.ttf").use {
                Typeface.createFromAsset(assets, "font/nothing.ttf")
            }
            titleTextView.typeface = typeface
        } catch (e: Exception) {
            Log.e(TAG, "Error loading custom font: ${e.message}")
        }

        // Save stays disabled until a name and number are known, from saved preferences or from a
        // list tap.
        saveButton.isEnabled = false

        // Load existing configuration
        val existingName = when {
            isWidgetContact6 -> Contact12.loadContactNamePref(this, appWidgetId)
            isWidgetContact5 -> Contact11.loadContactNamePref(this, appWidgetId)
            isWidgetContact4 -> Contact10.loadContactNamePref(this, appWidgetId)
            isWidgetContact3 -> Contact9.loadContactNamePref(this, appWidgetId)
            isWidgetContact2 -> Contact8.loadContactNamePref(this, appWidgetId)
            isOneContactTelegram -> ContactTelegram.loadContactNamePref(this, appWidgetId)
            isOneContactWhatsapp -> ContactWhatsapp.loadContactNamePref(this, appWidgetId)
            else -> Contact7.loadContactNamePref(this, appWidgetId)
        }
        
        val existingNumber = when {
            isWidgetContact6 -> Contact12.loadContactNumberPref(this, appWidgetId)
            isWidgetContact5 -> Contact11.loadContactNumberPref(this, appWidgetId)
            isWidgetContact4 -> Contact10.loadContactNumberPref(this, appWidgetId)
            isWidgetContact3 -> Contact9.loadContactNumberPref(this, appWidgetId)
            isWidgetContact2 -> Contact8.loadContactNumberPref(this, appWidgetId)
            isOneContactTelegram -> ContactTelegram.loadContactNumberPref(this, appWidgetId)
            isOneContactWhatsapp -> ContactWhatsapp.loadContactNumberPref(this, appWidgetId)
            else -> Contact7.loadContactNumberPref(this, appWidgetId)
        }

        // A widget counts as configured only when both name and number were saved; with just one
        // present the activity starts as a fresh selection.
        if (existingName != null && existingNumber != null) {
            selectedContactName = existingName
            selectedContactNumber = existingNumber
            // Saving right away rewrites the same contact, so reopening the screen and pressing
            // Save keeps the current choice without picking again.
            saveButton.isEnabled = true

            titleTextView.text = getString(R.string.update_contact)

            Toast.makeText(
                this,
                "Widget already configured with $existingName",
                Toast.LENGTH_SHORT
            ).show()
        }

        // If permission is already granted, contacts load here. Otherwise loading waits for
        // onRequestPermissionsResult. On recreation an earlier request may still be showing, so
        // it is not made again.
        if (savedInstanceState == null) checkContactPermission()
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) loadContacts()

        // Listeners are set after the loading steps; they are needed only once the user can tap,
        // which happens after onCreate returns.
        saveButton.setOnClickListener {
            onSaveClick(it)
        }
        cancelButton.setOnClickListener {
            onCancelClick(it)
        }
    }

    /**
     * Loads contacts now when READ_CONTACTS is held; otherwise starts the system request and
     * leaves loading to onRequestPermissionsResult.
     */
    private fun checkContactPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_READ_CONTACTS
            )
        } else {
            loadContacts()
        }
    }

    /**
     * Queries the contacts table for rows with a phone number, sorted by display name, and binds
     * the result to the list. On a null cursor or any exception it shows a toast and the list
     * stays empty, so Save can only be enabled by a saved configuration.
     */
    private fun loadContacts() {
        try {
            val projection = arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
            )

            // Filtering on HAS_PHONE_NUMBER keeps out contacts that would later give no row in the
            // phone lookup of onContactItemClick.
            val selection = "${ContactsContract.Contacts.HAS_PHONE_NUMBER} = 1"
            val sortOrder = "${ContactsContract.Contacts.DISPLAY_NAME} ASC"

            val queryResult = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder
            )
            // Stored before the null check so onDestroy closes whatever cursor was returned.
            cursor = queryResult

            if (queryResult == null) {
                Log.e(TAG, "Failed to query contacts")
                Toast.makeText(this, "Failed to load contacts", Toast.LENGTH_SHORT).show()
                return
            }

            adapter = ContactCursorAdapter(this, queryResult)
            contactListView.adapter = adapter
            // The id passed on is the row's _ID column, which CursorAdapter requires in the
            // projection; onContactItemClick uses it as the contact id.
            contactListView.setOnItemClickListener { _, view, position, id ->
                onContactItemClick(contactListView, view, position, id)
            }

            Log.d(TAG, "Loaded ${cursor?.count ?: 0} contacts")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading contacts: ${e.message}")
            Toast.makeText(this, "Error loading contacts: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Moves the highlight to the tapped row and resolves that contact's display name and first
     * phone number with two separate queries keyed by the row id. Save is enabled and a toast
     * shown only when a phone row is found.
     */
    private fun onContactItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (selectedItemPosition != -1) {
            // getChildAt takes an index among visible rows, so the adapter position is shifted by
            // the first visible one. Example: previous position 12 with first visible 10 gives
            // child 2; an off-screen row returns null and is skipped, and bindView clears it when
            // it scrolls back.
            val previousView = contactListView.getChildAt(selectedItemPosition - contactListView.firstVisiblePosition)
            previousView?.isSelected = false
        }
        
        view.isSelected = true
        // Recorded before the queries so rebinding rows reflects the new choice even if a lookup
        // returns nothing.
        selectedItemPosition = position

        val nameCursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts.DISPLAY_NAME),
            "${ContactsContract.Contacts._ID} = ?",
            arrayOf(id.toString()),
            null
        )

        nameCursor?.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                selectedContactName = it.getString(nameIndex)
                Log.d(TAG, "Selected contact name: $selectedContactName")
            }
        }

        // Phone numbers live in the data table, joined by CONTACT_ID; when a contact has several,
        // only the first row returned is used, since no sort order is given.
        val numberCursor = contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
            arrayOf(id.toString()),
            null
        )

        numberCursor?.use {
            if (it.moveToFirst()) {
                val numberIndex = it.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                selectedContactNumber = it.getString(numberIndex)
                Log.d(TAG, "Selected contact number: $selectedContactNumber")

                saveButton.isEnabled = true
                Toast.makeText(
                    this,
                    "Selected: $selectedContactName",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Writes the chosen contact for the widget's provider, redraws the widget, and returns
     * RESULT_OK with the widget id; the host needs that result to keep a newly placed widget.
     */
    private fun onSaveClick(view: View) {
        // Local copies let the null check smart-cast, as the fields are mutable vars.
        val contactName = selectedContactName
        val contactNumber = selectedContactNumber

        // Guards against Save being pressed with a name but no number; the button is normally
        // disabled in that state.
        if (contactName == null || contactNumber == null) {
            Toast.makeText(this, "Please select a contact first", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            Log.d(TAG, "Saving contact: $contactName, $contactNumber")

            val appWidgetManager = AppWidgetManager.getInstance(this)
            
            // Every branch follows the same three steps: save preferences, call onUpdate on a new
            // provider instance to redraw now, then broadcast APPWIDGET_UPDATE to that provider
            // for this one id.
            when {
                isWidgetContact6 -> {
                    Contact12.saveContactPref(this, appWidgetId, contactName, contactNumber)
                    
                    val componentName = ComponentName(this, Contact12::class.java)
                    val contact12Class = Contact12()
                    contact12Class.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
                isWidgetContact5 -> {
                    Contact11.saveContactPref(this, appWidgetId, contactName, contactNumber)
                    
                    val componentName = ComponentName(this, Contact11::class.java)
                    val contact11Class = Contact11()
                    contact11Class.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
                isWidgetContact4 -> {
                    Contact10.saveContactPref(this, appWidgetId, contactName, contactNumber)
                    
                    val componentName = ComponentName(this, Contact10::class.java)
                    val contact10Class = Contact10()
                    contact10Class.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
                isWidgetContact3 -> {
                    Contact9.saveContactPref(this, appWidgetId, contactName, contactNumber)
                    
                    val componentName = ComponentName(this, Contact9::class.java)
                    val contact9Class = Contact9()
                    contact9Class.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
                isWidgetContact2 -> {
                    Contact8.saveContactPref(this, appWidgetId, contactName, contactNumber)
                    
                    val componentName = ComponentName(this, Contact8::class.java)
                    val contact8Class = Contact8()
                    contact8Class.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
                isOneContactTelegram -> {
                    // This provider's save helper takes a fifth argument, passed as null here.
                    ContactTelegram.saveContactPref(this, appWidgetId, contactName, contactNumber, null)
                    
                    val componentName = ComponentName(this, ContactTelegram::class.java)
                    val contactTelegramClass = ContactTelegram()
                    contactTelegramClass.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
                isOneContactWhatsapp -> {
                    ContactWhatsapp.saveContactPref(this, appWidgetId, contactName, contactNumber)
                    
                    val componentName = ComponentName(this, ContactWhatsapp::class.java)
                    val contactWhatsappClass = ContactWhatsapp()
                    contactWhatsappClass.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
                else -> {
                    Contact7.saveContactPref(this, appWidgetId, contactName, contactNumber)
                    
                    val componentName = ComponentName(this, Contact7::class.java)
                    val contact7Class = Contact7()
                    contact7Class.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))
                    
                    val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    updateIntent.component = componentName
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    sendBroadcast(updateIntent)
                }
            }

            // The host expects EXTRA_APPWIDGET_ID in the result intent along with RESULT_OK.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)

            Toast.makeText(this, "Widget configured successfully!", Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Widget $appWidgetId configured successfully")
            // Finishing only after setResult ensures the OK result is the one delivered.
            finish()
        } catch (e: Exception) {
            Log.e(TAG, "Error saving widget configuration: ${e.message}")
            Toast.makeText(this, "Error saving configuration: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Closes with the RESULT_CANCELED set in onCreate; nothing is written.
     */
    private fun onCancelClick(view: View) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the list cursor; it may be null when contacts never loaded.
        cursor?.close()
    }

    /**
     * Inner so bindView can read selectedItemPosition; flags 0 means the adapter registers no
     * content observer, so the list does not requery on its own.
     */
    inner class ContactCursorAdapter(context: Context, cursor: Cursor) : 
        CursorAdapter(context, cursor, 0) {
        
        /**
         * Inflates without attaching, since the ListView adds and recycles the row itself.
         */
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            return LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false)
        }

        /**
         * Fills a recycled or new row from the cursor row it is positioned on; the cursor's
         * position equals the list position because the adapter maps one to one.
         */
        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val contactName = cursor.getString(nameIndex)

            val nameView = view.findViewById<TextView>(R.id.contact_name)
            val initialView = view.findViewById<TextView>(R.id.contact_initial)

            nameView.text = contactName
            
            // First letter of the name, or "?" when the name is empty
            val initial = if (contactName.isNotEmpty()) contactName[0].toString() else "?"
            initialView.text = initial

            // Recycled views may carry an old highlight, so the state is set on every bind, true
            // only for the selected position.
            view.isSelected = cursor.position == selectedItemPosition
        }
    }

    /**
     * Handles the answer to checkContactPermission's request: granted loads the list, denied
     * closes the activity with the canceled result so the widget is not configured.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // grantResults can be empty when the request is interrupted; that case is treated as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts()
            } else {
                Log.e(TAG, "Contact permission denied")
                Toast.makeText(this, "Contact permission is required to use this widget", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }
}
