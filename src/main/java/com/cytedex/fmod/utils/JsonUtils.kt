/*
 * Reads a whole asset as UTF-8 text, closing the stream even when reading fails.
 */
package com.cytedex.fmod.utils

import android.content.Context

object JsonUtils {

    fun readJsonFromAssets(context: Context, name: String): String {
        return context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
