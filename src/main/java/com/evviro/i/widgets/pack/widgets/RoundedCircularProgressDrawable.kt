package com.evviro.i.widgets.pack.widgets

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * A ring: the full circle in backgroundColor, and over it, from 12 o'clock clockwise, an arc with
 * rounded ends in progressColor for the progress (0-100).
 */
class RoundedCircularProgressDrawable(
    backgroundColor: Int,
    progressColor: Int,
    private val strokeWidth: Float
) : Drawable() {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = backgroundColor
        strokeWidth = this@RoundedCircularProgressDrawable.strokeWidth
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = progressColor
        strokeWidth = this@RoundedCircularProgressDrawable.strokeWidth
    }

    private var progress = 0

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, 100)
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // The stroke is centred on the oval, so the oval is inset by half of it to stay inside
        // the bounds.
        val oval = RectF(bounds).apply { inset(strokeWidth / 2, strokeWidth / 2) }
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        if (progress > 0) {
            canvas.drawArc(oval, -90f, 360f * progress / 100, false, progressPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        trackPaint.alpha = alpha
        progressPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        trackPaint.colorFilter = colorFilter
        progressPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
