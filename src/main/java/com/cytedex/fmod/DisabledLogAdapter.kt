/*
 * Logger adapter whose isLoggable returns false for every priority and tag, so nothing reaches the
 * Android log.
 */
package com.cytedex.fmod

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.PrettyFormatStrategy

class DisabledLogAdapter(formatStrategy: PrettyFormatStrategy, printer: FormatStrategy) : AndroidLogAdapter(printer) {
    override fun isLoggable(priority: Int, tag: String?): Boolean {
        return false
    }
}
