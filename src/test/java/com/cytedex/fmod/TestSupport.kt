package com.cytedex.fmod

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import com.cytedex.fmod.activity.MainActivity
import com.cytedex.fmod.utils.PreferencesUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

val permissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.RECORD_AUDIO
)

fun app() = RuntimeEnvironment.getApplication() as App

/** Preferences outlive a test in PreferencesUtil: each test starts from none. */
fun freshPreferences() = PreferencesUtil.clear()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until condition holds, for work that other threads hand back to it. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idle()
    }
}

/** The activity that activity started last, created and resumed. */
fun <T : Activity> follow(activity: Activity, type: Class<T>): ActivityController<T> {
    val next = shadowOf(activity).nextStartedActivity
    check(next.component!!.className == type.name) { "started ${next.component}" }
    return Robolectric.buildActivity(type, next).setup()
}

/** A later launch from the icon with the permissions granted: SplashActivity opens MainActivity. */
fun launchMain(): ActivityController<MainActivity> {
    PreferencesUtil.saveValue("isFirstAgreement", false)
    shadowOf(app()).grantPermissions(*permissions)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    return follow(splash, MainActivity::class.java).also { idle() }
}

fun View.click() = also { performClick(); idle() }

fun events(): List<String> = ShadowLog.getLogsForTag("UMPostUtils").map { it.msg }
