/*
 * Checks the recorder library under Robolectric. With the microphone allowed, it writes a WAV
 * whose header and samples match what a fake AudioRecord source produced, though the file name
 * ends in .mp3. With the microphone denied, it reports an error and stops. The listener records
 * each callback's name in order, and both tests compare that sequence.
 */
package com.cytedex.fmod

import android.Manifest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class IdealRecorderTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val calls = ArrayList<String>()
    private val listener = object : StatusListener() {
        override fun onStartRecording() { calls.add("start") }
        override fun onRecordData(data: ShortArray, length: Int) {}
        override fun onVoiceVolume(volume: Int) {}
        override fun onRecordError(code: Int, errorMsg: String) { calls.add("error") }
        override fun onFileSaveSuccess(fileUri: String) { calls.add("saved $fileUri") }
        override fun onFileSaveFailed(error: String) { calls.add("failed") }
        override fun onStopRecording() { calls.add("stop") }
    }

    private fun start(path: String) = IdealRecorder.getInstance().apply {
        setRecordFilePath(path)
        // 16000 Hz, mono, 16-bit: the values the header checks below expect.
        setRecordConfig(IdealRecorder.RecordConfig(1, 16000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT))
        setStatusListener(listener)
        start()
    }

    @Test
    fun writesAWavOfWhatAudioRecordGave() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val given = ByteArrayOutputStream()
        var next = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Pacing each read makes the recording take real time, so the 100 ms below covers
                // several reads.
                Thread.sleep(10)
                for (i in 0 until size) {
                    // A ramp of step 7 makes every sample distinct, so lost or reordered data
                    // shows up. Each value is logged low byte first, as WAV stores it.
                    data[offset + i] = (next++ * 7).toShort()
                    given.write(data[offset + i].toInt() and 0xff)
                    given.write(data[offset + i].toInt() shr 8 and 0xff)
                }
                return size
            }
        })
        val file = File(folder.root, "a.mp3")
        val recorder = start(file.path)
        Thread.sleep(100)
        recorder.stop()
        // The assertions need the stop callback, so the test waits for it instead of assuming
        // stop() has already delivered it.
        waitUntil { calls.contains("stop") }

        assertEquals(listOf("start", "saved ${file.path}", "stop"), calls)
        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size is the file size minus 8, and the data size is the file size minus 44.
        // Offsets 22, 24 and 34 hold the channels, rate and bits.
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(16000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(bytes.size - 44, header.getInt(40))
        // The data must be exactly the bytes the source gave, in the same order.
        assertArrayEquals(given.toByteArray(), bytes.copyOfRange(44, bytes.size))
    }

    @Test
    fun withoutTheMicrophoneItReportsAnError() {
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start(File(folder.root, "b.mp3").path)
        waitUntil { calls.contains("stop") }
        // No start and no save: only the error and the stop.
        assertEquals(listOf("error", "stop"), calls)
    }
}
