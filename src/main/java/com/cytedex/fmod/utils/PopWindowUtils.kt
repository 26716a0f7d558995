/*
 * Shows a share popup anchored to the bottom of the given view and reports the chosen share target
 * through OnShareClick. Tapping either target passes its ShareEnum to the listener and then
 * dismisses the popup. The cancel text only dismisses it.
 */
package com.cytedex.fmod.utils

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.cytedex.fmod.R

object PopWindowUtils {

    enum class ShareEnum {
        WEIXIN, QQ
    }

    interface OnShareClick {
        fun onClick(shareEnum: ShareEnum)
    }

    fun showShareWindow(act: Activity, v: View, listener: OnShareClick) {
        val view = act.layoutInflater?.inflate(R.layout.layout_share_dialog, null)
        // The popup is full width, and its height is 200 dp converted to pixels with
        // ScreenUtils.dip2px.
        val popupWindow = PopupWindow(
            view, ViewGroup.LayoutParams.MATCH_PARENT,
            ScreenUtils.dip2px(act, 200f)
        )
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = false
        popupWindow.setBackgroundDrawable(ColorDrawable(0xb0000000.toInt()))
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0)

        // Handlers are attached after the popup is shown. Because of the safe calls, a null
        // inflated view leaves the popup with no click handlers.
        val llWX = view?.findViewById<LinearLayout>(R.id.ll_share_dialog_wx)
        val llQQ = view?.findViewById<LinearLayout>(R.id.ll_share_dialog_qq)
        val tvCancel = view?.findViewById<TextView>(R.id.tv_share_dialog_cancel)

        llWX?.setOnClickListener {
            listener.onClick(ShareEnum.WEIXIN)
            // Dismissal comes after the callback, so the listener runs while the popup is still
            // showing.
            popupWindow.dismiss()
        }
        llQQ?.setOnClickListener {
            listener.onClick(ShareEnum.QQ)
            popupWindow.dismiss()
        }
        tvCancel?.setOnClickListener {
            popupWindow.dismiss()
        }
    }
}
