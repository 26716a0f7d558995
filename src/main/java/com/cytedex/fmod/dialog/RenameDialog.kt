/*
 * Rename dialog whose text field starts filled with content. Ok reads the field, rejects empty
 * text with a toast and keeps the dialog open, and otherwise passes the text to sure and
 * dismisses. Cancel only dismisses.
 */
package com.cytedex.fmod.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.cytedex.fmod.R

open class RenameDialog(context: Context, title: String, content: String, onClick: OnClick) : Dialog(
        context) {
    var mOnClick: OnClick?
    var mTitle: String
    var mContent: String
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_rename)
        setCanceledOnTouchOutside(false)
        // The prefill happens in onCreate, so it runs when the dialog is first shown, not at
        // construction.
        findViewById<EditText>(R.id.remark_edit).setText(mContent)
        val ok_btn = findViewById<Button>(R.id.ok_btn)
        ok_btn.setOnClickListener { view ->
            val remark_edit = findViewById<EditText>(R.id.remark_edit)
            val remarkContent = remark_edit.text.toString()
            // TextUtils.isEmpty checks only the length, so a name made of spaces, such as " ", is
            // passed to sure.
            if (TextUtils.isEmpty(remarkContent)) {
                Toast.makeText(getContext(), "输入名称不可为空", Toast.LENGTH_SHORT).show()
                // Returning from the lambda skips both the callback and dismiss, leaving the
                // dialog open for another try.
                return@setOnClickListener
            }
            mOnClick?.sure(remarkContent)
            dismiss()
        }
        val cannel_btn = findViewById<Button>(R.id.cannel_btn)
        cannel_btn.setOnClickListener { view -> dismiss() }
    }

    interface OnClick {
        fun sure(name: String)
    }

    init {
        mOnClick = onClick
        mTitle = title
        mContent = content
    }
}
