/*
 * Keeps the last 200 samples in a fixed array. addData appends a sample, or shifts the oldest out,
 * and requests a redraw. onDraw draws one vertical bar per sample, right-aligned.
 */
package com.cytedex.fmod.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the most recent samples as a wave moving from right to left.
 */
class WaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val samples = ShortArray(200)
    private var count = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E84D97")
        strokeWidth = 3f
    }

    fun addData(sample: Short) {
        if (count < samples.size) {
            samples[count++] = sample
        } else {
            System.arraycopy(samples, 1, samples, 0, samples.size - 1)
            samples[samples.size - 1] = sample
        }
        // postInvalidate can be called from a non-UI thread, such as a recording callback.
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        val step = width.toFloat() / samples.size
        // Bars are right-aligned: with 50 samples, start is 150 and the bars fill the right
        // quarter.
        val start = samples.size - count
        for (i in 0 until count) {
            val half = Math.abs(samples[i].toInt()) * middle / Short.MAX_VALUE
            val x = (start + i) * step
            canvas.drawLine(x, middle - half, x, middle + half, paint)
        }
    }
}
