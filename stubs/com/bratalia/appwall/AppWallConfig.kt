// Stand-in for the app-wall (recommendation ad) library's settings (com.bratalia.appwall, not
// served): holds the title bar that AppWallActivity shows.
package com.bratalia.appwall

class AppWallConfig private constructor() {
    private var title = ""
    private var titleColor = "#ffffff"
    private var titleBarColor = "#000000"
    private var backIcon = 0

    companion object {
        private val instance = AppWallConfig()

        fun getInstance(): AppWallConfig = instance
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setTitleColor(color: String) {
        titleColor = color
    }

    fun setTitleBarColor(color: String) {
        titleBarColor = color
    }

    fun setBackIcon(resId: Int) {
        backIcon = resId
    }

    fun getTitle() = title

    fun getTitleColor() = titleColor

    fun getTitleBarColor() = titleBarColor

    fun getBackIcon() = backIcon
}
