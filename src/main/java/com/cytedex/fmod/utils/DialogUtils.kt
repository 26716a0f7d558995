/*
 * Shows the app market rating dialog at most once per day, as judged by TimeUtils.isSameDay. It
 * only appears while the show_market preference is true, and the dialog's buttons and checkbox
 * switch that preference off or on.
 */
package com.cytedex.fmod.utils

import android.content.Context
import android.content.Intent
import com.zenvivel.privacy.AppMarketDialog
import com.cytedex.fmod.activity.FeedbackActivity

object DialogUtils {

    fun showAppMarketDialog(cxt: Context) {
        val lastTime = PreferencesUtil.getLong("show_market_lasttime", 0L)
        val now = System.currentTimeMillis() / 1000
        // Both times are epoch seconds. If the dialog has never been shown, lastTime falls back to
        // 0.
        if(PreferencesUtil.getBoolean("show_market", true) && !TimeUtils.isSameDay(lastTime, now)){
            AppMarketDialog(cxt, object : AppMarketDialog.OnDialogClickListener {
                override fun onCloseClick() {

                }

                override fun onThumbUpClick() {
                    PreferencesUtil.saveValue("show_market", false)
                }

                override fun onComplainClick() {
                    PreferencesUtil.saveValue("show_market", false)

                    cxt.startActivity(Intent(cxt, FeedbackActivity::class.java))
                }

                override fun onCheckedClick(checked: Boolean) {
                    // Checking the box turns future showings off, and unchecking it turns them
                    // back on.
                    PreferencesUtil.saveValue("show_market", !checked)
                }
            }).show()

            PreferencesUtil.saveValue("show_market_lasttime", System.currentTimeMillis() / 1000)
        }
    }
}
