/*
 * Decides whether to show SplashActivity again when the whole app comes back to the foreground.
 * onStop records the time, and ActivityTracker keeps activityName current. onStart compares the
 * time spent away with a delay read from preferences. The first onStart only clears firstStart,
 * and the other callbacks just log.
 */
package com.cytedex.fmod

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class ProcessLifecycleObserver(private val application: App) : DefaultLifecycleObserver {

    private var activityName: String? = null
    private var firstStart = true
    private var lastStopTime = 0L
    private var excludedActivities: Array<String> = arrayOf("SplashActivity")
    /**
     * Overwritten from preferences on every later onStart before it is read, so this starting
     * value never reaches the check.
     */
    private var delayedTime = 1 // 从后台返回后重新打开启动页所需的秒数

    fun setExcludedActivities(excludedActivities: Array<String>) {
        this.excludedActivities = excludedActivities
    }

    override fun onCreate(owner: LifecycleOwner) {
        Log.e("AppObserver", "onCreate")
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.e("AppObserver", "onPause")
    }

    override fun onResume(owner: LifecycleOwner) {
        Log.e("AppObserver", "onResume")
    }

    override fun onStart(owner: LifecycleOwner) {
        if (!firstStart) {
            try {
                run check@{
                    // A missing delayed_time gives -1, and since non-positive values return early,
                    // that turns the splash off.
                    delayedTime = application
                        .getSharedPreferences("zenvivel_config", Context.MODE_PRIVATE)
                        .getInt("delayed_time", -1)
                    val time = System.currentTimeMillis() - lastStopTime
                    // Whole seconds by integer division: with delayedTime 30, 30999 ms away gives
                    // 30 and returns, while 31000 ms gives 31 and goes on.
                    if (time / 1000 <= delayedTime || delayedTime <= 0) {
                        return@check
                    }
                    if (TextUtils.isEmpty(activityName)) return@check
                    // Keeps the last dot-separated segment, so ui.MainActivity becomes
                    // MainActivity before it is compared with excludedActivities.
                    var realName = activityName!!.split(".")
                        .run { if (isEmpty()) null else if (size > 1) get(size - 1) else get(0) }
                    realName?.let {
                        var middleToShowAd = false
                        for (s in excludedActivities) {
                            if (TextUtils.equals(realName, s)) {
                                middleToShowAd = true
                                break
                            }
                        }
                        if (!middleToShowAd) {
                            val intent = Intent(application, SplashActivity::class.java)
                            // Needed because startActivity is called on the application context,
                            // not on an activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // firstStart is always false inside this branch.
                            intent.putExtra("isIcon", firstStart)
                            application.startActivity(intent)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as from preferences or startActivity, is printed, and the
                // splash is skipped.
                e.printStackTrace()
            }
        } else {
            firstStart = false
        }
        Log.e("AppObserver", "onStart")
    }


    fun setActivityName(activityName: String?) {
        this.activityName = activityName
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.e("AppObserver", "onStop")
        // Read by the next onStart, and it stays 0 until the first stop.
        lastStopTime = System.currentTimeMillis()
    }
}
