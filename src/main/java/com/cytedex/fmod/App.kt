/*
 * Application entry point that stores itself as the static instance, initialises the recorder, and
 * installs a logger adapter that drops every message. It pre-initialises analytics and starts the
 * third-party SDKs only once the agreement flag has been cleared. It then registers the lazily
 * built ProcessLifecycleObserver for process lifecycle events and for per-activity callbacks
 * through ActivityTracker, so both paths share one observer.
 */
package com.cytedex.fmod

import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.fmod.utils.PreferencesUtil
import com.cytedex.fmod.utils.Utils
import tech.oom.idealrecorder.IdealRecorder

class App : Application() {

    companion object {
        private var instance: App? = null

        @JvmStatic
        fun getInstance(): App? {
            return instance
        }

        @JvmStatic
        fun getProcessObserver(app: App): ProcessLifecycleObserver {
            return app.processObserver
        }
    }

    /**
     * Built on first access, so getProcessObserver and onCreate both get this one instance, with
     * SplashActivity excluded.
     */
    private val processObserver by lazy {
        ProcessLifecycleObserver(this).apply {
            setExcludedActivities(arrayOf("SplashActivity"))
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        IdealRecorder.getInstance().init(this)
        val builder = PrettyFormatStrategy.newBuilder()
        builder.showThreadInfo(false)
        builder.methodCount(0)
        builder.methodOffset(7)
        builder.tag("voice")   //（可选）每个日志的全局标记。 默认PRETTY_LOGGER
        val formatStrategy = builder.build()
        //发布版本将日志屏蔽
        Logger.addLogAdapter(DisabledLogAdapter(formatStrategy, formatStrategy))
        val umKey = com.afollestad.materialdialogs.g.b_2.g(this)
        UMPostUtils.preInit(this, "", umKey)
        // isFirstAgreement defaults to true, so on a fresh install the SDKs start only after
        // something stores false.
        if (!PreferencesUtil.getBoolean("isFirstAgreement", true)) {
            Utils.initThirdSdk(this)
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)
        registerActivityLifecycleCallbacks(ActivityTracker(this))
    }

}
