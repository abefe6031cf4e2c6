/*
 * Renders two lines of widget text, a larger status line and a smaller state line, into bitmaps
 * drawn with fonts from the app's assets. It then places them in the settings_status and
 * settings_state image views of a RemoteViews. applyStatusAndState resolves the color resources,
 * and createTextBitmap measures and draws each string. The typeface comes lazily from two cached
 * fields, with the system defaults used when an asset cannot be loaded.
 */
package com.evviro.i.widgets.pack.widgets.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import com.evviro.i.widgets.pack.R
import kotlin.math.max

/**
 * Helper para crear bitmaps con texto usando las fuentes personalizadas del proyecto.
 * Mantiene caché de Typefaces para evitar recargas innecesarias.
 */
object SettingsTextBitmapFactory {
    private const val TAG = "SettingsTextBitmapFactory"

    private const val STATUS_FONT_PATH = "font/mainb.ttf"
    private const val STATE_FONT_PATH = "font/mainr.ttf"

    /**
     * Text sizes are raw pixels set directly on Paint.textSize, with no density scaling.
     */
    private const val STATUS_FONT_SIZE = 140
    private const val STATE_FONT_SIZE = 110

    /**
     * Each field is cached after the first successful load. A failed load leaves null, so the
     * asset is retried on the next request.
     */
    private var statusTypeface: Typeface? = null
    private var stateTypeface: Typeface? = null

    /**
     * fontPath appears only in the error log. The actual typeface comes from typefaceLambda, and
     * context is not read in this method.
     */
    private fun createTextBitmap(
        context: Context,
        text: String,
        textSizePx: Int,
        color: Int,
        fontPath: String,
        typefaceLambda: () -> Typeface
    ): Bitmap {
        return try {
            val typeface = typefaceLambda()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = textSizePx.toFloat()
                this.color = color
                isSubpixelText = true
                isFilterBitmap = true
            }

            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)

            // getTextBounds reports the ink box relative to the baseline origin, with top negative
            // above it. For bounds left=3, top=-100, right=203, bottom=20 the bitmap is 200x120.
            // Empty text gives an empty box, and max keeps the bitmap at 1x1.
            val width = max(1, bounds.width())
            val height = max(1, bounds.height())

            // androidx createBitmap defaults to ARGB_8888, so pixels outside the glyphs stay
            // transparent.
            val bmp = createBitmap(width, height)
            // Drawing at (-left, -top) moves the ink box to the origin. With the numbers above, x
            // is -3 and the baseline lands at y=100, so ink spans 0..100 above the baseline and
            // 100..120 below it.
            val canvas = Canvas(bmp)
            // Draw with left/top offset so the text is not cut
            canvas.drawText(text, -bounds.left.toFloat(), -bounds.top.toFloat(), paint)
            bmp
        } catch (e: Exception) {
            // Any failure, including in the typeface lambda, yields a blank 1x1 bitmap, so the
            // image view still receives a bitmap.
            Log.e(TAG, "Error creating text bitmap for '$text' using $fontPath", e)
            // Fallback: transparent 1x1 bitmap to avoid crashes
            createBitmap(1, 1)
        }
    }

    private fun getStatusTypeface(context: Context): Typeface {
        if (statusTypeface == null) {
            statusTypeface = loadTypeface(context, STATUS_FONT_PATH)
        }
        // The bold system default is used when the status font asset failed to load.
        return statusTypeface ?: Typeface.DEFAULT_BOLD
    }

    private fun getStateTypeface(context: Context): Typeface {
        if (stateTypeface == null) {
            stateTypeface = loadTypeface(context, STATE_FONT_PATH)
        }
        return stateTypeface ?: Typeface.DEFAULT
    }

    private fun loadTypeface(context: Context, assetPath: String): Typeface? {
        return try {
            // createFromAsset throws for a missing or unreadable asset; that case reaches the
            // getters as null.
            Typeface.createFromAsset(context.assets, assetPath)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading typeface from $assetPath", e)
            null
        }
    }

    /**
     * Aplica bitmaps a las vistas.
     */
    fun applyStatusAndState(
        context: Context,
        views: RemoteViews,
        statusText: String,
        stateText: String,
        statusColor: Int = R.color.white,
        stateColor: Int = R.color.white
    ) {
        // statusColor and stateColor are color resource ids, not ARGB values, and both default to
        // R.color.white.
        val statusColorInt = ContextCompat.getColor(context, statusColor)
        val stateColorInt = ContextCompat.getColor(context, stateColor)

        val statusBitmap = createTextBitmap(
            context = context,
            text = statusText,
            textSizePx = STATUS_FONT_SIZE,
            color = statusColorInt,
            fontPath = STATUS_FONT_PATH,
            typefaceLambda = { getStatusTypeface(context) }
        )
        val stateBitmap = createTextBitmap(
            context = context,
            text = stateText,
            textSizePx = STATE_FONT_SIZE,
            color = stateColorInt,
            fontPath = STATE_FONT_PATH,
            typefaceLambda = { getStateTypeface(context) }
        )

        // The bitmaps go into fixed view ids, so any layout passed in must contain settings_status
        // and settings_state.
        views.setImageViewBitmap(R.id.settings_status, statusBitmap)
        views.setImageViewBitmap(R.id.settings_state, stateBitmap)
    }
}
