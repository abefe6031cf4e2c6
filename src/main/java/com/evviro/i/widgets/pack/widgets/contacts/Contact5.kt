/*
 * Shows one stored contact on a home-screen widget. Tapping it opens the dialer with that
 * contact's number, or opens a configuration screen when no contact is saved yet. Each widget's
 * data sits in one SharedPreferences file, under keys made from a prefix, the widget id, a slot
 * fixed at 1 and a field suffix. The companion helpers read and write those keys, and onDeleted
 * removes them. Every update path ends in updateAppWidget, which rebuilds the whole RemoteViews,
 * applies the ratio preference, picks an image and a click target, and pushes the result.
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

import androidx.core.content.edit

import com.evviro.i.widgets.pack.MultiContactConfigActivity
import com.evviro.i.widgets.pack.R
import com.evviro.i.widgets.pack.utils.WidgetRatioPreferences
import com.evviro.i.widgets.pack.utils.WidgetRatioUtils

/**
 * Instances keep no fields; all widget state lives in SharedPreferences. That is why the
 * companion's updateWidget can build a throwaway instance to redraw a widget.
 */
class Contact5 : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Apply any pending ratio preference change before updating the widgets.
        WidgetRatioPreferences.applyPendingToWidgets(context, appWidgetIds)
        // Each id is rebuilt on its own. updateAppWidget catches and logs its own exceptions, so
        // one failing widget does not stop the loop.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Ratio settings are removed separately; the block below only removes this provider's
        // contact keys.
        WidgetRatioPreferences.clearForWidgets(context, appWidgetIds)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()

        // For widget id 42 this removes widget_contact5_42_1_name, _number, _photo_uri and
        // _custom_image. These are the same keys the companion helpers build with slot 1.
        for (appWidgetId in appWidgetIds) {
            // Manteniendo número fijo de 1 contacto para Contact5
            prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_1$PREF_NAME_KEY")
            prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_1$PREF_NUMBER_KEY")
            prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_1$PREF_PHOTO_URI_KEY")
            prefs.remove("$PREF_PREFIX_KEY${appWidgetId}_1$PREF_CUSTOM_IMAGE_KEY")
        }

        // The removals are batched in one editor and written asynchronously here. None of them
        // takes effect before this call.
        prefs.apply()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // newOptions is not read; the view is rebuilt entirely from stored preferences and the
        // ratio utility.
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For ACTION_APPWIDGET_UPDATE, the base class already dispatches to onUpdate, so matching
        // widgets are redrawn again by the loop below.
        super.onReceive(context, intent)

        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            // A broadcast without an id array does nothing here.
            appWidgetIds?.let {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                for (appWidgetId in appWidgetIds) {
                    // Actualiza si está configurado o si el proveedor es Contact5
                    val isConfigured = isWidgetConfigured(context, appWidgetId)
                    // Widgets of this provider are redrawn even when unconfigured, so they show
                    // the default image and the configuration click. getAppWidgetInfo can return
                    // null for an unknown id; the safe calls then make the comparison false.
                    if (isConfigured ||
                        appWidgetManager.getAppWidgetInfo(appWidgetId)?.provider?.className?.contains("Contact5") == true) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }
    }

    /**
     * Any exception is logged and the final push is skipped, so the widget keeps whatever it
     * showed before.
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.contact5_layout)
            // Apply the user's widget ratio preference before any image/text content.
            WidgetRatioUtils.applyUserPreference(
                context, views, appWidgetManager, appWidgetId, R.id.widget_root
            )

            // Slot 1 is the only slot this widget uses.
            val name = loadContactNamePref(context, appWidgetId, 1)
            val number = loadContactNumberPref(context, appWidgetId, 1)
            val photoUri = loadContactPhotoUriPref(context, appWidgetId, 1)
            val customImage = loadCustomImagePref(context, appWidgetId, 1)

            // Si no está configurado
            if (name == null || number == null) {
                // Usar imagen predefinida
                views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)

                // Configurar click para abrir configuración
                val configIntent = createConfigIntent(context, appWidgetId)
                // The request code is the widget id. The config intent also carries a per-widget
                // data URI, so intents for different widgets never compare equal and share one
                // PendingIntent.
                val pendingIntent = createPendingIntent(context, appWidgetId, configIntent)
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
            } else {
                // Cargar imagen desde URI (prioridad imagen personalizada > foto de contacto)
                if (customImage != null) {
                    // loadScaledImageFromUri rethrows after setting the default image, which lets
                    // this catch try the contact photo next. If it returns normally without a
                    // usable stream, it has already set the default itself and the contact photo
                    // is not tried.
                    try {
                        val uri = Uri.parse(customImage)
                        loadScaledImageFromUri(context, views, R.id.contact_background_image, uri)
                    } catch (e: Exception) {
                        // Fallback a foto de contacto si falla la imagen personalizada
                        if (photoUri != null) {
                            try {
                                val uri = Uri.parse(photoUri)
                                loadScaledImageFromUri(context, views, R.id.contact_background_image, uri)
                            } catch (ex: Exception) {
                                views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                            }
                        } else {
                            views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                        }
                    }
                } else if (photoUri != null) {
                    try {
                        val uri = Uri.parse(photoUri)
                        loadScaledImageFromUri(context, views, R.id.contact_background_image, uri)
                    } catch (e: Exception) {
                        views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                    }
                } else {
                    views.setImageViewResource(R.id.contact_background_image, R.drawable.default_contact_image)
                }

                // Configurar click para llamada
                val callIntent = Intent(Intent.ACTION_DIAL).apply {
                    // fromParts puts the stored number in as the scheme-specific part. ACTION_DIAL
                    // opens the dialer pre-filled and does not place the call.
                    data = Uri.fromParts("tel", number, null)
                    // A new task is needed because the activity starts from outside any activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // For widget id 7 the call intent uses request code 700, while the config intent
                // uses 7.
                val pendingIntent = createPendingIntent(context, appWidgetId * 100, callIntent)
                views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
            }

            // The pushed views fully replace the previous content, which is why every branch above
            // sets both the image and the click.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating widget $appWidgetId: ${e.message}")
        }
    }

    /**
     * Tries the contact photo first, then a generic stream from the URI, and returns as soon as a
     * bitmap is set. If neither yields a bitmap, it sets the default image. On an exception it
     * logs, sets the default and rethrows, so the caller can fall back.
     */
    private fun loadScaledImageFromUri(context: Context, views: RemoteViews, viewId: Int, uri: Uri) {
        try {
            val uriString = uri.toString()
            // Any URI containing "contacts", other than a display photo URI, is treated as a
            // contact and its last path segment is used as the contact id. If that yields no
            // photo, the generic stream path is still tried.
            if (uriString.contains("contacts") &&
                !uriString.startsWith(ContactsContract.DisplayPhoto.CONTENT_URI.toString())) {
                val contactId = uri.lastPathSegment
                if (contactId != null) {
                    // A null stream means the contact has no photo; control then falls through to
                    // the generic stream path.
                    ContactsContract.Contacts.openContactPhotoInputStream(
                        context.contentResolver,
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                    )?.use { input ->
                        // Calcula el factor de escalado para evitar cargar bitmaps demasiado grandes
                        val boundsOptions = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        // A bounds-only decode returns no bitmap and fills only outWidth and
                        // outHeight. It consumes the stream, so the photo is opened again below.
                        BitmapFactory.decodeStream(input, null, boundsOptions)
                        input.close()

                        var sampleSize = 1
                        // If the bounds decode fails, both sizes are -1, so the sample size stays
                        // 1.
                        if (boundsOptions.outHeight > MAX_IMAGE_SIZE || boundsOptions.outWidth > MAX_IMAGE_SIZE) {
                            // Doubles the sample size until both decoded sides are at most
                            // MAX_IMAGE_SIZE, which keeps it a power of two. For a 3000x2000 photo
                            // the size becomes 4 and the decode is 750x500.
                            while ((boundsOptions.outHeight / sampleSize) > MAX_IMAGE_SIZE || (boundsOptions.outWidth / sampleSize) > MAX_IMAGE_SIZE) {
                                sampleSize *= 2
                            }
                        }

                        ContactsContract.Contacts.openContactPhotoInputStream(
                            context.contentResolver,
                            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                        )?.use { scaledInput ->
                            val options = BitmapFactory.Options().apply {
                                inSampleSize = sampleSize
                                // ARGB_8888 takes 4 bytes per pixel, so a 1024x1024 decode needs
                                // about 4 MiB.
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                            }
                            // A null bitmap here also falls through to the generic stream path.
                            val scaledBitmap = BitmapFactory.decodeStream(scaledInput, null, options)
                            if (scaledBitmap != null) {
                                views.setImageViewBitmap(viewId, scaledBitmap)
                                return
                            }
                        }
                    }
                }
            }

            // openInputStream can throw, for example when the file is missing. That lands in the
            // catch below, which rethrows to the caller.
            context.contentResolver.openInputStream(uri)?.use { input ->
                // Calcula el factor de escalado para evitar cargar bitmaps demasiado grandes
                val boundsOptions = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(input, null, boundsOptions)
                input.close()

                var sampleSize = 1
                if (boundsOptions.outHeight > MAX_IMAGE_SIZE || boundsOptions.outWidth > MAX_IMAGE_SIZE) {
                    // For a 1500x800 image the loop stops at 2, decoding 750x400.
                    while ((boundsOptions.outHeight / sampleSize) > MAX_IMAGE_SIZE || (boundsOptions.outWidth / sampleSize) > MAX_IMAGE_SIZE) {
                        sampleSize *= 2
                    }
                }

                context.contentResolver.openInputStream(uri)?.use { scaledInput ->
                    val options = BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    val scaledBitmap = BitmapFactory.decodeStream(scaledInput, null, options)
                    if (scaledBitmap != null) {
                        views.setImageViewBitmap(viewId, scaledBitmap)
                        return
                    }
                }
            }

            // Reached when a stream could not be opened or the decode returned null.
            views.setImageViewResource(viewId, R.drawable.default_contact_image)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image: ${e.message}")
            views.setImageViewResource(viewId, R.drawable.default_contact_image)
            // The default is already set, so if the caller has no further fallback, the widget
            // still shows it.
            throw e
        }
    }

    private fun createConfigIntent(context: Context, appWidgetId: Int): Intent {
        return Intent(context, MultiContactConfigActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            putExtra("widget_type", "contact5")
            // The data URI makes this intent distinct for each widget id; the extras alone do not
            // count in intent equality.
            data = Uri.parse("widget://contact5/config/$appWidgetId")
        }
    }

    private fun createPendingIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        // UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras.
        // IMMUTABLE must be given because newer Android versions require a mutability flag.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, requestCode, intent, flags)
    }

    companion object {
        private const val TAG = "Contact5"
        /**
         * Key layout is prefix + widget id + "_" + slot + suffix, for example
         * widget_contact5_42_1_number.
         */
        const val PREFS_NAME = "com.evviro.i.widgets.pack.Contact5"
        const val PREF_PREFIX_KEY = "widget_contact5_"  // Especial para Contact5
        const val PREF_NUMBER_KEY = "_number"
        const val PREF_NAME_KEY = "_name"
        const val PREF_PHOTO_URI_KEY = "_photo_uri"
        const val PREF_CUSTOM_IMAGE_KEY = "_custom_image"
        /**
         * Upper bound in pixels for each side of a decoded bitmap.
         */
        private const val MAX_IMAGE_SIZE = 1024

        /**
         * The photo and the custom image are optional; only name and number decide whether a
         * widget counts as configured.
         */
        fun isWidgetConfigured(context: Context, appWidgetId: Int): Boolean {
            // Contact5 siempre requiere 1 contacto configurado
            val name = loadContactNamePref(context, appWidgetId, 1)
            val number = loadContactNumberPref(context, appWidgetId, 1)
            return name != null && number != null
        }

        /**
         * contactNumber is the slot index, not a phone number.
         */
        fun loadContactNamePref(context: Context, appWidgetId: Int, contactNumber: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_$contactNumber$PREF_NAME_KEY", null)
        }

        fun loadContactNumberPref(context: Context, appWidgetId: Int, contactNumber: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_$contactNumber$PREF_NUMBER_KEY", null)
        }

        fun loadContactPhotoUriPref(context: Context, appWidgetId: Int, contactNumber: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_$contactNumber$PREF_PHOTO_URI_KEY", null)
        }

        fun loadCustomImagePref(context: Context, appWidgetId: Int, contactNumber: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString("$PREF_PREFIX_KEY${appWidgetId}_$contactNumber$PREF_CUSTOM_IMAGE_KEY", null)
        }

        /**
         * putString with a null value removes the key, so saving without a photo or custom image
         * clears any earlier one. The edit block applies the changes asynchronously.
         */
        fun saveContactPref(
            context: Context,
            appWidgetId: Int,
            contactNumber: Int,
            name: String,
            number: String,
            photoUri: String?,
            customImageUri: String? = null
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putString("$PREF_PREFIX_KEY${appWidgetId}_${contactNumber}${PREF_NAME_KEY}", name)
                putString("$PREF_PREFIX_KEY${appWidgetId}_${contactNumber}${PREF_NUMBER_KEY}", number)
                putString("$PREF_PREFIX_KEY${appWidgetId}_${contactNumber}${PREF_PHOTO_URI_KEY}", photoUri)
                putString("$PREF_PREFIX_KEY${appWidgetId}_${contactNumber}${PREF_CUSTOM_IMAGE_KEY}", customImageUri)
            }
        }

        /**
         * Lets code outside a broadcast redraw one widget, for example after saving its contact.
         * This works because the provider holds no state.
         */
        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val provider = Contact5()
            provider.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
