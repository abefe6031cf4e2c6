/*
 * Renders a home-screen widget for one contact: the name, a photo and a tap action that opens the
 * dialer with the stored number. An unconfigured widget instead shows a prompt that opens the
 * config activity. Contact data lives in one private preferences file, under keys built from the
 * widget id and slot. The companion functions write and read those keys, and only slot 1 is ever
 * rendered or deleted. Update broadcasts, resizes and external `updateWidget` calls all lead to
 * `updateAppWidget`, which reads the stored values and picks an image source and a click target.
 * It then pushes the whole `RemoteViews` to the widget.
 */
package com.evviro.i.widgets.pack.widgets.contacts

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.widget.RemoteViews

import com.evviro.i.widgets.pack.MultiContactConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

import java.io.InputStream

class Contact1 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Contact1"
        const val PREFS_NAME = "com.evviro.i.widgets.pack.Contact1"
        /**
         * Keys are prefix, widget id, underscore, slot, then a suffix. For example, widget 42,
         * slot 1, name gives "widget_contact1_42_1_name".
         */
        const val PREF_PREFIX_KEY = "widget_contact1_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"
        const val PREF_PHOTO_URI_KEY = "_photo_uri"
        const val PREF_CUSTOM_IMAGE_KEY = "_custom_image"
        /**
         * Pixel bound that drives the power-of-two sample size chosen in `loadScaledImageFromUri`.
         */
        private const val MAX_IMAGE_SIZE = 256

        /**
         * Writes all four slot fields in one editor, and `apply()` commits them asynchronously. A
         * null `photoUri` or `customImageUri` removes that key, so the matching load returns null
         * afterwards.
         */
        fun saveContactPref(
            context: Context,
            appWidgetId: Int,
            slot: Int,
            name: String,
            number: String,
            photoUri: String?,
            customImageUri: String? = null
        ) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_NAME_KEY}", name)
                putString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_NUMBER_KEY}", number)
                putString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_PHOTO_URI_KEY}", photoUri)
                putString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_CUSTOM_IMAGE_KEY}", customImageUri)
                apply()
            }
        }

        /**
         * Each loader reads one slot field and returns null when the key was never written or was
         * removed.
         */
        fun loadContactNamePref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_NAME_KEY}", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_NUMBER_KEY}", null)
        }

        fun loadContactPhotoUriPref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_PHOTO_URI_KEY}", null)
        }

        fun loadCustomImagePref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("${PREF_PREFIX_KEY}${appWidgetId}_${slot}${PREF_CUSTOM_IMAGE_KEY}", null)
        }

        /**
         * Only slot 1 is checked, and it needs both name and number; a missing photo does not make
         * the widget unconfigured.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val name = loadContactNamePref(context, appWidgetId, 1)
            val number = loadContactNumberPref(context, appWidgetId, 1)
            return name != null && number != null
        }

        /**
         * Builds a throwaway provider instance so code outside a broadcast can redraw one widget.
         * This works because `updateAppWidget` keeps no per-instance state.
         */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widget = Contact1()
            widget.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * The per-widget data URI stops intents for different widget ids from comparing equal. This
     * keeps their PendingIntents separate even apart from the request code.
     */
    private fun createConfigIntent(context: Context, appWidgetId: Int): Intent {
        return Intent(context, MultiContactConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("widget_type", "contact1")
            data = Uri.parse("widget://contact1/config/$appWidgetId")
        }
    }

    /**
     * The widget id is the request code, and FLAG_UPDATE_CURRENT swaps in the new intent's extras
     * when a matching PendingIntent already exists.
     */
    private fun createPendingIntent(context: Context, appWidgetId: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context, appWidgetId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun loadScaledImageFromUri(context: Context, views: RemoteViews, viewId: Int, uri: Uri) {
        // Opens the source twice: once for a bounds-only pass, then again for the real decode,
        // because the first pass consumes the stream. Returns false when the provider yields null
        // or the decode gives no bitmap.
        fun loadFromStream(inputStreamProvider: () -> InputStream?): Boolean {
            val stream1 = inputStreamProvider() ?: return false
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(stream1, null, options)
            stream1.close()

            var inSampleSize = 1
            // If the bounds pass fails, the sizes are not positive, so the sample size stays 1.
            // For a 1000x800 image the halves are 500 and 400. At 1, 500 is at least 256, so the
            // size doubles to 2. Then 250 and 200 are both below 256, so the image decodes at
            // about 500x400.
            if (options.outHeight > MAX_IMAGE_SIZE || options.outWidth > MAX_IMAGE_SIZE) {
                val halfHeight: Int = options.outHeight / 2
                val halfWidth: Int = options.outWidth / 2
                while ((halfHeight / inSampleSize) >= MAX_IMAGE_SIZE || (halfWidth / inSampleSize) >= MAX_IMAGE_SIZE) {
                    inSampleSize *= 2
                }
            }

            val stream2 = inputStreamProvider() ?: return false
            stream2.use {
                val decodeOptions = BitmapFactory.Options().apply {
                    this.inSampleSize = inSampleSize
                    // RGB_565 uses two bytes per pixel instead of four, and drops alpha.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                val bitmap = BitmapFactory.decodeStream(stream2, null, decodeOptions)
                if (bitmap != null) {
                    views.setImageViewBitmap(viewId, bitmap)
                    return true
                }
            }
            return false
        }

        try {
            // Only URIs whose string contains "contacts", other than display photo URIs, are
            // treated as contact URIs, with the last path segment used as the contact id.
            val contactId = uri.toString().let { uriString ->
                if (uriString.contains("contacts") && uri.pathSegments.firstOrNull() != "display_photo") uri.lastPathSegment else null
            }

            // For a contact URI, the photo comes through ContactsContract first. If the contact
            // has no photo stream, this yields false and the code falls through to opening the URI
            // directly.
            if (contactId != null && loadFromStream {
                    val contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        contactId
                    )
                    ContactsContract.Contacts.openContactPhotoInputStream(
                        context.contentResolver,
                        contactUri
                    )
                }) return

            if (loadFromStream { context.contentResolver.openInputStream(uri) }) return

            // Reached when neither source yields a bitmap, without any exception.
            views.setImageViewResource(viewId, R.drawable.default_contact_image)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image: ${e.message}")
            views.setImageViewResource(viewId, R.drawable.default_contact_image)
            // Sets the default image but rethrows anyway. The caller's catch then decides whether
            // to try the contact photo URI instead.
            throw e
        }
    }

    /**
     * Pending ratio preferences are applied before the loop, so each widget is rendered with its
     * new size setting.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply any pending preference changes
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * `newOptions` is not read here; the size handling in `updateAppWidget` takes the widget id
     * and the manager instead.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Handle widget resize - update the widget with new size
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Removes the ratio preferences and the slot 1 contact keys for each deleted id. Keys for any
     * other slot stay in the file.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.removeWidgetPreferences(context, appWidgetIds)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        with(prefs.edit()) {
            for (appWidgetId in appWidgetIds) {
                remove("${PREF_PREFIX_KEY}${appWidgetId}_1${PREF_NAME_KEY}")
                remove("${PREF_PREFIX_KEY}${appWidgetId}_1${PREF_NUMBER_KEY}")
                remove("${PREF_PREFIX_KEY}${appWidgetId}_1${PREF_PHOTO_URI_KEY}")
                remove("${PREF_PREFIX_KEY}${appWidgetId}_1${PREF_CUSTOM_IMAGE_KEY}")
            }
            apply()
        }
    }

    /**
     * `super.onReceive` dispatches the standard widget actions, including this update broadcast to
     * `onUpdate`. The branch below then renders the listed ids again.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    for (appWidgetId in appWidgetIds) {
                        if (isWidgetConfigured(context, appWidgetId)) {
                            updateAppWidget(context, appWidgetManager, appWidgetId)
                        } else {
                            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                            val provider = appWidgetInfo?.provider
                            // An unconfigured id is redrawn only when its provider class name
                            // contains "Contact1". It then gets the tap-to-configure layout.
                            if (provider != null && provider.className?.contains("Contact1") == true) {
                                updateAppWidget(context, appWidgetManager, appWidgetId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads slot 1 and builds the views from scratch. Both name and number select the contact
     * layout, and anything less selects the configure prompt.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.contact1_layout)

            // Apply the user's size preference to the widget root
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val contactName = loadContactNamePref(context, appWidgetId, 1)
            val contactNumber = loadContactNumberPref(context, appWidgetId, 1)
            val contactPhotoUri = loadContactPhotoUriPref(context, appWidgetId, 1)
            val customImageUri = loadCustomImagePref(context, appWidgetId, 1)

            if (contactName != null && contactNumber != null) {
                views.setTextViewText(R.id.contact_name, contactName)

                // Image precedence is custom image, then contact photo, then the default. The
                // contact photo is tried only when the custom image load throws. A custom image
                // that merely fails to decode leaves the default image set.
                if (customImageUri != null) {
                    try {
                        val uri = Uri.parse(customImageUri)
                        loadScaledImageFromUri(context, views, R.id.contact_image, uri)
                    } catch (e: Exception) {
                        if (contactPhotoUri != null) {
                            try {
                                val uri = Uri.parse(contactPhotoUri)
                                loadScaledImageFromUri(context, views, R.id.contact_image, uri)
                            } catch (e2: Exception) {
                                views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)
                            }
                        } else {
                            views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)
                        }
                    }
                } else if (contactPhotoUri != null) {
                    try {
                        val uri = Uri.parse(contactPhotoUri)
                        loadScaledImageFromUri(context, views, R.id.contact_image, uri)
                    } catch (e: Exception) {
                        views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)
                    }
                } else {
                    views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)
                }

                // ACTION_DIAL only pre-fills the dialer, so no call permission is involved.
                // `fromParts` encodes the number into the tel URI. NEW_TASK is set because the
                // activity is started from outside an activity context.
                val callIntent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.fromParts("tel", contactNumber, null)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                val callPendingIntent = createPendingIntent(context, appWidgetId, callIntent)
                views.setOnClickPendingIntent(R.id.contact_container, callPendingIntent)

            } else {
                views.setTextViewText(R.id.contact_name, context.getString(R.string.tap_to_configure))
                views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)

                val configIntent = createConfigIntent(context, appWidgetId)
                val configPendingIntent = createPendingIntent(context, appWidgetId, configIntent)
                views.setOnClickPendingIntent(R.id.contact_container, configPendingIntent)
            }

            // Replaces the widget's whole view hierarchy with these views.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            // Failures are only logged, so the widget keeps whatever views were last pushed to it.
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }
}
