/*
 * Formats dates and second counts as text, and compares calendar days in the device's default time
 * zone.
 */
package com.cytedex.fmod.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {

    fun formatSecond(date: Date): String {
        // Locale.US keeps the digits ASCII; a new formatter per call avoids sharing one across
        // threads.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)
    }

    /**
     * 3725 seconds give "01:02:05".
     */
    fun getHHmmssStrs(seconds: Long): String {
        // Hours are not capped: 360000 seconds give "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    /**
     * 125 seconds give "02:05".
     */
    fun getmmssStrs(seconds: Long): String {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Whether two times, in seconds, fall on the same local calendar day.
     */
    fun isSameDay(firstSeconds: Long, secondSeconds: Long): Boolean {
        // Both times are read in the default time zone, so the answer depends on the device's
        // zone.
        val first = Calendar.getInstance().apply { timeInMillis = firstSeconds * 1000 }
        val second = Calendar.getInstance().apply { timeInMillis = secondSeconds * 1000 }
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }
}
