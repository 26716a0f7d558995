/*
 * Opens an installed app by package name from the given activity.
 */
package com.cytedex.fmod.utils

import android.app.Activity
import android.widget.Toast

object IntentUtils {

    fun startWeiXinApp(activity: Activity?) {
        startApp(activity, "com.tencent.mm", "微信")
    }

    fun startQQApp(activity: Activity?) {
        startApp(activity, "com.tencent.mobileqq", "QQ")
    }

    private fun startApp(activity: Activity?, packageName: String, appName: String) {
        // No launch intent means the package is not installed or cannot be launched, and a toast
        // says so; a null activity does nothing.
        val intent = activity?.packageManager?.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            activity.startActivity(intent)
        } else if (activity != null) {
            Toast.makeText(activity, "未安装$appName", Toast.LENGTH_SHORT).show()
        }
    }
}
