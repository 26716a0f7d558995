/*
 * Converts dp to pixels, rounded; a null context falls back to density 1.
 */
package com.cytedex.fmod.utils

import android.content.Context

object ScreenUtils {

    fun dip2px(context: Context?, dpValue: Float): Int {
        val scale = context?.resources?.displayMetrics?.density ?: 1f
        return (dpValue * scale + 0.5f).toInt()
    }
}
