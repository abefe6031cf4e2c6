/*
 * Draws a home screen widget for one contact: a background image, and a tap that opens an SMS to
 * the saved number. Until a name and number are saved, the widget shows a default image and a tap
 * opens the configuration screen instead. Each widget's contact data sits in one shared
 * preferences file, under keys built from a prefix, the widget id, a position and a field suffix.
 * Only position 1 is read or removed here. Every refresh path (update, update broadcast, resize
 * and the companion helper) ends in updateAppWidget, which builds the views and pushes them to the
 * manager. Images are decoded twice: once for bounds, then with a power-of-two sample size, each
 * time from a freshly opened stream.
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

class Contact6 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Contact6"
        /**
         * Limit in pixels for each side of a decoded image; larger sources are subsampled by a
         * power of two until both sides fit.
         */
        private const val MAX_IMAGE_SIZE = 1024
        const val PREFS_NAME = "com.evviro.i.widgets.pack.Contact6"
        /**
         * Full keys join prefix, widget id, "_", position and suffix, e.g. widget 42 at position 1
         * stores its name under "widget_contact6_42_1_name".
         */
        const val PREF_PREFIX_KEY = "widget_contact6_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"
        const val PREF_PHOTO_URI_KEY = "_photo_uri"
        const val PREF_CUSTOM_IMAGE_KEY = "_custom_image"

        /**
         * A widget counts as configured only when position 1 has both a name and a number; photo
         * and custom image are optional.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            return loadContactNamePref(context, appWidgetId, 1) != null &&
                    loadContactNumberPref(context, appWidgetId, 1) != null
        }

        fun loadContactNamePref(context: Context, appWidgetId: Int, position: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_NAME_KEY, null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int, position: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_NUMBER_KEY, null)
        }

        fun loadContactPhotoUriPref(context: Context, appWidgetId: Int, position: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_PHOTO_URI_KEY, null)
        }

        fun loadCustomImagePref(context: Context, appWidgetId: Int, position: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_CUSTOM_IMAGE_KEY, null)
        }

        /**
         * A null photoUri or customImage goes through putString(null), which removes that key
         * rather than storing an empty value. apply updates the in-memory preferences at once, so
         * a redraw right after sees the new values.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, position: Int, name: String, number: String, photoUri: String?, customImage: String? = null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_NAME_KEY, name)
                .putString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_NUMBER_KEY, number)
                .putString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_PHOTO_URI_KEY, photoUri)
                .putString(PREF_PREFIX_KEY + appWidgetId + "_" + position + PREF_CUSTOM_IMAGE_KEY, customImage)
                .apply()
        }

        /**
         * Lets other code redraw one widget, such as after configuration. A fresh instance is
         * enough because updateAppWidget reads only preferences and its arguments, never instance
         * fields.
         */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widget = Contact6()
            widget.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Only update broadcasts get the extra pass below; every other action is left to the base
        // class.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    // Unconfigured widgets are only refreshed if they belong to this provider
                    if (!isWidgetConfigured(context, appWidgetId)) {
                        // A null provider info, meaning the id is not bound to any provider, skips
                        // the id. Otherwise the provider's class name is matched by substring.
                        val className = appWidgetManager.getAppWidgetInfo(appWidgetId)?.provider?.className
                        if (className == null || !className.contains("Contact6")) {
                            continue
                        }
                    }
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before the loop, so the redraws below read whatever ratio settings it stores.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Ratio data and the four position-1 keys go for each deleted id; keys saved under any other
     * position are left in the file.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.deleteIds(context, appWidgetIds)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove(PREF_PREFIX_KEY + appWidgetId + "_1" + PREF_NAME_KEY)
            editor.remove(PREF_PREFIX_KEY + appWidgetId + "_1" + PREF_NUMBER_KEY)
            editor.remove(PREF_PREFIX_KEY + appWidgetId + "_1" + PREF_PHOTO_URI_KEY)
            editor.remove(PREF_PREFIX_KEY + appWidgetId + "_1" + PREF_CUSTOM_IMAGE_KEY)
        }
        // One apply commits the removals for all ids together.
        editor.apply()
    }

    /**
     * Redraws on resize so the ratio preference is applied again against the new widget size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Image choice for a configured widget runs in order: the custom image if it can still be
     * opened, then the contact photo URI, then the default drawable.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.contact6_layout)
            WidgetRatioUtils.applyUserPreference(context, views, appWidgetManager, appWidgetId, R.id.widget_root)

            val contactName = loadContactNamePref(context, appWidgetId, 1)
            val contactNumber = loadContactNumberPref(context, appWidgetId, 1)
            val contactPhotoUri = loadContactPhotoUriPref(context, appWidgetId, 1)
            val customImage = loadCustomImagePref(context, appWidgetId, 1)

            // Both name and number must be present; if either is missing, the widget shows the
            // unconfigured look.
            if (contactName == null || contactNumber == null) {
                views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                val configIntent = createConfigIntent(context, appWidgetId)
                val configPendingIntent = createPendingIntent(context, appWidgetId, configIntent)
                views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
            } else {
                if (customImage != null) {
                    try {
                        val uri = Uri.parse(customImage)
                        (context.contentResolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(customImage)).close()
                        loadScaledImageFromUri(context, views, R.id.contact_background_image, uri)
                    } catch (e: Exception) {
                        if (contactPhotoUri != null) {
                            loadScaledImageFromUri(context, views, R.id.contact_background_image, Uri.parse(contactPhotoUri))
                        } else {
                            views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                        }
                    }
                } else if (contactPhotoUri != null) {
                    try {
                        val uri = Uri.parse(contactPhotoUri)
                        loadScaledImageFromUri(context, views, R.id.contact_background_image, uri)
                    } catch (e: Exception) {
                        views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                    }
                } else {
                    views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                }

                val contactIntent = Intent(Intent.ACTION_VIEW).apply {
                    // The sms: scheme with the stored number makes the tap open a messaging screen
                    // addressed to that number.
                    data = Uri.parse("sms:$contactNumber")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The request code is multiplied by 100, so widget 7 uses 700 for this SMS intent
                // and 7 for its config intent.
                val contactPendingIntent = createPendingIntent(context, appWidgetId * 100, contactIntent)
                views.setOnClickPendingIntent(R.id.widget_container, contactPendingIntent)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            // On any failure the widget is left as it was for this pass, and only the message is
            // logged.
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    private fun createConfigIntent(context: Context, appWidgetId: Int): Intent {
        return Intent(context, MultiContactConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("widget_type", "contact6")
            // A data URI unique to each widget makes config intents for different ids differ under
            // Intent.filterEquals, which ignores extras. Without it, their PendingIntents could be
            // treated as one.
            data = Uri.parse("widget://contact6/config/$appWidgetId")
        }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
     * FLAG_IMMUTABLE is required on Android 12 and later.
     */
    private fun createPendingIntent(context: Context, appWidgetId: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun loadScaledImageFromUri(context: Context, views: RemoteViews, imageViewId: Int, uri: Uri) {
        try {
            val uriString = uri.toString()

            // Contact URIs other than display photo URIs: try the contact's own photo first, then
            // fall back to the URI itself
            if (uriString.contains("contacts") && uri.pathSegments.firstOrNull() != "display_photo") {
                val contactId = uri.lastPathSegment
                if (contactId != null) {
                    val contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        contactId
                    )
                    // Returns null when the contact has no photo, which skips straight to the
                    // generic path.
                    ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, contactUri)?.use { stream ->
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        // With inJustDecodeBounds set, decodeStream returns no bitmap but fills
                        // outWidth and outHeight.
                        BitmapFactory.decodeStream(stream, null, options)
                        // The bounds pass has consumed this stream, so the real decode opens a
                        // second one.
                        stream.close()

                        var scaleFactor = 1
                        if (options.outHeight > MAX_IMAGE_SIZE || options.outWidth > MAX_IMAGE_SIZE) {
                            // Doubles the factor until both decoded sides are at most the limit.
                            // Example: 4000x3000 needs a factor of 4, since at 2 the 2000 side is
                            // still above 1024, leaving a 1000x750 bitmap. The factor is always a
                            // power of two.
                            while (options.outHeight / scaleFactor > MAX_IMAGE_SIZE || options.outWidth / scaleFactor > MAX_IMAGE_SIZE) {
                                scaleFactor *= 2
                            }
                        }

                        ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, contactUri)?.use { photoStream ->
                            val decodeOptions = BitmapFactory.Options().apply {
                                inSampleSize = scaleFactor
                                // Decodes at full 32-bit color.
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                            }
                            val bitmap = BitmapFactory.decodeStream(photoStream, null, decodeOptions)
                            if (bitmap != null) {
                                views.setImageViewBitmap(imageViewId, bitmap)
                                // Returning here skips the default image set at the end of the
                                // method.
                                return
                            }
                        }
                    }
                }
            }

            // If the resolver returns null for this URI, nothing is decoded and the default image
            // is set below.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(stream, null, options)
                stream.close()

                var scaleFactor = 1
                if (options.outHeight > MAX_IMAGE_SIZE || options.outWidth > MAX_IMAGE_SIZE) {
                    // Same sizing as the contact path, e.g. a 1500x800 image gets a factor of 2
                    // and decodes to 750x400.
                    while (options.outHeight / scaleFactor > MAX_IMAGE_SIZE || options.outWidth / scaleFactor > MAX_IMAGE_SIZE) {
                        scaleFactor *= 2
                    }
                }

                // Reopened because the bounds pass consumed the first stream; a bitmap that still
                // fails to decode falls through to the default image.
                context.contentResolver.openInputStream(uri)?.use { imageStream ->
                    val decodeOptions = BitmapFactory.Options().apply {
                        inSampleSize = scaleFactor
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    val bitmap = BitmapFactory.decodeStream(imageStream, null, decodeOptions)
                    if (bitmap != null) {
                        views.setImageViewBitmap(imageViewId, bitmap)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image: ${e.message}")
        }
        // Reached when no path produced a bitmap or an exception was caught, so the image view is
        // never left without an image.
        views.setImageViewResource(imageViewId, R.drawable.default_contact_image)
    }
}
