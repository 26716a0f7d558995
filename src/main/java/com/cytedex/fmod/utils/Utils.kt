/*
 * Holds the SDK start-up, a single UMPostUtils.init call with the given context.
 */
package com.cytedex.fmod.utils

import android.content.Context
import com.zenvivel.umlibrary.UMPostUtils

object Utils {

    /**
     * Starts the third-party SDKs once the user agreement has been accepted.
     */
    fun initThirdSdk(context: Context) {
        UMPostUtils.init(context)
    }
}
