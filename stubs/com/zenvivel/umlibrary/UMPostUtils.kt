// Stand-in for the analytics library (com.zenvivel.umlibrary), which no registry serves: it logs
// each call with its values to logcat (tag UMPostUtils) and sends nothing.
package com.zenvivel.umlibrary

import android.content.Context
import android.util.Log

object UMPostUtils {
    private const val TAG = "UMPostUtils"

    fun preInit(context: Context, channel: String, key: String) {
        Log.i(TAG, "preInit channel=$channel key=$key")
    }

    fun init(context: Context) {
        Log.i(TAG, "init")
    }

    fun onEvent(context: Context, eventId: String) {
        Log.i(TAG, "onEvent $eventId")
    }

    fun onEventMap(context: Context, eventId: String, map: Map<String, String>) {
        Log.i(TAG, "onEventMap $eventId $map")
    }

    fun onActivityResume(context: Context) {
        Log.i(TAG, "onActivityResume ${context.javaClass.simpleName}")
    }

    fun onActivityPause(context: Context) {
        Log.i(TAG, "onActivityPause ${context.javaClass.simpleName}")
    }
}
