/*
 * Feeds activity names to the app's single ProcessLifecycleObserver: on each create and resume,
 * localClassName is logged and stored there, so the observer holds the most recent one. The other
 * callbacks do nothing.
 */
package com.cytedex.fmod

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

class ActivityTracker(private val app: App) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity?, bundle: Bundle?) {
        Log.e("onActivityCreated", activity?.localClassName)
        // localClassName is relative to the package, such as ui.MainActivity, and the observer
        // keeps only the text after the last dot.
        App.getProcessObserver(app).setActivityName(activity?.localClassName)
    }

    override fun onActivityResumed(activity: Activity?) {
        Log.e("onActivityResumed", activity?.localClassName)
        App.getProcessObserver(app).setActivityName(activity?.localClassName)
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityStopped(activity: Activity?) {
    }
}
