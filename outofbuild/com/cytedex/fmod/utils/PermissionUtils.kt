/*
 * Requests the audio recording and external storage write permissions through the Acp library.
 * Granting does nothing further; denying any of them shows a short toast asking the user to grant
 * permission.
 */
package com.cytedex.fmod.utils

import android.Manifest
import android.app.Activity
import android.widget.Toast
import com.mylhyl.acp.Acp
import com.mylhyl.acp.AcpListener
import com.mylhyl.acp.AcpOptions

object PermissionUtils {

    fun initRecordPermission(activity: Activity) {
        Acp.getInstance(activity).request(AcpOptions.Builder()
            .setPermissions(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .build(), object: AcpListener {
            override fun onGranted() {
            }

            override fun onDenied(permissions: MutableList<String>) {
                Toast.makeText(activity, "请授权,否则无法录音", Toast.LENGTH_SHORT).show()
            }

        })
    }
}
