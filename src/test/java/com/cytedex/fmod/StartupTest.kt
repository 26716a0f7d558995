/*
 * Covers the launch flow: the agreement dialog SplashActivity shows on first start, the permission
 * request after agreeing, and the hand-off to MainActivity. Further tests cover reopening the
 * splash after a long time in the background, a splash-ad callback that arrives while paused,
 * keeping the home pages and bottom navigation in sync, and the schedule of the rate dialog.
 * Preferences are reset before each test, so each one starts as a first launch unless it writes
 * isFirstAgreement itself.
 */
package com.cytedex.fmod

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.cytedex.fmod.activity.FeedbackActivity
import com.cytedex.fmod.activity.MainActivity
import com.cytedex.fmod.utils.PreferencesUtil
import com.cytedex.fmod.view.NoScrollViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ido.news.splashlibrary.callback.SplashCallBack
import com.zenvivel.privacy.AgreementActivity
import com.zenvivel.privacy.PrivacyPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Before
    fun setUp() = freshPreferences()

    /**
     * Fails the test unless the latest dialog is still showing.
     */
    private fun agreementDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun answer(splash: SplashActivity, result: Int) {
        // Checks the request covered the full permissions list, then replies with the same result
        // for each one under the splash's own request code.
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(permissions.size) { result })
    }

    @Test
    fun firstLaunchAgreeAsksPermissionsThenOpensMainEvenWhenDenied() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        agreementDialog().findViewById<TextView>(R.id.user_privacy_ok).click()

        // Agreeing writes false; reading with a default of true tells a stored false from no
        // value.
        assertFalse(PreferencesUtil.getBoolean("isFirstAgreement", true))
        assertTrue(events().contains("init"))
        answer(splash, PackageManager.PERMISSION_DENIED)
        // Even with every permission denied, the splash moves on to the main screen.
        follow(splash, MainActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun declineThenAcceptDoesWhatAgreeDoes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Declining opens a second dialog instead of closing the app, and agreeing there has the
        // same effect as agreeing in the first.
        agreementDialog().findViewById<TextView>(R.id.user_privacy_none).click()
        val unJoin = agreementDialog()
        assertTrue(events().contains("onEvent disagree_click"))

        unJoin.findViewById<TextView>(R.id.user_privacy_ok).click()
        assertFalse(PreferencesUtil.getBoolean("isFirstAgreement", true))
        answer(splash, PackageManager.PERMISSION_GRANTED)
        follow(splash, MainActivity::class.java)
    }

    @Test
    fun agreementLinksOpenTheirDocuments() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val msg = agreementDialog().findViewById<TextView>(R.id.msg)
        // The message must hold exactly two ClickableSpans: the first opens the agreement and the
        // second the privacy policy.
        val links = (msg.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(2, links.size)

        links[0].onClick(msg)
        val agreement = follow(splash, AgreementActivity::class.java).get()
        assertEquals("用户协议", agreement.findViewById<TextView>(R.id.document_title).text.toString())
        links[1].onClick(msg)
        val policy = follow(splash, PrivacyPolicyActivity::class.java).get()
        assertEquals("隐私政策", policy.findViewById<TextView>(R.id.document_title).text.toString())
        assertTrue(policy.findViewById<TextView>(R.id.document_body).text.isNotEmpty())
    }

    @Test
    fun laterLaunchSkipsTheAgreementAndStartsTheSdks() {
        PreferencesUtil.saveValue("isFirstAgreement", false)
        // Running Application.onCreate again with the flag already false starts the SDKs without
        // any dialog.
        app().onCreate()
        assertTrue(events().contains("init"))

        launchMain()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun backFromBackgroundReopensSplashUnlessSplashWasLeft() {
        // Installs the process lifecycle provider so App's process observer receives start and
        // stop events.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        app().getSharedPreferences("zenvivel_config", 0).edit().putInt("delayed_time", 1).commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        // Pauses and stops the screen, then moves lastStopTime 61 s into the past so the return
        // counts as a long absence.
        fun awayAndBack(controller: org.robolectric.android.controller.ActivityController<*>) {
            controller.pause().stop()
            idleFor(1000)
            // a minute and a second away
            ReflectionHelpers.setField(App.getProcessObserver(app()), "lastStopTime", System.currentTimeMillis() - 61_000)
            controller.restart().resume()
            idle()
        }
        awayAndBack(splash)
        // While the splash is the screen left, coming back starts nothing new.
        assertNull(shadowOf(app()).nextStartedActivity)

        shadowOf(app()).grantPermissions(*permissions)
        agreementDialog().findViewById<TextView>(R.id.user_privacy_ok).click()
        // The splash is destroyed before the main screen is followed, so the second absence starts
        // from the main screen alone.
        splash.pause().stop().destroy()
        val main = follow(splash.get(), MainActivity::class.java)
        idle()
        awayAndBack(main)
        val reopened: Intent = shadowOf(app()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, reopened.component!!.className)
    }

    @Test
    fun aSplashCallbackWhilePausedOpensMainOnReturn() {
        PreferencesUtil.saveValue("isFirstAgreement", false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Marks the splash ad as showing, so the skip callback below arrives while the ad is up.
        splash.get().isSplashShown = true // the splash ad is showing
        shadowOf(app()).grantPermissions(*permissions)
        splash.pause()
        // Reaches the callback the splash registered with its splash builder; firing onSkip while
        // paused must not finish the splash until it resumes.
        val builder = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField(splash.get(), "idoSplash"), "builder")
        ReflectionHelpers.getField<SplashCallBack>(builder, "callBack").onSkip()
        assertFalse(splash.get().isFinishing)
        splash.resume()
        assertTrue(splash.get().isFinishing)
        // peek leaves the intent in the queue for later checks.
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).peekNextStartedActivity().component!!.className)
    }

    @Test
    fun pagesAndBottomNavigationFollowEachOther() {
        val main = launchMain().get()
        val pager = main.findViewById<NoScrollViewPager>(R.id.home_vp)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomView)
        assertEquals(4, pager.adapter!!.count)

        // Navigation and pager follow each other: the sound item selects page 2, page 3 selects
        // setting and page 1 selects my record.
        nav.selectedItemId = R.id.navigation_sound
        assertEquals(2, pager.currentItem)
        pager.currentItem = 3
        assertEquals(R.id.navigation_setting, nav.selectedItemId)
        pager.currentItem = 1
        assertEquals(R.id.navigation_my_record, nav.selectedItemId)
        assertTrue(events().contains("onEvent minely_show"))
    }

    private fun rateDialogOnLaunch(): Dialog? {
        // The reset makes getLatestDialog see only this launch; the dialog is returned only if it
        // is still showing after 1 s of idling.
        ShadowDialog.reset()
        launchMain()
        idleFor(1000)
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    @Test
    fun rateUsShowsFromTheSecondLaunchOncePerDayUntilTurnedOff() {
        // No dialog on the first launch; the second launch shows it.
        assertNull(rateDialogOnLaunch())
        val dialog = rateDialogOnLaunch()!!
        val box = dialog.findViewById<CheckBox>(R.id.market_checkbox)
        // The checkbox toggles show_market each time it is tapped, and closing the dialog leaves
        // the value as it is.
        box.click()
        assertFalse(PreferencesUtil.getBoolean("show_market", true))
        box.click()
        assertTrue(PreferencesUtil.getBoolean("show_market", true))
        dialog.findViewById<TextView>(R.id.market_close).click()
        assertTrue(PreferencesUtil.getBoolean("show_market", true))
        // A launch later the same day shows nothing.
        assertNull("once a day", rateDialogOnLaunch())

        // Setting the last shown time to 0 makes the next launch eligible again.
        PreferencesUtil.saveValue("show_market_lasttime", 0L)
        // Thumbs up opens the market page for the package and turns the dialog off.
        rateDialogOnLaunch()!!.findViewById<TextView>(R.id.market_thumb_up).click()
        val market = shadowOf(app()).nextStartedActivity
        assertEquals("market://details?id=com.cytedex.fmod", market.dataString)
        assertFalse(PreferencesUtil.getBoolean("show_market", true))

        PreferencesUtil.saveValue("show_market", true)
        PreferencesUtil.saveValue("show_market_lasttime", 0L)
        // Complaining opens the feedback screen and turns the dialog off, so later launches show
        // nothing.
        rateDialogOnLaunch()!!.findViewById<TextView>(R.id.market_complain).click()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        assertFalse(PreferencesUtil.getBoolean("show_market", true))
        assertNull(rateDialogOnLaunch())
    }
}
