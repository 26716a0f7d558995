/*
 * Helpers for Robolectric tests that drive the app through launch, clicks, sharing and recording,
 * and read back the UMPostUtils log. Work posted to the main looper runs only when idle() or
 * idleFor() drains it, so each helper that acts drains it before it returns. shareToWeChat hands
 * the service start it caught to chatAppRecords, which builds that service and takes audio focus
 * from it. Preferences live on in PreferencesUtil, so a test calls freshPreferences first, and
 * launchMain then sets only the key it needs.
 */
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

/**
 * Also moves the looper clock: idleFor(3000) runs a task posted 2000 ms ahead, which idle() would
 * leave waiting.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until condition holds, for work that other threads hand back to it. */
fun waitUntil(condition: () -> Boolean) {
    // Ten seconds of real time, not looper time, since the other thread runs on the wall clock;
    // past it, check throws so the test fails instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        idle()
    }
}

/** The activity that activity started last, created and resumed. */
fun <T : Activity> follow(activity: Activity, type: Class<T>): ActivityController<T> {
    // Taking nextStartedActivity removes it from the queue; when nothing was started it is null
    // and this line throws.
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

/** Row i of a list, laid out so that its views can be clicked. */
fun androidx.recyclerview.widget.RecyclerView.row(i: Int): View {
    // View holders exist only after a layout pass; a row the pass did not bind has none, and the
    // !! throws.
    measure(1000, 4000)
    layout(0, 0, 1000, 4000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

/** A chat app on the device, with a launcher activity. */
fun installChatApp(packageName: String) {
    val component = android.content.ComponentName(packageName, "$packageName.Launcher")
    shadowOf(app().packageManager).apply {
        addActivityIfNotPresent(component)
        // ACTION_MAIN with CATEGORY_LAUNCHER is what a launch-intent lookup for the package
        // matches, e.g. com.tencent.mm.Launcher.
        addIntentFilterForActivity(component, android.content.IntentFilter(android.content.Intent.ACTION_MAIN)
            .apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
    }
}

/**
 * Shares through the panel opened by tapping shareButton: picks 微信, confirms the explaining
 * dialog, and checks that WeChat was opened. Returns the service start that followed.
 */
fun shareToWeChat(shareButton: View): android.content.Intent {
    installChatApp("com.tencent.mm")
    shareButton.click()
    shadowOf(app()).latestPopupWindow.contentView.findViewById<View>(R.id.ll_share_dialog_wx).click()
    org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok_btn).click()
    check(shadowOf(app()).nextStartedActivity.component!!.packageName == "com.tencent.mm")
    return shadowOf(app()).nextStartedService
}

/** The chat app takes the audio focus from a started AudioFocusService. */
fun chatAppRecords(serviceStart: android.content.Intent): com.cytedex.fmod.service.AudioFocusService {
    val service = Robolectric.buildService(com.cytedex.fmod.service.AudioFocusService::class.java, serviceStart)
        .create().startCommand(0, 1).get()
    val audio = app().getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
    // Delivers the loss straight to the listener of the latest focus request, which must be the
    // service's own; a transient loss is what the platform sends when another app takes focus for
    // a while.
    shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    return service
}
