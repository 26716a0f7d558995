/*
 * Wraps one private SharedPreferences file named config with typed save and read helpers. The type
 * stored or read follows the runtime type of the value or default, and only Boolean, Float, Long,
 * Int and String are accepted.
 */
package com.cytedex.fmod.utils

import android.content.Context
import android.content.SharedPreferences
import com.cytedex.fmod.App

object PreferencesUtil {
    private const val name = "config"

    /**
     * Created on first use, so App.getInstance() must already return non-null by then, or the !!
     * throws.
     */
    private val prefs: SharedPreferences by lazy {
        App.getInstance()!!.applicationContext.getSharedPreferences(
            name, Context.MODE_PRIVATE
        )
    }

    fun saveValue(key: String, value: Any) {
        val editor = prefs.edit()
        // The when yields the editor from the matching put call, so apply() runs once. An
        // unsupported type throws before anything is written.
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("SharedPreferences 类型错误")
        }.apply()

    }

    fun getBoolean(key: String, default: Boolean = false) = getValue(key, default) as Boolean

    fun getFloat(key: String, default: Float = 0f) = getValue(key, default) as Float

    fun getLong(key: String, default: Long = 0) = getValue(key, default) as Long

    fun getInt(key: String, default: Int = 0) = getValue(key, default) as Int

    fun getString(key: String, default: String = "") = getValue(key, default) as String

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * 清空SharedPreferences
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * Chooses the getter from the default's type, so getLong("show_market_lasttime", 0L) goes to
     * prefs.getLong. A key stored as another type, such as an Int read as Long, makes
     * SharedPreferences throw ClassCastException.
     */
    fun getValue(key: String, default: Any): Any {
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Float -> prefs.getFloat(key, default)
            is Long -> prefs.getLong(key, default)
            is Int -> prefs.getInt(key, default)
            is String -> prefs.getString(key, default)!!
            else -> throw IllegalArgumentException("SharedPreferences 类型错误")
        }
    }
}
