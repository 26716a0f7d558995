/*
 * Confirmation dialog that shows the given title above ok and cancel buttons. Ok calls sure and
 * then dismisses, cancel dismisses without calling back, and outside taps are ignored.
 */
package com.cytedex.fmod.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.cytedex.fmod.R

open class SureDialog(context: Context, title: String, onClick: OnClick) : Dialog(context) {
    var mOnClick: OnClick?
    var mTitle: String
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_sure)
        setCanceledOnTouchOutside(false)
        // The title is applied in onCreate, which Dialog runs once, so later changes to mTitle are
        // not shown.
        val title = findViewById<TextView>(R.id.title)
        title.setText(mTitle)
        val ok_btn = findViewById<Button>(R.id.ok_btn)
        ok_btn.setOnClickListener { view ->
            mOnClick?.sure()
            dismiss()
        }
        val cannel_btn = findViewById<Button>(R.id.cannel_btn)
        // Cancel never touches mOnClick.
        cannel_btn.setOnClickListener { view -> dismiss() }
    }

    interface OnClick {
        fun sure()
    }

    init {
        mOnClick = onClick
        mTitle = title
    }
}
