/*
 * Shows a home-screen widget with eight contact slots and keeps each slot's contact in
 * SharedPreferences, using keys built from the widget id, the slot number and a field suffix.
 * updateAppWidget reads all eight slots and builds the RemoteViews. A slot with both a name and a
 * number gets its photo and a dial action. A slot missing either gets a placeholder that opens
 * MultiContactConfigActivity for that slot. The lifecycle callbacks, onReceive and the companion
 * updateWidget all funnel into updateAppWidget, and onDeleted drops the slot keys of removed
 * widgets.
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

/**
 * Slots are numbered 1 to 8 everywhere; the three view-id lookups throw for any other number, so
 * loops must stay within that range.
 */
class Contact4 : AppWidgetProvider() {
    companion object {
        private const val TAG = "Contact4"
        const val PREFS_NAME = "com.evviro.i.widgets.pack.Contact4"
        const val PREF_PREFIX_KEY = "widget_contact4_"
        const val PREF_NAME_KEY = "_name"
        const val PREF_NUMBER_KEY = "_number"
        const val PREF_PHOTO_URI_KEY = "_photo_uri"
        const val PREF_CUSTOM_IMAGE_KEY = "_custom_image"
        /**
         * Target edge in pixels for calculateSampleSize; decoded bitmaps end up no more than about
         * twice this on their longer side.
         */
        private const val MAX_IMAGE_SIZE = 128
        
        /**
         * Returns true as soon as any slot from 1 to 8 has both a stored name and a stored number;
         * a name without a number does not count.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            for (slot in 1..8) {
                val name = loadContactNamePref(context, appWidgetId, slot)
                val number = loadContactNumberPref(context, appWidgetId, slot)
                if (name != null && number != null) {
                    return true // At least one slot is configured
                }
            }
            return false
        }

        /**
         * The key for widget 12, slot 3 is "widget_contact4_12_3_name"; the three loaders below
         * differ only in the suffix.
         */
        fun loadContactNamePref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NAME_KEY", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NUMBER_KEY", null)
        }

        fun loadContactPhotoUriPref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_PHOTO_URI_KEY", null)
        }

        fun loadCustomImagePref(context: Context, appWidgetId: Int, slot: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_CUSTOM_IMAGE_KEY", null)
        }

        /**
         * All four fields go into one editor and are committed together by apply. Passing null for
         * photoUri or customImage removes that key, per the SharedPreferences contract, so
         * re-saving a slot clears an earlier image.
         */
        fun saveContactPref(context: Context, appWidgetId: Int, slot: Int, name: String, number: String, photoUri: String?, customImage: String? = null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NAME_KEY", name)
            prefs.putString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NUMBER_KEY", number)
            prefs.putString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_PHOTO_URI_KEY", photoUri)
            prefs.putString("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_CUSTOM_IMAGE_KEY", customImage)
            prefs.apply()
        }

        /**
         * Tags the widget as contact4, strips any Contact3 keys stored under the same widget id,
         * then redraws through a fresh Contact4 instance, since updateAppWidget is an instance
         * method.
         */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Marcar el widget como contact4
            val widgetPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            widgetPrefs.putString("$PREF_PREFIX_KEY${appWidgetId}_widget_type", "contact4")
            widgetPrefs.apply()

            // Limpiar configuraciones de Contact3 de este widget
            val oldContactPrefs = context.getSharedPreferences("com.evviro.i.widgets.pack.Contact3", Context.MODE_PRIVATE).edit()
            // Only slots 1 to 4 are cleared in the Contact3 file, while this class uses up to 8.
            for (slot in 1..4) { // Limpiar slots del 1 al 4
                oldContactPrefs.remove("widget_contact3_${appWidgetId}_${slot}$PREF_NAME_KEY")
                oldContactPrefs.remove("widget_contact3_${appWidgetId}_${slot}$PREF_NUMBER_KEY")
                oldContactPrefs.remove("widget_contact3_${appWidgetId}_${slot}$PREF_PHOTO_URI_KEY")
                oldContactPrefs.remove("widget_contact3_${appWidgetId}_${slot}$PREF_CUSTOM_IMAGE_KEY")
            }
            oldContactPrefs.remove("widget_contact3_${appWidgetId}_widget_type") // Limpiar tipo
            oldContactPrefs.apply()
            
            // A new provider object is enough here because updateAppWidget reads everything from
            // preferences and keeps no instance state.
            val contact4 = Contact4()
            contact4.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Redraws on resize so WidgetRatioUtils can fit the root to the new size options.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Update widget when options change (e.g., resize)
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Pending ratio preferences are applied before the loop, so each redraw below already sees
     * them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Apply user preferences to all widgets at once
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        for (widgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, widgetId)
        }
    }
    
    /**
     * For each deleted id, removes the four keys of each of the eight slots in one batched edit.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drop the ratio preferences of the deleted widgets
        WidgetRatioPreferences.removeWidgets(context, appWidgetIds)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        for (appWidgetId in appWidgetIds) {
            for (slot in 1..8) {
                prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NAME_KEY")
                prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_NUMBER_KEY")
                prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_PHOTO_URI_KEY")
                prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_${slot}$PREF_CUSTOM_IMAGE_KEY")
            }
        }
        prefs.apply()
    }

    /**
     * Slot 0 means the whole widget rather than one slot.
     */
    private fun createConfigIntent(context: Context, appWidgetId: Int, slot: Int = 0): Intent {
        val intent = Intent(context, MultiContactConfigActivity::class.java)
        intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra("slot", slot)
        intent.putExtra("widget_type", "contact4")
        // Intent extras are ignored when PendingIntents are matched, so this per-widget, per-slot
        // data URI keeps each config PendingIntent distinct instead of being merged with another
        // one.
        intent.data = Uri.parse("widget://contact4/config/$appWidgetId/$slot")
        return intent
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code and intent, and FLAG_IMMUTABLE stops the host from filling in the intent.
     */
    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun getContainerResId(slot: Int): Int {
        return when (slot) {
            1 -> R.id.contact_container_1
            2 -> R.id.contact_container_2
            3 -> R.id.contact_container_3
            4 -> R.id.contact_container_4
            5 -> R.id.contact_container_5
            6 -> R.id.contact_container_6
            7 -> R.id.contact_container_7
            8 -> R.id.contact_container_8
            else -> throw IllegalArgumentException("Invalid slot: $slot")
        }
    }

    private fun getImageResId(slot: Int): Int {
        return when (slot) {
            1 -> R.id.contact_image_1
            2 -> R.id.contact_image_2
            3 -> R.id.contact_image_3
            4 -> R.id.contact_image_4
            5 -> R.id.contact_image_5
            6 -> R.id.contact_image_6
            7 -> R.id.contact_image_7
            8 -> R.id.contact_image_8
            else -> throw IllegalArgumentException("Invalid slot: $slot")
        }
    }

    private fun getNameResId(slot: Int): Int {
        return when (slot) {
            1 -> R.id.contact_name_1
            2 -> R.id.contact_name_2
            3 -> R.id.contact_name_3
            4 -> R.id.contact_name_4
            5 -> R.id.contact_name_5
            6 -> R.id.contact_name_6
            7 -> R.id.contact_name_7
            8 -> R.id.contact_name_8
            else -> throw IllegalArgumentException("Invalid slot: $slot")
        }
    }

    /**
     * Tries the contact-photo path, then a plain content stream, then the default drawable. Any
     * exception from either loader also ends in the default drawable, so this method does not
     * throw for bad image data.
     */
    private fun loadScaledImageFromUri(context: Context, views: RemoteViews, imageViewId: Int, imageUri: Uri) {
        try {
            // For contact URIs, try the contact photo first
            if (loadContactPhoto(context, views, imageViewId, imageUri)) return
            // Fallback to regular image loading with size limits
            if (loadUriStream(context, views, imageViewId, imageUri)) return
            // Set default if nothing works
            views.setImageViewResource(imageViewId, R.drawable.default_contact_image)
        } catch (e: Exception) {
            Log.w(TAG, "Error loading image: ${e.message}")
            views.setImageViewResource(imageViewId, R.drawable.default_contact_image)
        }
    }

    /**
     * A custom image wins over the contact photo. If the custom image cannot be decoded, the
     * contact photo is tried next, and without one the default drawable is shown.
     */
    private fun setSlotImage(context: Context, views: RemoteViews, imageViewId: Int, customImage: String?, photoUri: String?) {
        when {
            customImage != null -> {
                try {
                    val customUri = Uri.parse(customImage)
                    // check throws IllegalStateException when both loaders return false, which
                    // routes a custom image that cannot be read into the same catch as a parse or
                    // I/O error.
                    check(loadContactPhoto(context, views, imageViewId, customUri) || loadUriStream(context, views, imageViewId, customUri))
                } catch (e: Exception) {
                    // The fallback goes through loadScaledImageFromUri, which ends in the default
                    // drawable itself if the photo also fails.
                    if (photoUri != null) loadScaledImageFromUri(context, views, imageViewId, Uri.parse(photoUri))
                    else views.setImageViewResource(imageViewId, R.drawable.default_contact_image)
                }
            }
            photoUri != null -> {
                try {
                    loadScaledImageFromUri(context, views, imageViewId, Uri.parse(photoUri))
                } catch (e: Exception) {
                    views.setImageViewResource(imageViewId, R.drawable.default_contact_image)
                }
            }
            else -> views.setImageViewResource(imageViewId, R.drawable.default_contact_image)
        }
    }

    /**
     * Works only from the bounds of a first decode pass. For a 500x400 image the halves are
     * 250x200, and 250/1 is at least 128, so the size doubles to 2. Then 125 and 100 are both
     * below 128, so it returns 2 and the decode is 250x200. Images of 128 or less on both sides
     * keep 1.
     */
    private fun calculateSampleSize(options: BitmapFactory.Options): Int {
        val (height, width) = options.outHeight to options.outWidth
        var inSampleSize = 1
        if (height > MAX_IMAGE_SIZE || width > MAX_IMAGE_SIZE) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Powers of two are used because BitmapFactory rounds other inSampleSize values down
            // to a power of two.
            while (halfHeight / inSampleSize >= MAX_IMAGE_SIZE || 
                   halfWidth / inSampleSize >= MAX_IMAGE_SIZE) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * The segment is appended to Contacts.CONTENT_URI as a contact id. The call returns null when
     * the contact has no photo.
     */
    private fun openContactPhoto(context: Context, lastPathSegment: String): InputStream? {
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, lastPathSegment)
        return ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri)
    }

    /**
     * Applies only when the URI text contains "contacts" and it is not a display photo URI. Its
     * last path segment is taken as a contact id under Contacts.CONTENT_URI. Returns false when no
     * photo stream exists, so the caller moves on to loadUriStream.
     */
    private fun loadContactPhoto(context: Context, views: RemoteViews, imageViewId: Int, imageUri: Uri): Boolean {
        // Two separate streams are opened because the bounds-only pass consumes the first one. If
        // the first stream is null, the function returns false at once. If the second open or the
        // decode gives null, the result is false and no bitmap is set. Only a successful decode
        // sets the bitmap and yields true.
        return imageUri.toString().contains("contacts") && imageUri.pathSegments.firstOrNull() != "display_photo" && imageUri.lastPathSegment?.let { contactId ->
            val sampleSize = openContactPhoto(context, contactId)?.use { stream ->
                BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    .also { BitmapFactory.decodeStream(stream, null, it) }
                    .let { calculateSampleSize(it) }
            } ?: return false

            openContactPhoto(context, contactId)?.use { stream ->
                BitmapFactory.Options().apply { 
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.RGB_565 // Use less memory
                }.let { BitmapFactory.decodeStream(stream, null, it) }
                    ?.let { bitmap ->
                        views.setImageViewBitmap(imageViewId, bitmap)
                        true
                    } ?: false
            } ?: false
        } ?: false
    }

    /**
     * Uses the same two-pass pattern for any content or file URI the resolver can open. It returns
     * false when the resolver gives no stream, and a FileNotFoundException from openInputStream
     * propagates to the caller.
     */
    private fun loadUriStream(context: Context, views: RemoteViews, imageViewId: Int, imageUri: Uri): Boolean {
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and returns
        // no bitmap.
        val sampleSize = context.contentResolver.openInputStream(imageUri)?.use { stream ->
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(stream, null, options)
            calculateSampleSize(options)
        } ?: return false

        // RGB_565 halves memory against ARGB_8888 but drops alpha. That keeps the bitmap small in
        // the RemoteViews parcel sent to the widget host.
        return context.contentResolver.openInputStream(imageUri)?.use { stream ->
            val options = BitmapFactory.Options().apply { 
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.RGB_565 // Use less memory
            }
            BitmapFactory.decodeStream(stream, null, options)?.let { bitmap ->
                views.setImageViewBitmap(imageViewId, bitmap)
                true
            }
        } ?: false
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. NEW_TASK is set because the activity is started from outside an activity context.
     */
    private fun setupContactClick(context: Context, views: RemoteViews, appWidgetId: Int, slot: Int, containerViewId: Int, number: String) {
        val dialIntent = Intent(Intent.ACTION_DIAL).setData(Uri.fromParts("tel", number, null)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is 100 * widget id + 10 * slot, so widget 5, slot 2 gets 520.
        views.setOnClickPendingIntent(containerViewId, createPendingIntent(context, 10 * slot + 100 * appWidgetId, dialIntent))
    }

    /**
     * The body runs inside one try, so any failure, including an invalid slot id, only logs and
     * leaves the widget showing its previous views.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // The type tag is rewritten on every redraw, so onReceive later knows to redraw this
            // widget.
            val widgetPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            widgetPrefs.putString("$PREF_PREFIX_KEY${appWidgetId}_widget_type", "contact4")
            widgetPrefs.apply()

            // A fresh RemoteViews replaces the whole previous state, so every slot must be set on
            // every pass, configured or not.
            val views = RemoteViews(context.packageName, R.layout.contact4_layout)

            // Apply the user's aspect ratio preference to the widget root
            WidgetRatioUtils.applyUserPreference(
                context, 
                views, 
                appWidgetManager, 
                appWidgetId, 
                R.id.widget_root, 
                WidgetRatioUtils.AspectRatio.RATIO_2_2_1
            )
            
            // Decides below whether the whole widget also gets a general configuration click.
            var hasConfiguredContact = false

            for (slot in 1..8) {
                val contactName = loadContactNamePref(context, appWidgetId, slot)
                val contactNumber = loadContactNumberPref(context, appWidgetId, slot)
                val contactPhotoUri = loadContactPhotoUriPref(context, appWidgetId, slot)
                val customImage = loadCustomImagePref(context, appWidgetId, slot)
                
                val containerId = getContainerResId(slot)
                val imageId = getImageResId(slot)
                val nameId = getNameResId(slot)

                // A slot needs both name and number. A photo or custom image alone does not make
                // it configured.
                if (contactName != null && contactNumber != null) {
                    hasConfiguredContact = true
                    views.setTextViewText(nameId, contactName)
                    setSlotImage(context, views, imageId, customImage, contactPhotoUri)
                    setupContactClick(context, views, appWidgetId, slot, containerId, contactNumber)
                } else {
                    // Set contact as not configured
                    views.setTextViewText(nameId, context.getString(R.string.tap_to_configure))
                    views.setImageViewResource(imageId, R.drawable.default_contact_image)
                    
                    // Individual configuration for each slot not configured
                    val slotConfigIntent = createConfigIntent(context, appWidgetId, slot)
                    // This scheme is 100 * widget id + slot, so widget 5, slot 2 gets 502, which
                    // keeps it apart from that slot's dial code of 520.
                    val slotPendingIntent = createPendingIntent(context, appWidgetId * 100 + slot, slotConfigIntent)
                    views.setOnClickPendingIntent(containerId, slotPendingIntent)
                }
            }

            // If no contacts configured, show general configuration message
            if (!hasConfiguredContact) {
                // Attached to the outer container only when all eight slots are empty. Each slot
                // still keeps its own slot-specific intent from the loop.
                val configIntent = createConfigIntent(context, appWidgetId, 0) // 0 means no specific slot
                val configPendingIntent = createPendingIntent(context, appWidgetId, configIntent)
                views.setOnClickPendingIntent(R.id.widget_container, configPendingIntent)
            }

            // Pushes the views to the host in one call; nothing reaches the screen before this
            // line.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            // Log the error to avoid crashes
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    /**
     * Redraws each id from an update broadcast that belongs to this widget type. A widget
     * qualifies if it carries the contact4 tag, has any configured slot, or is registered to a
     * provider class whose name ends in "Contact4".
     */
    override fun onReceive(context: Context, intent: Intent) {
        // For an update broadcast, super.onReceive already dispatches to onUpdate, so matching
        // widgets are drawn there and again in the loop below.
        super.onReceive(context, intent)
        
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            if (appWidgetIds != null) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    // Only update if this widget is actually a contact4
                    val widgetType = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getString("$PREF_PREFIX_KEY${appWidgetId}_widget_type", null) ?: ""
                    
                    // A missing tag becomes the empty string through the elvis, so an untagged
                    // widget falls through to the slot check and then the provider check.
                    if (widgetType == "contact4" || isWidgetConfigured(context, appWidgetId)) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    } else {
                        // To detect if the widget belongs to this provider
                        val provider = appWidgetManager.getAppWidgetInfo(appWidgetId)?.provider
                        if (provider?.className?.endsWith("Contact4") == true) {
                            updateAppWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                }
            }
        }
    }
}
