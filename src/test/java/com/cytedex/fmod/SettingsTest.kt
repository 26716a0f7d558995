/*
 * Checks the settings page of MainActivity: each row must start an activity of the expected class,
 * and most tests then build that activity from the captured intent. Further checks cover the
 * feedback form's counter and logged event, the app-wall entry that follows a preference switch,
 * and the DevicesUtils_Vivo helpers with the reported brand overridden. Preferences are reset
 * before each test, and every settings() call launches a fresh main screen.
 */
package com.cytedex.fmod

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bratalia.appwall.AppWallActivity
import com.cytedex.fmod.activity.FeedbackActivity
import com.cytedex.fmod.activity.HelpWebViewActivity
import com.cytedex.fmod.fragment.SettingFrag
import com.zenvivel.privacy.AgreementActivity
import com.zenvivel.privacy.PrivacyPolicyActivity
import com.zenvivel.utils.DevicesUtils_Vivo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = freshPreferences()

    /**
     * A new MainActivity is launched on each call, so a preference written between calls shows up
     * on the next view.
     */
    private fun settings(): View = launchMain().get().supportFragmentManager.fragments
        .filterIsInstance<SettingFrag>().single().requireView()

    private fun opens(row: Int, type: Class<*>): Intent {
        settings().findViewById<View>(row).click()
        // nextStartedActivity takes the oldest started intent off the queue; because the class is
        // asserted here, every caller also checks where the row navigates.
        return shadowOf(app()).nextStartedActivity.also { assertEquals(type.name, it.component!!.className) }
    }

    @Test
    fun versionLabelReadsTheManifestVersion() {
        assertEquals("v1.0.0", settings().findViewById<TextView>(R.id.version_txt).text.toString())
    }

    @Test
    fun helpLoadsItsPageAndKeepsLinksInside() {
        // Built from the intent the row produced, so anything settings put into it reaches the
        // help screen.
        val help = Robolectric.buildActivity(HelpWebViewActivity::class.java, opens(R.id.help_layout, HelpWebViewActivity::class.java)).setup().get()
        val web = help.findViewById<WebView>(R.id.help_web_view)
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://"))
        // Returning true means the client handles the link itself, loading it in the same WebView
        // instead of leaving the app.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://example.org/a"))
        assertEquals("https://example.org/a", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun feedbackCountsSubmitsAndCloses() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, opens(R.id.feedback_layout, FeedbackActivity::class.java)).setup().get()
        val submit = feedback.findViewById<Button>(R.id.submit_btn)
        submit.click()
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast())
        assertFalse(feedback.isFinishing)

        feedback.findViewById<EditText>(R.id.edit_feedback).setText("很好用")
        // The counter shows characters typed against a limit of 200, so the three-character text
        // gives 3/200.
        assertEquals("3/200", feedback.findViewById<TextView>(R.id.num_txt).text.toString())
        submit.click()
        // The logged value prefixes the text with the device manufacturer and model.
        assertTrue(events().contains("onEventMap feedback {feedback=${Build.MANUFACTURER}-${Build.MODEL}:很好用}"))
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)

        // Built without an intent, to show that the back image works even with no extras.
        val again = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        again.findViewById<ImageView>(R.id.back_img).click()
        assertTrue(again.isFinishing)
    }

    @Test
    fun privacyRowsOpenTheirDocuments() {
        opens(R.id.yinsi_layout, PrivacyPolicyActivity::class.java)
        opens(R.id.xieyi_layout, AgreementActivity::class.java)
    }

    @Test
    fun appWallEntryFollowsItsSwitchAndOpensTheConfiguredWall() {
        // The entry stays hidden until the GJX switch is set.
        assertEquals(View.GONE, settings().findViewById<View>(R.id.img_appwall).visibility)
        // commit writes synchronously, so the next settings() launch reads the value.
        app().getSharedPreferences("kgs_switch", 0).edit().putBoolean("GJX", true).commit()
        val wall = Robolectric.buildActivity(AppWallActivity::class.java, opens(R.id.img_appwall, AppWallActivity::class.java)).setup().get()
        assertTrue(events().contains("onEventMap app_wall_entrance_click {name=setting_banner}"))

        // The wall's content root holds a LinearLayout whose first child is the title bar, which
        // contains the back image and then the title text.
        val bar = (wall.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).getChildAt(0) as LinearLayout
        assertEquals(0xff000000.toInt(), (bar.background as ColorDrawable).color)
        assertEquals(2131165277, shadowOf((bar.getChildAt(0) as ImageView).drawable).createdFromResId)
        assertEquals("推荐列表", (bar.getChildAt(1) as TextView).text.toString())
        // The bar's image acts as back and closes the wall.
        bar.getChildAt(0).click()
        assertTrue(wall.isFinishing)
    }

    @Test
    fun vivoHelpersDoWhatTheySay() {
        // BRAND is a final static field, so reflection is used to change what isVivoDevice reads.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "vivo")
        assertTrue(DevicesUtils_Vivo.isVivoDevice())
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

        // The permission screen is started for a result with request code 7 and the package name
        // as an extra.
        assertTrue(DevicesUtils_Vivo.openVIVOSetting(activity, 7))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, settings.requestCode)
        assertEquals("no new task, or the result comes back at once", 0, settings.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals("com.vivo.permissionmanager/.activity.SoftPermissionDetailActivity", settings.intent.component!!.flattenToShortString())
        assertEquals(app().packageName, settings.intent.getStringExtra("packagename"))

        assertTrue(DevicesUtils_Vivo.openNotificationSetting(activity))
        assertEquals("com.vivo.systemui.statusbar.notification.settings.StatusbarSettingActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
        // Reads false when no content provider answers the query.
        assertFalse("no provider answers here", DevicesUtils_Vivo.getFloatPermissionStatus(activity))
        DevicesUtils_Vivo.jump2VivoMarket(activity, "com.cytedex.fmod")
        assertEquals("vivomarket://details?id=com.cytedex.fmod", shadowOf(activity).nextStartedActivity.dataString)
    }
}
