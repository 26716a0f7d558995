/*
 * Shows a feedback form that opens the keyboard on its text field, displays a live character
 * count, and sends non-empty text tagged with the device maker and model as an analytics event
 * before closing. One nested listener class serves both the back icon and the submit button: it
 * switches on a type code and calls back into the activity to send and to finish.
 */
package com.cytedex.fmod.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.fmod.R

class FeedbackActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        findViewById<ImageView>(R.id.back_img).setOnClickListener(FeedbackClickListener(0, this))
        // Clearing this flag, then making the field focusable and focused, prepares the field to
        // receive the keyboard that is opened below.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        findViewById<EditText>(R.id.edit_feedback).isFocusable = true
        findViewById<EditText>(R.id.edit_feedback).isFocusableInTouchMode = true
        findViewById<EditText>(R.id.edit_feedback).requestFocus()
        // The keyboard is requested 500 ms later rather than at once, which gives the freshly set
        // layout time to take focus.
        Handler().postDelayed( {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(findViewById<EditText>(R.id.edit_feedback), 0)
        }, 500)

        findViewById<EditText>(R.id.edit_feedback).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The counter shows the current length against 200, so 15 typed characters display
                // 15/200.
                findViewById<TextView>(R.id.num_txt).text = "${s?.length}/200"
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<Button>(R.id.submit_btn).setOnClickListener(FeedbackClickListener(1, this))
    }

    /**
     * type 0: back, type 1: submit
     */
    class FeedbackClickListener(private val type: Int, val activity: FeedbackActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (type) {
                0 -> {
                    activity.finish()
                }

                1 -> {
                    val feedback = activity.findViewById<EditText>(R.id.edit_feedback).text.toString()
                    // Whitespace-only text is not empty here, so a single space is still sent;
                    // only an empty field keeps the screen open with a prompt.
                    if (!TextUtils.isEmpty(feedback)) {
                        activity.postFeedback(feedback)
                        Toast.makeText(activity, "提交成功", Toast.LENGTH_LONG).show()
                        activity.finish()
                    } else {
                        Toast.makeText(activity, "请输入您的意见或建议", Toast.LENGTH_LONG).show()
                    }
                }

                else -> throw  NullPointerException()
            }
        }
    }

    private fun postFeedback(str: String) {
        val params = HashMap<String, String>()
        // The value joins the device and the text with a colon, for example MAKER-MODEL1:hello,
        // under the single key feedback.
        params["feedback"] = "${deviceInfo()}:$str"
        UMPostUtils.onEventMap(this, "feedback", params)
    }

    fun deviceInfo(): String {
        return "${Build.MANUFACTURER}-${Build.MODEL}"
    }

}
