/*
 * Drives the recordings page of MainActivity under Robolectric. Files are written straight into
 * FileUtils' folder with chosen modification times, and ShadowMediaPlayer reports 65 seconds for
 * every source. Each test starts with one recording already on disk when the activity launches.
 * The tests check list order and duration text, playback with seeking and lifecycle pauses,
 * failing files, delete, rename and share, all through rows found in the RecyclerView.
 */
package com.cytedex.fmod

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytedex.fmod.activity.MainActivity
import com.cytedex.fmod.fragment.MyRecordFrag
import com.cytedex.fmod.service.AudioFocusService
import com.cytedex.fmod.utils.FileUtils
import com.cytedex.fmod.utils.RecordUtils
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyRecordingsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var list: RecyclerView
    /**
     * A getter, so each use asks FileUtils again, and the folder is recreated if it is missing.
     */
    private val dir get() = File(FileUtils.getCacheFileDirectory())

    /**
     * The content does not matter, since the player shadow supplies the duration; the modification
     * time sets the list order.
     */
    private fun recording(name: String, modified: Long) = File(dir, name).apply { writeBytes(ByteArray(100)); setLastModified(modified) }

    private fun names() = (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.file_name).text.toString() }

    private fun player() = RecordUtils.get().mediaPlayer!!

    @Before
    fun setUp() {
        freshPreferences()
        // 65000 ms appears as "01:05" in every row.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65_000, 0) }
        // Written before launch, so the first list already holds it.
        recording("2026.01.01.10.00.00.mp3", 1_000_000)
        controller = launchMain()
        list = controller.get().supportFragmentManager.fragments.filterIsInstance<MyRecordFrag>().single()
            .requireView().findViewById(R.id.listview)
    }

    @Test
    fun listsEveryRecordingNewestFirstWithItsDuration() {
        assertEquals(listOf("2026.01.01.10.00.00.mp3"), names())
        assertEquals("01:05", list.row(0).findViewById<TextView>(R.id.file_time).text)

        recording("b.wav", 3_000_000)
        recording("a.wav", 2_000_000)
        controller.get().getMyRecordFrag()!!.updateData()
        // Times of 3000000, 2000000 and 1000000 put b.wav first, newest first, once updateData
        // reloads the folder.
        assertEquals(listOf("b.wav", "a.wav", "2026.01.01.10.00.00.mp3"), names())
    }

    @Test
    fun playPauseSeekAndResumeAfterLeavingThePage() {
        val play = list.row(0).findViewById<ImageView>(R.id.img_play)
        val seekBar = list.row(0).findViewById<SeekBar>(R.id.seekBar)
        play.click()
        assertTrue(player().isPlaying)
        assertEquals(R.drawable.b_stop, shadowOf(play.drawable).createdFromResId)
        // Advancing the clock moves playback forward, and the seek bar follows it, with the
        // duration as its maximum.
        idleFor(2000)
        waitUntil { seekBar.max == 65_000 && seekBar.progress >= 2000 }

        seekBar.progress = 30_000
        // Ending the drag at 30000 must move the player there.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        idle()
        assertEquals(30_000, player().currentPosition)

        // Leaving the page pauses the player, and returning resumes it.
        controller.pause()
        assertFalse(player().isPlaying)
        controller.resume()
        assertTrue(player().isPlaying)

        play.click()
        assertFalse("the same row pauses", player().isPlaying)
        assertEquals(R.drawable.b_play, shadowOf(play.drawable).createdFromResId)

        val paused = player()
        // A click on the paused row releases that player and plays with a new one. 66 s later,
        // past the 65 s duration, completion resets the icon and the bar.
        play.click()
        assertEquals("the paused player is released", ShadowMediaPlayer.State.END, shadowOf(paused).state)
        idleFor(66_000)
        assertEquals(R.drawable.b_play, shadowOf(play.drawable).createdFromResId)
        assertEquals(0, seekBar.progress)
    }

    @Test
    fun anUnreadableRecordingIsListedWithNoDuration() {
        // ASSERT makes any call on a player in a wrong state fail the test, so the page must not
        // use a player whose source failed to load.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        val bad = recording("bad.mp3", 2_000_000)
        // Loading this path now throws, yet the file is still listed, with "00:00".
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad.path), java.io.IOException("unreadable"))
        controller.get().getMyRecordFrag()!!.updateData()
        assertEquals(listOf("bad.mp3", "2026.01.01.10.00.00.mp3"), names())
        assertEquals("00:00", list.row(0).findViewById<TextView>(R.id.file_time).text)
    }

    @Test
    fun thePlayingRowCanBePausedAndStoppedAfterTheListIsRedrawn() {
        // a.wav is newer, so it is row 0, and the first recording is row 1.
        recording("a.wav", 2_000_000)
        controller.get().getMyRecordFrag()!!.updateData()
        list.row(1).findViewById<ImageView>(R.id.img_play).click()
        // Deleting the row above moves the playing recording to row 0. Its click must then pause
        // it, so the playing state follows the file, not the position.
        list.row(0).findViewById<ImageView>(R.id.del).click()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_btn).click()
        list.row(0).findViewById<ImageView>(R.id.img_play).click()
        assertFalse("the playing row, moved up, pauses", player().isPlaying)

        list.row(0).findViewById<ImageView>(R.id.img_play).click()
        // Rebinding every row must keep track of which one is playing before it is deleted.
        list.adapter!!.notifyDataSetChanged()
        list.row(0).findViewById<ImageView>(R.id.del).click()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_btn).click()
        assertFalse("deleting the playing row stops it", player().isPlaying)
    }

    @Test
    fun deleteOnlyAfterConfirming() {
        list.row(0).findViewById<ImageView>(R.id.del).click()
        // The cancel button leaves both the row and the file in place.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.cannel_btn).click()
        assertEquals(1, names().size)
        assertEquals(1, dir.list()!!.size)

        list.row(0).findViewById<ImageView>(R.id.del).click()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_btn).click()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun renameOnDiskAndInTheListButNotToNothing() {
        list.row(0).findViewById<ImageView>(R.id.edit).click()
        val dialog = ShadowDialog.getLatestDialog()
        val edit = dialog.findViewById<EditText>(R.id.remark_edit)
        assertEquals("2026.01.01.10.00.00.mp3", edit.text.toString())
        // An empty name shows a toast and keeps the dialog open for another try.
        edit.setText("")
        dialog.findViewById<Button>(R.id.ok_btn).click()
        assertEquals("输入名称不可为空", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        edit.setText("hello.mp3")
        dialog.findViewById<Button>(R.id.ok_btn).click()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("hello.mp3"), names())
        assertEquals(listOf("hello.mp3"), dir.list()!!.toList())

        // Written without reloading the list, so the list still shows only hello.mp3 when the
        // rename to this taken name is refused.
        recording("taken.mp3", 0)
        list.row(0).findViewById<ImageView>(R.id.edit).click()
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.remark_edit).setText("taken.mp3")
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok_btn).click()
        assertEquals("文件名已存在", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("hello.mp3"), names())
        assertTrue(File(dir, "hello.mp3").exists())
    }

    @Test
    fun shareOpensTheChatAppWhichThenRecordsTheFile() {
        val started = shareToWeChat(list.row(0).findViewById(R.id.share))
        assertEquals(AudioFocusService::class.java.name, started.component!!.className)
        assertEquals("cache", started.getStringExtra("from"))
        val path = File(dir, "2026.01.01.10.00.00.mp3").path
        assertEquals(path, started.getStringExtra("voice_path"))

        // Acting as the chat app taking focus starts the recording's playback in the service. 66 s
        // later, playback has completed and the service has stopped itself.
        val service = chatAppRecords(started)
        assertTrue(player().isPlaying)
        idleFor(66_000)
        assertTrue(shadowOf(service).isStoppedBySelf)

        list.row(0).findViewById<ImageView>(R.id.share).click()
        // Cancelling the share popup starts no service.
        shadowOf(app()).latestPopupWindow.contentView.findViewById<TextView>(R.id.tv_share_dialog_cancel).click()
        assertFalse(shadowOf(app()).latestPopupWindow.isShowing)
        assertNull(shadowOf(app()).nextStartedService)
    }
}
