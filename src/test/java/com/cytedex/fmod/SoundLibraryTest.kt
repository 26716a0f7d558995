/*
 * Exercises the sound library page, which shows one tab per title; each tab's SoundTypeFrag lists
 * the clips from an asset JSON file chosen by its type. Further checks cover playback
 * highlighting, rebuilding after recreation and sharing a clip. Every MediaPlayer clip reports 400
 * ms, so idling past its end triggers completion.
 */
package com.cytedex.fmod

import android.graphics.Color
import android.widget.TextView
import com.cytedex.fmod.activity.MainActivity
import com.cytedex.fmod.fragment.SoundFrag
import com.cytedex.fmod.fragment.SoundTypeFrag
import com.cytedex.fmod.utils.RecordUtils
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundLibraryTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var sound: SoundFrag
    /**
     * Maps each page type to the base name of its asset file; getValue throws for a type not
     * listed, which fails the test.
     */
    private val files = mapOf(
        "李云龙" to "liyunlong", "pdd" to "ppd", "55开" to "kai55", "呆妹吃鸡" to "chiji",
        "小猪佩奇" to "peiqi", "原氏" to "yuansi", "天使" to "tianshi", "笑声" to "xiaosheng"
    )

    /**
     * The name label of row i in this page's list.
     */
    private fun SoundTypeFrag.name(i: Int) = mListView!!.row(i).findViewById<TextView>(R.id.name)

    @Before
    fun setUp() {
        freshPreferences()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        controller = launchMain()
        sound = controller.get().supportFragmentManager.fragments.filterIsInstance<SoundFrag>().single()
    }

    @Test
    fun eachTabListsTheClipsOfItsList() {
        val tabs = sound.requireView().findViewById<TabLayout>(R.id.tablayout)
        assertEquals(sound.mTabTitle.toList(), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        for (page in sound.mFragList) {
            val json = app().assets.open(files.getValue(page.type) + ".json").reader().readText()
            // Each asset has a sounds array of objects with a name, and the list must show the
            // names in the same order.
            val sounds = JSONObject(json).getJSONArray("sounds")
            val expected = (0 until sounds.length()).map { sounds.getJSONObject(it).getString("name") }
            assertEquals(expected, (0 until page.mAdapter!!.itemCount).map { page.name(it).text.toString() })
        }
    }

    @Test
    fun tappingAClipPlaysItsAssetAndHighlightsItUntilItEnds() {
        val page = sound.mFragList[0]
        page.mListView!!.row(1).click()
        val first = RecordUtils.get().mediaPlayer!!
        assertTrue(first.isPlaying)
        assertEquals(Color.parseColor("#E84D97"), page.name(1).currentTextColor)
        // Still highlighted after 400 ms of idling; by 1400 ms completion has cleared
        // clickPosition to -1 and the name is white again.
        idleFor(400)
        assertEquals(1, page.mAdapter!!.clickPosition)
        idleFor(1000)
        assertEquals(-1, page.mAdapter!!.clickPosition)
        assertEquals(Color.WHITE, page.name(1).currentTextColor)

        page.mListView!!.row(0).click()
        // Tapping another clip releases the player of the previous one.
        assertEquals("the finished player is released", ShadowMediaPlayer.State.END, shadowOf(first).state)
        // Switching tabs clears the highlight on every page, not only the one left.
        sound.mViewPager!!.currentItem = 3
        assertTrue(sound.mFragList.all { it.mAdapter!!.clickPosition == -1 })
    }

    @Test
    fun theTabsComeBackWhenTheScreenIsRecreated() {
        // recreate destroys and rebuilds the activity; single() checks the restored fragments are
        // reattached, not duplicated.
        controller.recreate()
        val main = controller.get()
        sound = main.supportFragmentManager.fragments.filterIsInstance<SoundFrag>().single()
        assertTrue(main.getMyRecordFrag()!!.isAdded)
        val page = sound.mFragList[1]
        assertEquals("pdd", page.type)
        assertTrue(page.isAdded)
        page.mListView!!.row(0).click()
        assertEquals(Color.parseColor("#E84D97"), page.name(0).currentTextColor)
    }

    @Test
    fun sharingAClipPlaysTheAssetWhenTheChatAppRecords() {
        val page = sound.mFragList[4]
        // Row 2 of the fifth page: the voice_path is the type's base name plus the row index + 1,
        // so peiqi + _3 + .mp3.
        val started = shareToWeChat(page.mListView!!.row(2).findViewById(R.id.share))
        assertEquals("assets", started.getStringExtra("from"))
        assertEquals("peiqi_3.mp3", started.getStringExtra("voice_path"))
        // The clip starts playing only once the chat app side reports that it is recording.
        chatAppRecords(started)
        assertTrue(RecordUtils.get().mediaPlayer!!.isPlaying)
    }
}
