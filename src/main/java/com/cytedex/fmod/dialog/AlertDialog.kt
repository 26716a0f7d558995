/*
 * One-button dialog on a transparent window: pressing ok runs the caller's sure callback and then
 * dismisses, and taps outside do not close it.
 */
package com.cytedex.fmod.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import com.cytedex.fmod.R

open class AlertDialog(context: Context, onClick: OnClick) : Dialog(
        context) {
    var mOnClick: OnClick?
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_alert)
        setCanceledOnTouchOutside(false)
        val ok_btn = findViewById<Button>(R.id.ok_btn)
        // A null mOnClick skips the callback but still dismisses the dialog.
        ok_btn.setOnClickListener { view ->
            mOnClick?.sure()
            dismiss()
        }
    }

    interface OnClick {
        fun sure()
    }

    /**
     * Assigns the constructor callback; onCreate only reads it later, on a click.
     */
    init {
        mOnClick = onClick
    }
}
