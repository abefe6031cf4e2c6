/*
 * Runs a home-screen widget that shows up to four contact slots per widget instance, each with a
 * name, a photo and a tap-to-dial action. Each slot's name, number, photo URI and custom image are
 * kept in one SharedPreferences file under keys built from a prefix, the widget id, the slot and a
 * suffix. The companion functions read and write these keys, and updateAppWidget reads all four
 * slots to build the RemoteViews. onUpdate, onReceive, onAppWidgetOptionsChanged and the companion
 * updateWidget all end in updateAppWidget, and onDeleted removes the slot keys. An unconfigured
 * slot opens MultiContactConfigActivity, and a configured slot opens the dialer.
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
import android.provider.ContactsContract.Contacts
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import androidx.core.net.toUri
import com.evviro.i.widgets.pack.MultiContactConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils
import java.io.InputStream

class Contact3 : AppWidgetProvider() {
    companion object {
        private const val TAG = "Contact3"
        const val PREFS_NAME = "com.evviro.i.widgets.pack.Contact3"
        const val PREF_PREFIX_KEY = "widget_contact3_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"
        const val PREF_PHOTO_URI_KEY = "_photo_uri"
        const val PREF_CUSTOM_IMAGE_KEY = "_custom_image"
        // Downsample incoming photos when their bounding box exceeds this.
        private const val MAX_IMAGE_SIZE = 128

        /**
         * Keys follow prefix + id + "_" + slot + suffix, so widget 7, slot 2 reads
         * "widget_contact3_7_2_name"; the three loaders below use the same layout and return null
         * when nothing was saved.
         */
        fun loadContactNamePref(context: Context, appWidgetId: Int, slot: Int): String? {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NAME_KEY", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int, slot: Int): String? {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NUMBER_KEY", null)
        }

        fun loadContactPhotoUriPref(context: Context, appWidgetId: Int, slot: Int): String? {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_PHOTO_URI_KEY", null)
        }

        fun loadCustomImagePref(context: Context, appWidgetId: Int, slot: Int): String? {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_CUSTOM_IMAGE_KEY", null)
        }

        /**
         * All four values are written in one edit, so they are committed together. The number,
         * photo and custom-image keys use a different template spelling but build the same strings
         * as the loaders, for example "widget_contact3_7_2_number". A null photoUri or customImage
         * passed to putString removes that key rather than storing a value.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, slot: Int, name: String, number: String, photoUri: String?, customImage: String? = null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit {
                putString(
                    "$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NAME_KEY",
                    name
                )
                putString(
                    "$PREF_PREFIX_KEY$appWidgetId${"_"}$slot${PREF_NUMBER_KEY}",
                    number
                )
                putString(
                    "$PREF_PREFIX_KEY$appWidgetId${"_"}$slot$PREF_PHOTO_URI_KEY",
                    photoUri
                )
                putString(
                    "$PREF_PREFIX_KEY$appWidgetId${"_"}$slot$PREF_CUSTOM_IMAGE_KEY",
                    customImage
                )
            }
        }

        /**
         * A slot counts only when both its name and its number are present, so a slot with a name
         * but no number does not make the widget configured.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            // Check if at least one contact is configured
            for (slot in 1..4) {
                val name = loadContactNamePref(context, appWidgetId, slot)
                val number = loadContactNumberPref(context, appWidgetId, slot)
                if (name != null && number != null) return true
            }
            return false
        }

        /**
         * Records the widget type, then deletes every Contact4 key for this widget id (slots 1 to
         * 8 plus its type key) from Contact4's own preferences file, and then renders.
         */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // Mark this widget as contact3 type
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                // This builds the same key that onReceive reads as PREF_PREFIX_KEY + id +
                // "_widget_type".
                putString(
                    "widget_contact3_${appWidgetId}_widget_type",
                    "contact3"
                )
            }

            // Clean up contact4 preferences if they exist
            val contact4Prefs = context.getSharedPreferences(
                "com.evviro.i.widgets.pack.Contact4",
                Context.MODE_PRIVATE
            )
            contact4Prefs.edit {
                // Remove contact4-specific preferences
                for (slot in 1..8) {
                    remove("widget_contact4_${appWidgetId}_${slot}_name")
                    remove("widget_contact4_${appWidgetId}_${slot}_number")
                    remove("widget_contact4_${appWidgetId}_${slot}_photo_uri")
                    remove("widget_contact4_${appWidgetId}_${slot}_custom_image")
                }
                remove("widget_contact4_${appWidgetId}_widget_type")
            }

            // Create widget instance and update it
            val provider = Contact3()
            // The new instance works because updateAppWidget only uses the context and manager
            // passed in, not any state of the provider object.
            provider.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Called before any widget is rendered in this batch.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Handle updates for all widgets provided
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * All ids are cleared inside a single edit block, so the removals are committed once for the
     * whole batch.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetRatioPreferences.clearForWidgets(context, appWidgetIds)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            for (appWidgetId in appWidgetIds) {
                // Remove all contact info for this widget
                for (slot in 1..4) {
                    remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NAME_KEY")
                    remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NUMBER_KEY")
                    remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_PHOTO_URI_KEY")
                    remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_CUSTOM_IMAGE_KEY")
                }
            }
        }
    }

    /**
     * newOptions is not read here; the whole widget is rebuilt through the same path as a normal
     * update.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Re-render with the new size
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    // Re-render widgets of this type when an update broadcast arrives.
    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive still runs the standard AppWidgetProvider dispatch before the extra
        // handling below.
        super.onReceive(context, intent)

        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    // A missing type key becomes "", which never equals "contact3", so the id then
                    // falls through to the configured-slot check.
                    val widgetType = context
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString("$PREF_PREFIX_KEY${appWidgetId}_widget_type", null) ?: ""

                    // Because updateAppWidget writes the type key on every render, any id this
                    // class has rendered once passes this check from then on.
                    val isContact3Widget = widgetType == "contact3" ||
                            isWidgetConfigured(context, appWidgetId)

                    // Otherwise only update widgets whose provider is this class
                    if (!isContact3Widget) {
                        val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
                        // With no widget info or provider the id is skipped. For example, an id
                        // whose provider class is "...Contact4", with no Contact3 type key and no
                        // configured slot, is not rendered.
                        val providerName = appWidgetInfo?.provider?.className ?: continue

                        // This is a substring test, so any provider class name that contains
                        // "Contact3" passes.
                        if (!providerName.contains("Contact3")) {
                            continue
                        }
                    }

                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
            }
        }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists. Two
     * PendingIntents match only if their request code is the same and their Intents are equal in
     * action, data, component and categories.
     */
    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The three slot-to-view mappers only accept slots 1 to 4, and updateAppWidget only passes
     * values from 1..4.
     */
    private fun getContainerResId(slot: Int): Int = when (slot) {
        1 -> R.id.contact_container_1
        2 -> R.id.contact_container_2
        3 -> R.id.contact_container_3
        4 -> R.id.contact_container_4
        else -> throw IllegalArgumentException("Invalid slot: $slot")
    }

    private fun getImageResId(slot: Int): Int = when (slot) {
        1 -> R.id.contact_image_1
        2 -> R.id.contact_image_2
        3 -> R.id.contact_image_3
        4 -> R.id.contact_image_4
        else -> throw IllegalArgumentException("Invalid slot: $slot")
    }

    private fun getNameResId(slot: Int): Int = when (slot) {
        1 -> R.id.contact_name_1
        2 -> R.id.contact_name_2
        3 -> R.id.contact_name_3
        4 -> R.id.contact_name_4
        else -> throw IllegalArgumentException("Invalid slot: $slot")
    }

    /** Memory-safe two-pass decode; [open] is called twice (bounds + decode). */
    private fun decodeScaled(open: () -> InputStream?, views: RemoteViews, viewId: Int): Boolean {
        // The bounds pass reads from this first stream, and the pixel decode needs a second stream
        // from open().
        val probe = open() ?: return false
        var inSampleSize = 1
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        probe.use { BitmapFactory.decodeStream(it, null, options) }
        // Example: a 1000x800 image gives halves of 500x400. At inSampleSize 2 these become 250
        // and 200, at 4 they become 125 and 100, and both are now under 128, so the sample size is
        // 4 and the image decodes at about 250x200. An image of 128x128 or smaller is not scaled
        // at all.
        if (options.outHeight > MAX_IMAGE_SIZE || options.outWidth > MAX_IMAGE_SIZE) {
            val halfHeight = options.outHeight / 2
            val halfWidth = options.outWidth / 2
            while (halfHeight / inSampleSize >= MAX_IMAGE_SIZE || halfWidth / inSampleSize >= MAX_IMAGE_SIZE) {
                inSampleSize *= 2
            }
        }
        val stream = open() ?: return false
        stream.use {
            val opts = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            // A null stream or a failed decode returns false without touching the view, so the
            // caller can try another source.
            val bitmap = BitmapFactory.decodeStream(it, null, opts) ?: return false
            views.setImageViewBitmap(viewId, bitmap)
        }
        return true
    }

    private fun loadScaledImageFromUri(context: Context, views: RemoteViews, viewId: Int, uri: Uri) {
        try {
            val contactId = uri.lastPathSegment
            // A URI whose text contains "contacts", other than a display photo URI, is treated as
            // a contact URI, and its last path segment is taken as the contact id. If that photo
            // lookup fails, the URI is read directly as content.
            if (uri.toString().contains("contacts") && uri.pathSegments.firstOrNull() != "display_photo" && contactId != null) {
                val loaded = decodeScaled({
                    Contacts.openContactPhotoInputStream(
                        context.contentResolver,
                        Uri.withAppendedPath(Contacts.CONTENT_URI, contactId)
                    )
                }, views, viewId)
                if (loaded) return
            }

            // This runs when the URI is not a contact URI or the contact photo lookup returned
            // false. If this direct read also fails, the slot shows the placeholder drawable.
            val loaded = decodeScaled({ context.contentResolver.openInputStream(uri) }, views, viewId)
            if (!loaded) {
                views.setImageViewResource(viewId, R.drawable.default_contact_image)
            }
        } catch (e: Exception) {
            // Any exception skips the remaining attempts and shows the placeholder, so the image
            // view is never left without content after this call.
            Log.e(TAG, "Error loading image: ${e.message}")
            views.setImageViewResource(viewId, R.drawable.default_contact_image)
        }
    }

    /** Like [loadScaledImageFromUri], but returns false on failure instead of showing the placeholder. */
    private fun tryLoadScaledImage(context: Context, views: RemoteViews, viewId: Int, uri: Uri): Boolean {
        return try {
            val contactId = uri.lastPathSegment
            (uri.toString().contains("contacts") && uri.pathSegments.firstOrNull() != "display_photo" && contactId != null && decodeScaled({
                Contacts.openContactPhotoInputStream(
                    context.contentResolver,
                    Uri.withAppendedPath(Contacts.CONTENT_URI, contactId)
                )
            }, views, viewId)) || decodeScaled({ context.contentResolver.openInputStream(uri) }, views, viewId)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image: ${e.message}")
            false
        }
    }

    private fun setupContactClick(context: Context, views: RemoteViews, appWidgetId: Int, slot: Int, viewId: Int, number: String) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        val callIntent = Intent(Intent.ACTION_DIAL).apply {
            // fromParts encodes the number as the scheme-specific part, so characters such as '#'
            // are escaped in the URI.
            data = Uri.fromParts("tel", number, null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Example: widget 5, slot 3 gets request code 530 for dialing, while the same slot's
        // config intent uses 503.
        views.setOnClickPendingIntent(viewId, createPendingIntent(context, appWidgetId*100+slot*10, callIntent))
    }

    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Mark this widget as contact3 type
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                // Writing the type key on every render is what lets onReceive recognise this
                // widget later.
                putString("widget_contact3_${appWidgetId}_widget_type", "contact3")
            }

            val widgetView = RemoteViews(
                context.packageName,
                R.layout.contact3_layout
            )

            // Per-widget width/height override; square by default.
            WidgetRatioUtils.applyUserPreference(
                context, widgetView, appWidgetManager, appWidgetId,
                R.id.widget_root, WidgetRatioUtils.AspectRatio.SQUARE
            )

            // Check if this widget has been configured
            var isAnyContactConfigured = false
            
            for (slot in 1..4) {
                val name = loadContactNamePref(context, appWidgetId, slot)
                val number = loadContactNumberPref(context, appWidgetId, slot)
                val photoUri = loadContactPhotoUriPref(context, appWidgetId, slot)
                val customImage = loadCustomImagePref(context, appWidgetId, slot)

                val containerViewId = getContainerResId(slot)
                val imageViewId = getImageResId(slot)
                val textViewId = getNameResId(slot)

                // A slot with a name but no number is shown as unconfigured, the same rule
                // isWidgetConfigured uses.
                if (name == null || number == null) {
                    widgetView.setTextViewText(textViewId, context.getString(R.string.tap_to_configure))
                    widgetView.setImageViewResource(imageViewId, R.drawable.default_contact_image)

                    val configIntent = createConfigIntent(context, appWidgetId, slot)
                    // Each config intent also carries a data URI unique to its widget and slot, so
                    // PendingIntents stay distinct even if request codes repeat.
                    widgetView.setOnClickPendingIntent(containerViewId, createPendingIntent(context, appWidgetId*100+slot, configIntent))
                } else {
                    isAnyContactConfigured = true
                    widgetView.setTextViewText(textViewId, name)
                    
                    // A custom image takes precedence over the contact photo. The contact photo is
                    // used only if loading the custom image fails.
                    if (customImage != null) {
                        // tryLoadScaledImage leaves the view untouched on failure, so the photo
                        // URI or the placeholder can still be applied afterwards.
                        if (!tryLoadScaledImage(context, widgetView, imageViewId, customImage.toUri())) {
                            if (photoUri != null) {
                                // loadScaledImageFromUri shows the placeholder itself when the
                                // photo fails to load.
                                loadScaledImageFromUri(context, widgetView, imageViewId, photoUri.toUri())
                            } else {
                                widgetView.setImageViewResource(imageViewId, R.drawable.default_contact_image)
                            }
                        }
                    }
                    else {
                        if (photoUri != null) {
                            try {
                                loadScaledImageFromUri(context, widgetView, imageViewId, photoUri.toUri())
                            } catch (e: Exception) {
                                widgetView.setImageViewResource(imageViewId, R.drawable.default_contact_image)
                            }
                        } else {
                            widgetView.setImageViewResource(imageViewId, R.drawable.default_contact_image)
                        }
                    }

                    // The dial action is attached to the whole slot container, not only to the
                    // image or the name.
                    setupContactClick(context, widgetView, appWidgetId, slot, containerViewId, number)
                }
            }

            // If no contacts are configured, set up the entire widget as a configuration trigger
            if (!isAnyContactConfigured) {
                // Set the entire widget to launch config activity
                val configIntent = createConfigIntent(context, appWidgetId, 0)
                // The request code here is the bare widget id, and the intent's data URI ends in
                // "/0", which keeps it apart from the per-slot intents.
                widgetView.setOnClickPendingIntent(R.id.widget_container, createPendingIntent(context, appWidgetId, configIntent))
            }

            // The full view tree replaces whatever the widget showed before. If any step above
            // throws, this line is skipped and the widget keeps its previous view.
            appWidgetManager.updateAppWidget(appWidgetId, widgetView)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    /**
     * Called with slots 1 to 4 for a single slot, and with 0 when the whole widget is being
     * configured.
     */
    private fun createConfigIntent(context: Context, appWidgetId: Int, slot: Int = 0): Intent {
        return Intent(context, MultiContactConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("slot", slot)
            putExtra("widget_type", "contact3")
            data = "widget://contact3/config/$appWidgetId/$slot".toUri()
        }
    }
}
