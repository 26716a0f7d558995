// Stand-in for the app-wall (recommendation ad) screen (com.bratalia.appwall, not served). No
// recommendations are fetched: it shows the title bar set in AppWallConfig over an empty page.
package com.bratalia.appwall

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class AppWallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = AppWallConfig.getInstance()
        val density = resources.displayMetrics.density
        val back = ImageView(this).apply {
            setImageResource(config.getBackIcon())
            setOnClickListener { finish() }
        }
        val title = TextView(this).apply {
            text = config.getTitle()
            textSize = 18f
            setTextColor(Color.parseColor(config.getTitleColor()))
        }
        val titleBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor(config.getTitleBarColor()))
            addView(back, LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()))
            addView(title)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleBar)
        })
    }
}
