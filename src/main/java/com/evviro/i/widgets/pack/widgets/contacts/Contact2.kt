/*
 * Draws a contact widget that shows one saved contact's name and picture, with dial and message
 * buttons. Per-widget data is kept in SharedPreferences under keys that include a slot number, and
 * the drawing, configured check and delete code use only slot 1. All refresh paths and the static
 * updateWidget lead to updateAppWidget. It reads the stored strings, loads a downscaled image
 * through loadScaledImageFromUri, and then either wires the two buttons or points the container at
 * the configuration screen. For the image it tries a custom image, then the contact photo, then a
 * bundled default.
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
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.MultiContactConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

@Suppress("SameParameterValue")
class Contact2 : AppWidgetProvider() {

    companion object {
        private const val TAG = "Contact2"
        /**
         * A key for widget 12, slot 1 looks like "widget_contact2_12_1_name". Save, the loaders,
         * isWidgetConfigured and onDeleted must all build it the same way.
         */
        const val PREFS_NAME = "com.evviro.i.widgets.pack.Contact2"
        const val PREF_PREFIX_KEY = "widget_contact2_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"
        const val PREF_PHOTO_URI_KEY = "_photo_uri"
        const val PREF_CUSTOM_IMAGE_KEY = "_custom_image"
        /**
         * Threshold for the sample-size loop in loadScaledImageFromUri, compared against half the
         * image's height and half its width.
         */
        private const val MAX_IMAGE_SIZE = 256

        /**
         * Writes all four strings in one apply batch. putString with null removes a key, so
         * passing null for photoUri or customImageUri clears an earlier value and later loads
         * return null.
         */
        fun saveContactPref(
            context: Context,
            appWidgetId: Int,
            contactIndex: Int,
            name: String,
            number: String,
            photoUri: String?,
            customImageUri: String? = null
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
                putString("""${PREF_PREFIX_KEY}${appWidgetId}_${contactIndex}$PREF_NAME_KEY""", name)
                putString("""${PREF_PREFIX_KEY}${appWidgetId}_${contactIndex}$PREF_NUMBER_KEY""", number)
                putString("""${PREF_PREFIX_KEY}${appWidgetId}_${contactIndex}$PREF_PHOTO_URI_KEY""", photoUri)
                putString("""${PREF_PREFIX_KEY}${appWidgetId}_${contactIndex}$PREF_CUSTOM_IMAGE_KEY""", customImageUri)
                apply()
            }
        }

        fun loadContactNamePref(context: Context, appWidgetId: Int, contactIndex: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("""${PREF_PREFIX_KEY}${appWidgetId}_${contactIndex}$PREF_NAME_KEY""", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int, contactIndex: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("""${PREF_PREFIX_KEY}${appWidgetId}_${contactIndex}$PREF_NUMBER_KEY""", null)
        }

        fun loadContactPhotoUriPref(context: Context, appWidgetId: Int, contactIndex: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("""${PREF_PREFIX_KEY}${appWidgetId}_${contactIndex}$PREF_PHOTO_URI_KEY""", null)
        }

        /**
         * Uses the same key scheme as the other loaders, with slot in the place of contactIndex.
         */
        fun loadCustomImagePref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("""${PREF_PREFIX_KEY}${appWidgetId}_${slot}$PREF_CUSTOM_IMAGE_KEY""", null)
        }

        /**
         * Only slot 1 counts: the widget is configured once that slot has both a name and a
         * number, the same test updateAppWidget applies before drawing the contact.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            val contactName = loadContactNamePref(context, appWidgetId, 1)
            val contactNumber = loadContactNumberPref(context, appWidgetId, 1)
            return contactName != null && contactNumber != null
        }

        /**
         * Lets code without a provider instance redraw one widget. A new instance is enough
         * because updateAppWidget takes everything from preferences and its arguments.
         */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetInstance = Contact2()
            widgetInstance.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Runs applyPendingToWidgets once for all ids before redrawing each widget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Runs after super.onReceive has already routed the broadcast. Configured widgets are
        // redrawn directly, while unconfigured ones must first pass the provider check below.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                ?: return
            val appWidgetManager = AppWidgetManager.getInstance(context)
            for (appWidgetId in appWidgetIds) {
                // Unconfigured widgets are only refreshed when they belong to this provider
                if (!isWidgetConfigured(context, appWidgetId)) {
                    // An id with no widget info or no provider is skipped. The class-name test is
                    // a substring match, so only providers whose class name contains Contact2
                    // pass.
                    val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId) ?: continue
                    val widgetProvider = appWidgetInfo.provider ?: continue
                    val className = widgetProvider.className
                    if (className == null || !className.contains("Contact2")) continue
                }
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Removes only the slot-1 keys, the same slot updateAppWidget reads, and commits all
        // removals in a single apply.
        WidgetRatioPreferences.removeRatios(context, appWidgetIds)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            editor.remove("""${PREF_PREFIX_KEY}${appWidgetId}_1$PREF_NAME_KEY""")
            editor.remove("""${PREF_PREFIX_KEY}${appWidgetId}_1$PREF_NUMBER_KEY""")
            editor.remove("""${PREF_PREFIX_KEY}${appWidgetId}_1$PREF_PHOTO_URI_KEY""")
            editor.remove("""${PREF_PREFIX_KEY}${appWidgetId}_1$PREF_CUSTOM_IMAGE_KEY""")
        }
        editor.apply()
    }

    /**
     * Any exception while building the views is logged and ends the update before
     * appWidgetManager.updateAppWidget, so the widget is not refreshed on that call.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.contact2_layout)

            // Apply the user's aspect ratio preference
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root
            )

            val contactName1 = loadContactNamePref(context, appWidgetId, 1)
            val contactNumber1 = loadContactNumberPref(context, appWidgetId, 1)
            val contactPhotoUri1 = loadContactPhotoUriPref(context, appWidgetId, 1)
            val contactCustomImage1 = loadCustomImagePref(context, appWidgetId, 1)

            var hasConfiguredContact = false

            if (contactName1 != null && contactNumber1 != null) {
                views.setTextViewText(R.id.contact_name, contactName1)

                // Prefer the custom image, then the contact photo, then the default image
                if (contactCustomImage1 != null) {
                    try {
                        loadScaledImageFromUri(context, views, R.id.contact_image, contactCustomImage1.toUri())
                    } catch (e: Exception) {
                        if (contactPhotoUri1 != null) {
                            // If the photo also fails, runCatching swallows the error, and the
                            // default image that loadScaledImageFromUri set in its catch block
                            // stays in the views.
                            runCatching { loadScaledImageFromUri(context, views, R.id.contact_image, contactPhotoUri1.toUri()) }
                        } else {
                            views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)
                        }
                    }
                } else if (contactPhotoUri1 == null) {
                    views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)
                } else {
                    try {
                        loadScaledImageFromUri(context, views, R.id.contact_image, contactPhotoUri1.toUri())
                    } catch (e: Exception) {
                        views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)
                    }
                }
                hasConfiguredContact = true
            }

            if (hasConfiguredContact) {
                val callIntent1 = Intent(Intent.ACTION_DIAL).apply {
                    // Uri.fromParts encodes the number as the scheme-specific part. ACTION_DIAL
                    // opens the dialer with the number filled in and does not place the call.
                    data = Uri.fromParts("tel", contactNumber1, null)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                // Request codes keep the actions apart per widget: widget 7 gets 700 for dial and
                // 701 for SMS, while its configuration PendingIntent uses 7.
                val callPendingIntent1 = PendingIntent.getActivity(
                    context, appWidgetId * 100, callIntent1,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.call_button, callPendingIntent1)

                val smsIntent1 = Intent(Intent.ACTION_VIEW).apply {
                    val smsUri = "sms:${contactNumber1}".toUri()
                    data = smsUri
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                val smsPendingIntent1 = PendingIntent.getActivity(
                    context, appWidgetId * 100 + 1, smsIntent1,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.message_button, smsPendingIntent1)
            } else {
                views.setTextViewText(R.id.contact_name, context.getString(R.string.tap_to_configure))
                views.setImageViewResource(R.id.contact_image, R.drawable.default_contact_image)

                val configIntent = createConfigIntent(context, appWidgetId)
                val configPendingIntent = createPendingIntent(context, appWidgetId, configIntent)
                views.setOnClickPendingIntent(R.id.contact_container, configPendingIntent)
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    /**
     * Tries two sources in order and returns after setting the first bitmap it decodes: first the
     * contact photo stream when the URI looks like a contact URI, then the URI itself. If neither
     * yields a bitmap it sets the default image. On any error it sets the default image and
     * rethrows, so callers can try another source.
     */
    private fun loadScaledImageFromUri(context: Context, views: RemoteViews, @Suppress("SameParameterValue") viewId: Int, uri: Uri) {
        try {
            // contactId is the last path segment only when the URI text contains "contacts" and
            // its first segment is not display_photo. Otherwise it is null and the contact branch
            // is skipped.
            val contactId = uri.lastPathSegment?.takeIf { uri.toString().contains("contacts") && uri.pathSegments.firstOrNull() != "display_photo" }

            // Contact URIs are read through the contact photo stream first
            if (contactId != null) {
                // The stream is opened twice because the bounds pass reads through it. A null
                // stream means the contact has no photo, and control falls through to the direct
                // read.
                val boundsStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.contentResolver,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                )
                if (boundsStream != null) {
                    // With inJustDecodeBounds, decodeStream only fills outHeight and outWidth and
                    // allocates no pixel memory.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeStream(boundsStream, null, options)
                    boundsStream.close()

                    var scaleFactor = 1
                    // For a 1024x768 image the halves are 512 and 384. Scales 1 and 2 keep
                    // 512/scale at or above 256, so the loop stops at 4 and the image is decoded
                    // at about 256x192. If the bounds pass fails, outHeight and outWidth are -1,
                    // the halves become 0, and the scale stays 1.
                    val (height, width) = options.run { outHeight / 2 to outWidth / 2 }
                    while (height / scaleFactor >= MAX_IMAGE_SIZE || width / scaleFactor >= MAX_IMAGE_SIZE) scaleFactor *= 2

                    val photoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.contentResolver,
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                    )
                    photoStream?.use {
                        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
                        val bitmap = BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                            inSampleSize = scaleFactor
                            inPreferredConfig = Bitmap.Config.RGB_565
                        })
                        if (bitmap != null) {
                            views.setImageViewBitmap(viewId, bitmap)
                            return
                        }
                    }
                }
            }

            // Otherwise read the URI directly
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()

                var scaleFactor = 1
                val (height, width) = options.run { outHeight / 2 to outWidth / 2 }
                while (height / scaleFactor >= MAX_IMAGE_SIZE || width / scaleFactor >= MAX_IMAGE_SIZE) scaleFactor *= 2

                // A second stream is opened because the bounds pass consumed and closed the first;
                // the scale is computed the same way as in the contact branch.
                context.contentResolver.openInputStream(uri)?.use {
                    val bitmap = BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                        inSampleSize = scaleFactor
                        inPreferredConfig = Bitmap.Config.RGB_565
                    })
                    if (bitmap != null) {
                        views.setImageViewBitmap(viewId, bitmap)
                        return
                    }
                }
            }

            // Reached when no stream could be opened or every decode returned null.
            views.setImageViewResource(viewId, R.drawable.default_contact_image)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image: ${e.message}")
            views.setImageViewResource(viewId, R.drawable.default_contact_image)
            // Rethrown after the default is set, so the catch blocks in updateAppWidget can try
            // the next source.
            throw e
        }
    }

    private fun createConfigIntent(context: Context, appWidgetId: Int): Intent {
        return Intent(context, MultiContactConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("widget_type", "contact2")
            // The data URI puts the widget id into the intent itself, so intents for different
            // widgets also differ under Intent.filterEquals, not only by request code.
            data = "widget://contact2/config/$appWidgetId".toUri()
        }
    }

    /**
     * Here requestCode is the widget id, which keeps each widget's configuration PendingIntent
     * separate.
     */
    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
