/*
 * Checks VoiceTools.changeVoice on a one-second 440 Hz tone, written as a 16-bit mono WAV at 8000
 * Hz. Saved effects are read back as samples and measured by zero crossings for pitch, RMS for
 * loudness and one Fourier term for the strength of a frequency. Previews go to AudioTrack, and
 * ShadowAudioTrack's static listeners count the bytes written; those listeners outlive a test, so
 * each test that adds one calls resetTest in finally.
 */
package com.cytedex.fmod

import com.cytedex.fmod.changevoice.VoiceTools
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class VoiceToolsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val rate = 8000
    private val tone = FloatArray(rate) { (0.5 * sin(2 * PI * 440 * it / rate)).toFloat() }

    private fun wav(samples: FloatArray): File {
        val buffer = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Little-endian canonical header: RIFF size of 36 plus the data bytes, a 16-byte fmt chunk
        // of PCM (1), one channel, the rate, a byte rate of rate·2, block align 2 and 16 bits,
        // then the data size; 8000 samples make 16044 bytes.
        buffer.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { buffer.putShort((it * 32767).toInt().toShort()) }
        return folder.newFile().apply { writeBytes(buffer.array()) }
    }

    private fun saved(mode: Int, input: File = wav(tone)): FloatArray {
        val out = File(folder.root, "out$mode.wav")
        VoiceTools.changeVoice(input.path, mode, true, out.path)
        val buffer = ByteBuffer.wrap(out.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(out.readBytes(), 0, 4))
        assertEquals(rate, buffer.getInt(24))
        // Reads from byte 44 on, taking the header as 44 bytes, and scales back so that 16383 (a
        // written 0.5) reads near 0.5.
        return FloatArray((out.length().toInt() - 44) / 2) { buffer.getShort(44 + 2 * it) / 32768f }
    }

    /** Cycles a second, from the zero crossings of samples from..to. */
    private fun frequency(x: FloatArray, from: Int = 0, to: Int = minOf(x.size, rate / 2)): Double {
        // A sine crosses zero twice a cycle: the default first half second of the tone, 4000
        // samples, has about 440 crossings, and 440 / 2 · 8000 / 4000 = 440 Hz.
        var crossings = 0
        for (i in from + 1 until to) if ((x[i - 1] < 0) != (x[i] < 0)) crossings++
        return crossings / 2.0 * rate / (to - from)
    }

    /** How strong frequency is in x, from one term of its Fourier transform. */
    private fun amplitude(x: FloatArray, frequency: Double): Double {
        // For a sine of amplitude A at this frequency over whole cycles, the magnitude divided by
        // x.size comes to about A / 2 (0.25 for the tone); other frequencies nearly cancel.
        val re = x.indices.sumOf { x[it] * kotlin.math.cos(2 * PI * frequency * it / rate) }
        val im = x.indices.sumOf { x[it] * sin(2 * PI * frequency * it / rate) }
        return sqrt(re * re + im * im) / x.size
    }

    private fun rms(x: FloatArray, from: Int, to: Int) = sqrt((from until to).sumOf { (x[it] * x[it]).toDouble() } / (to - from))

    /**
     * The tolerance is relative: the default 6% around 704 Hz accepts 661.8 to 746.2.
     */
    private fun near(expected: Double, actual: Double, tolerance: Double = 0.06) =
        assertTrue("expected about $expected, got $actual", abs(actual - expected) <= expected * tolerance)

    @Test
    fun eachEffectChangesTheVoiceInItsOwnWay() {
        // Index 9 of voices_names and every index after it run one mode higher, so mode 9 is never
        // tried; 17 names give modes 0–8 and 10–17.
        val outputs = (Constant.voices_names.indices.map { if (it < 9) it else it + 1 }).associateWith { saved(it) }
        // 1e-4 is about three 16-bit steps, so only the rounding of the round trip may differ.
        assertArrayEquals("原声 is the recording", tone, outputs[0]!!, 1e-4f)
        // pitch, length kept
        for ((mode, ratio) in mapOf(1 to 1.6, 2 to 0.75, 8 to 0.88, 11 to 1.3)) {
            near(440 * ratio, frequency(outputs[mode]!!))
            near(tone.size.toDouble(), outputs[mode]!!.size.toDouble(), 0.01)
        }
        // speed: 小黄人 faster and higher, 慢吞吞 slower at the same pitch
        near(tone.size / 1.8, outputs[13]!!.size.toDouble(), 0.01)
        near(440 * 1.8, frequency(outputs[13]!!))
        near(tone.size * 1.6, outputs[14]!!.size.toDouble(), 0.01)
        near(440.0, frequency(outputs[14]!!))
        // echoes: after the voice ends, what was heard delay seconds before, decay as loud
        for ((mode, echo) in mapOf(6 to (0.45 to 0.5), 10 to (0.12 to 0.35))) {
            // Mode 6 looks back 3600 samples and mode 10 looks back 960; e.g. the 3600 samples
            // after the voice must be half as loud as its last 3600.
            val delay = (echo.first * rate).toInt()
            val y = outputs[mode]!!
            near(echo.second * rms(y, tone.size - delay, tone.size), rms(y, tone.size, tone.size + delay), 0.02)
        }
        // reverbs: a tail after the voice, longer for the larger room
        assertTrue(outputs[7]!!.size < outputs[5]!!.size)
        listOf(5, 7, 15).forEach { assertTrue(rms(outputs[it]!!, tone.size, tone.size + 800) > 0.02) }
        near(440 * 1.15, frequency(outputs[5]!!))
        near(440 * 0.7, frequency(outputs[3]!!), 0.1)
        // 惊悚 trembles 3 times a second, 强电流 buzzes 30 times a second down to silence
        val horror = (0 until 8).map { rms(outputs[3]!!, it * 1000, it * 1000 + 200) }
        assertTrue(horror.toString(), horror.max() > 3 * horror.min())
        val current = outputs[12]!!
        assertTrue(rms(current, 0, rate) > 0.3)
        // 30 samples is 3.75 ms of near silence somewhere in the first second.
        assertTrue((0 until rate - 30).any { i -> (i until i + 30).all { abs(current[it]) < 0.05 } })
        // 搞怪 warbles: the pitch keeps moving
        val warble = (0 until 6).map { frequency(outputs[4]!!, it * 1200, it * 1200 + 600) }
        assertTrue(warble.toString(), warble.max() > 1.2 * warble.min())
        // 扭曲 clips the wave toward a square, 外星人 rings it at 500 Hz
        assertTrue(rms(outputs[16]!!, 0, rate) > 0.9)
        // Ringing 440 Hz at 500 Hz moves it to 440 + 500 = 940 Hz (and 60 Hz), so the original 440
        // Hz must be at least ten times weaker than the sum.
        assertTrue(amplitude(outputs[17]!!, 940.0) > 10 * amplitude(outputs[17]!!, 440.0))
        // and no two effects are the same
        val distinct = outputs.values.map { it.toList() }.toSet()
        assertEquals(17, distinct.size)
    }

    @Test
    fun previewPlaysUntilVoiceStop() {
        val input = wav(tone)
        var written = 0
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
            written += bytes.size
            // Stops from inside the first write, so the rest of the tone must not be played.
            VoiceTools.voiceStop()
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            VoiceTools.changeVoice(input.path, 1, false, "")
            assertTrue("stopped after the first part", written in 1 until tone.size * 2)
            written = 0
            ShadowAudioTrack.removeAudioDataListener(listener)
            ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> written += bytes.size }
            VoiceTools.changeVoice(input.path, 1, false, "")
            assertEquals("a later preview plays whole", tone.size * 2, written)
        } finally {
            ShadowAudioTrack.resetTest()
        }
    }

    @Test
    fun aMissingOrForeignFileIsNotPlayed() {
        val text = folder.newFile().apply { writeText("not a wav file") }
        var written = 0
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> written += bytes.size }
        try {
            VoiceTools.changeVoice(text.path, 1, false, "")
            VoiceTools.changeVoice(File(folder.root, "none.mp3").path, 1, false, "")
            VoiceTools.changeVoice(text.path, 1, true, File(folder.root, "out.wav").path)
        } finally {
            ShadowAudioTrack.resetTest()
        }
        assertEquals(0, written)
        assertFalse(File(folder.root, "out.wav").exists())
    }
}
