/*
 * Drives the record page of MainActivity under Robolectric, from the record button through the
 * effect panel to previewing, saving, re-recording and deleting. setUp swaps the microphone for a
 * shadow source that returns a sine wave after a 20 ms pause on each read. It gives every
 * MediaPlayer clip a 400 ms length and hooks a listener that copies each AudioTrack write into
 * played. Tests call record() to leave one WAV in the cache directory, effects() to open the
 * panel, effect() to pick a row by name and rendered() for the bytes an effect should give, so any
 * preview or save must follow a recording.
 */
package com.cytedex.fmod

import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cytedex.fmod.activity.MainActivity
import com.cytedex.fmod.adapter.VoiceVPAdapter
import com.cytedex.fmod.fragment.MyRecordFrag
import com.cytedex.fmod.fragment.RecordFrag
import com.cytedex.fmod.fragment.RecordFrag.RecordEnum
import com.cytedex.fmod.utils.FileUtils
import com.cytedex.fmod.utils.RecordUtils
import com.cytedex.fmod.view.NoScrollViewPager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecordPageTest {
    /**
     * Kept so tests can drive the activity lifecycle; open() replaces it when a test relaunches
     * the screen.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var frag: RecordFrag
    /**
     * Collects every byte written to any AudioTrack during the test. The listener runs on the
     * playback thread, so every read of it also locks on it.
     */
    private val played = ByteArrayOutputStream()
    /**
     * Runs after each captured write; a test can set it to block the playback thread at a chosen
     * point.
     */
    private var onWrite: () -> Unit = {}
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
        synchronized(played) { played.write(bytes) }
        onWrite()
    }

    /**
     * Looks only inside the record fragment's view, so ids that other pages also use resolve to
     * this page.
     */
    private fun <T : View> find(id: Int): T = frag.requireView().findViewById(id)

    /**
     * Sorted by name; the !! assumes the cache directory exists, and the tests expect it to hold
     * only recordings and saved effects.
     */
    private fun recordings() = File(FileUtils.getCacheFileDirectory()).listFiles()!!.sortedBy { it.name }

    /**
     * The resource id the view's current drawable came from, used to check which icon or dot is
     * shown.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Before
    fun setUp() {
        // Preferences are reset and the media shadows are set before open(), because the activity
        // is created there and reads them at once.
        freshPreferences()
        // Every clip reports 400 ms, so idling past that lets playback complete.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // The pause keeps recording close to real time, so a sleep of N ms yields roughly
                // N ms of audio.
                Thread.sleep(20)
                // Sample i is 8000·sin(0.2·i): i = 0 gives 0 and i = 8 gives about 7997, so values
                // stay within ±8000, well inside the Short range.
                for (i in 0 until size) data[offset + i] = (8000 * sin(i * 0.2)).toInt().toShort()
                return size
            }
        })
        // Added before launch and removed in tearDown, so a listener never carries over into
        // another test.
        ShadowAudioTrack.addAudioDataListener(listener)
        open()
    }

    private fun open() {
        controller = launchMain()
        main = controller.get()
        // single() fails the test if the record fragment is missing or was added twice.
        frag = main.supportFragmentManager.fragments.filterIsInstance<RecordFrag>().single()
    }

    @After
    fun tearDown() = ShadowAudioTrack.removeAudioDataListener(listener)

    /** Records for about millis; returns the recording. */
    private fun record(millis: Long = 200): File {
        // The first tap starts recording and the second stops it; the sleep in between sets the
        // length.
        find<ImageView>(R.id.mRecordBtn).click()
        Thread.sleep(millis)
        find<ImageView>(R.id.mRecordBtn).click()
        // The file counts as finished once its first four bytes are the RIFF tag of a WAV header.
        waitUntil { recordings().singleOrNull()?.readBytes()?.take(4) == "RIFF".toByteArray().toList() }
        Thread.sleep(50) // the recorder reports right after it writes the header
        // Runs queued main-looper work, such as the status change to PAUSE, before the recording
        // is returned.
        idle()
        return recordings().single()
    }

    private fun effects(): List<RecyclerView> {
        find<ImageView>(R.id.mOkBtn).click()
        // The popup's pager adapter holds one RecyclerView per page of effects.
        return (frag.mVoicePopupWindow!!.contentView.findViewById<ViewPager>(R.id.mVoicePager).adapter as VoiceVPAdapter).list
    }

    private fun effect(pages: List<RecyclerView>, name: String): View {
        // Picks the page whose adapter list holds name, then the row at that name's index; throws
        // when no page has it.
        val page = pages.first { p -> (p.adapter as RecordFrag.VoiceAdapter).list.contains(name) }
        return page.row((page.adapter as RecordFrag.VoiceAdapter).list.indexOf(name))
    }

    /** Writes the recording with mode as the save path does, to compare with what was played. */
    private fun rendered(recording: File, mode: Int): ByteArray {
        val out = File(recording.parent, "expected.tmp")
        com.cytedex.fmod.changevoice.VoiceTools.changeVoice(recording.path, mode, true, out.path)
        // Drops the 44-byte canonical WAV header, leaving only the PCM that AudioTrack would
        // receive.
        return out.readBytes().copyOfRange(44, out.length().toInt()).also { out.delete() }
    }

    @Test
    fun recordAsksForMissingPermissionsAndDoesNothingElse() {
        // Only RECORD_AUDIO is denied, yet the whole permissions list must be requested in one
        // request.
        shadowOf(app()).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        find<ImageView>(R.id.mRecordBtn).click()
        assertEquals(permissions.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(RecordEnum.NOTHING, frag.mCurRecordStatus)
        assertTrue(recordings().isEmpty())
    }

    @Test
    fun recordStopsIntoADatedWavThenPlaysItBack() {
        find<ImageView>(R.id.mRecordBtn).click()
        assertEquals(RecordEnum.RECORD, frag.mCurRecordStatus)
        // The timer reaches one second only while the recording really runs.
        waitUntil { find<TextView>(R.id.mTimeTxt).text == "00:00:01" }
        main.onBackPressed()
        assertFalse("back does nothing while recording", main.isFinishing)
        find<ImageView>(R.id.mRecordBtn).click()
        waitUntil { recordings().firstOrNull()?.readBytes()?.take(4) == "RIFF".toByteArray().toList() }
        val recording = recordings().single()
        // The name is four digits and then five dot-separated pairs of digits, ending in .mp3.
        assertTrue(recording.name, recording.name.matches(Regex("""\d{4}(\.\d\d){5}\.mp3""")))
        // More than a second of audio has to add over 16000 bytes to the 44-byte header.
        assertTrue(recording.length() > 44 + 16000)
        assertEquals(RecordEnum.PAUSE, frag.mCurRecordStatus)

        val button = find<ImageView>(R.id.mRecordBtn)
        button.click()
        assertEquals(RecordEnum.PLAY, frag.mCurRecordStatus)
        assertTrue(RecordUtils.get().mediaPlayer!!.isPlaying)
        button.click()
        assertEquals(RecordEnum.PAUSE, frag.mCurRecordStatus)
        // A third tap plays again; after 500 ms idling, past the 400 ms clip, completion returns
        // the status to PAUSE with the btn_rec03 icon.
        button.click()
        idleFor(500)
        assertEquals(RecordEnum.PAUSE, frag.mCurRecordStatus)
        assertEquals(R.drawable.btn_rec03, icon(button))
    }

    @Test
    fun confirmWithoutRecordingOnlyToasts() {
        find<ImageView>(R.id.mOkBtn).click()
        assertEquals("请先尝试录一段语音试试!", ShadowToast.getTextOfLatestToast())
        // Without a recording the popup is never created, so the field stays null.
        assertNull(frag.mVoicePopupWindow)
    }

    @Test
    fun confirmShowsAllEffectsOnThreePagesWithFollowingDots() {
        record()
        val pages = effects()
        assertEquals(View.VISIBLE, find<View>(R.id.mEditBtnLayout).visibility)
        // The 17 effects are split 8, 8 and 1, and reading the pages in order gives
        // Constant.voices_names.
        assertEquals(listOf(8, 8, 1), pages.map { it.adapter!!.itemCount })
        assertEquals(Constant.voices_names, pages.flatMap { (it.adapter as RecordFrag.VoiceAdapter).list })

        val popup = frag.mVoicePopupWindow!!.contentView
        // On the last page the third dot shows icon_point02 and the first shows icon_point01.
        popup.findViewById<ViewPager>(R.id.mVoicePager).currentItem = 2
        assertEquals(R.drawable.icon_point02, icon(popup.findViewById(R.id.mPage3)))
        assertEquals(R.drawable.icon_point01, icon(popup.findViewById(R.id.mPage1)))
    }

    @Test
    fun previewPlaysTheEffectAndAnotherTapStopsItFirst() {
        val recording = record()
        val pages = effects()
        val first = CountDownLatch(1)
        val release = CountDownLatch(1)
        // first opens at the first write of the first preview; release keeps that playback thread
        // blocked inside the listener, so the first preview can't finish before the second tap.
        onWrite = { first.countDown(); release.await() }
        effect(pages, "萝莉").click()
        idleFor(200)
        first.await()
        assertEquals(View.VISIBLE, effect(pages, "萝莉").findViewById<View>(R.id.select_bg).visibility)

        onWrite = {}
        effect(pages, "大叔").click()
        // The second tap lands while the first preview is still stalled, and only then is the
        // first thread let go.
        release.countDown()
        idleFor(200)
        val uncle = rendered(recording, 2)
        // Waits until at least a full second preview has been captured, then gives trailing writes
        // 100 ms.
        waitUntil { synchronized(played) { played.size() } >= uncle.size }
        Thread.sleep(100)
        val all = synchronized(played) { played.toByteArray() }
        val loli = rendered(recording, 1)
        // played holds part of the first preview followed by the whole second one; whatever
        // precedes the second must be shorter than a full mode 1 render.
        assertTrue("the first preview was cut short", all.size - uncle.size < loli.size)
        // The tail must equal the mode 2 render byte for byte, so the second preview played on its
        // own and in full.
        assertArrayEquals(uncle, all.copyOfRange(all.size - uncle.size, all.size))
    }

    @Test
    fun saveWritesTheEffectAndSwitchesToMyRecordings() {
        val recording = record()
        val pages = effects()
        effect(pages, "山谷").click()
        idleFor(200)
        find<Button>(R.id.mSaveBtn).click()
        waitUntil { ShadowToast.getTextOfLatestToast() == "保存成功!" }
        // The saved name is the recording path with .mp3 replaced by an underscore, the effect
        // name and .wav.
        val saved = File(recording.path.replace(".mp3", "_山谷.wav"))
        assertArrayEquals(rendered(recording, 6), saved.readBytes().copyOfRange(44, saved.length().toInt()))
        idle()
        // Page 1 of home_vp is the my-recordings page.
        assertEquals(1, main.findViewById<NoScrollViewPager>(R.id.home_vp).currentItem)
        assertTrue(Constant.sVoiceFileList.contains(saved.name))

        // After the save the selection is cleared, so a second save only shows a toast.
        find<Button>(R.id.mSaveBtn).click()
        assertEquals("请先选择一个音效", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reRecordDeletesTheRecordingAndStartsOver() {
        record()
        effects()
        find<Button>(R.id.mRetryRecord).click()
        assertTrue(recordings().isEmpty())
        assertEquals(RecordEnum.NOTHING, frag.mCurRecordStatus)
        assertEquals(View.GONE, find<View>(R.id.mEditBtnLayout).visibility)
        assertFalse(frag.mVoicePopupWindow!!.isShowing)
    }

    @Test
    fun deleteAfterConfirmingAndReportsAFailure() {
        // The my-recordings fragment is kept so that its list can be checked after the delete.
        val myRecordings = main.supportFragmentManager.fragments.filterIsInstance<MyRecordFrag>().single()
        record()
        // Reloads that list so it contains the new recording before the delete.
        myRecordings.updateData()
        find<ImageView>(R.id.mDelBtn).click()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_btn).click()
        idleFor(1000)
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast())
        assertTrue(recordings().isEmpty())
        assertEquals(0, myRecordings.mVoiceAdapter.itemCount)

        val second = record()
        find<ImageView>(R.id.mDelBtn).click()
        // The file is removed between opening the dialog and confirming it, so the delete fails
        // and a different toast appears.
        second.delete()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_btn).click()
        idleFor(1000)
        assertEquals("删除失败!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingTheScreenEndsTheRecordingItsTimerAndTheEffectPanel() {
        record()
        effects()
        // Tapping the record button over a finished recording starts playback; the wait makes sure
        // its timer subscription is live.
        find<ImageView>(R.id.mRecordBtn).click()
        waitUntil { frag.mSubscribe?.isDisposed == false }
        // Tearing the whole activity down has to stop recording, dispose the timer and dismiss the
        // effect panel.
        controller.pause().stop().destroy()
        assertFalse(RecordUtils.get().isRecordIng)
        assertTrue(frag.mSubscribe!!.isDisposed)
        assertFalse(frag.mVoicePopupWindow!!.isShowing)
    }

    @Test
    fun aSaveOrADeleteStillFinishesAfterTheScreenIsLeft() {
        val recording = record()
        effect(effects(), "山谷").click()
        idleFor(200)
        val background = mutableListOf<Runnable>()
        // AsyncTask work is collected instead of run, so the save is still pending when the
        // activity is destroyed; running it afterwards shows it finishes with no screen.
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) }
        find<Button>(R.id.mSaveBtn).click()
        controller.pause().stop().destroy()
        background.forEach { it.run() }
        waitUntil { ShadowToast.getTextOfLatestToast() == "保存成功!" }
        assertTrue(File(recording.path.replace(".mp3", "_山谷.wav")).exists())

        // Empties the cache so that the next record() finds exactly one file.
        recordings().forEach { it.delete() }
        // Launches a new activity, because the old one has been destroyed.
        open()
        val second = record()
        find<ImageView>(R.id.mDelBtn).click()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_btn).click()
        // The delete is confirmed and the screen destroyed before the looper idles, so the delete
        // completes after the screen is gone.
        controller.pause().stop().destroy()
        idleFor(1000)
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast())
        assertFalse(second.exists())
    }
}
