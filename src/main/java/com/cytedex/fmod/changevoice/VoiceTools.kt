/*
 * Turns a 16-bit PCM WAV into mono floats in -1..1 and runs the effect chain chosen by mode. It
 * then writes the result as a mono 16-bit WAV or streams it to an AudioTrack. Each effect block
 * returns a new array, so chains compose by nesting. A preview blocks the caller until it ends.
 * generation is the only shared state: each preview records it on entry and checks it while it
 * plays.
 */
package com.cytedex.fmod.changevoice

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Applies the voice effects of Constant.voices_names to a recording. The recorder writes 16-bit
 * PCM WAV (whatever the file name ends in); the result is played or written as a WAV file.
 * Modes: 0 原声, 1 萝莉, 2 大叔, 3 惊悚, 4 搞怪, 5 空灵, 6 山谷, 7 大堂, 8 男生, 10 教室, 11 女生,
 * 12 强电流, 13 小黄人, 14 慢吞吞, 15 现场, 16 扭曲, 17 外星人.
 */
object VoiceTools {

    /** Raised by voiceStop: a preview started under an older value ends. */
    @Volatile
    private var generation = 0

    /**
     * Reads the WAV at path and applies mode. With save, writes the result to outPath; without,
     * plays it and returns when it ends or voiceStop() is called.
     */
    fun changeVoice(path: String, mode: Int, save: Boolean, outPath: String) {
        // Taken before any work, so a voiceStop() during reading or processing also cancels this
        // preview before it plays.
        val started = generation
        try {
            val buffer = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            val rate = sampleRate(buffer)
            val samples = applyEffect(readSamples(buffer), rate, mode)
            if (save) {
                File(outPath).writeBytes(wavBytes(samples, rate))
            } else {
                play(samples, rate, started)
            }
        } catch (e: IOException) {
            Log.e("VoiceTools", "changeVoice failed for $path", e)
        }
    }

    fun voiceStop() {
        generation++
    }

    /**
     * Chains read inside out: mode 3 lowers the pitch to 0.7, adds reverb, then adds a 3 Hz
     * tremolo. Other modes, such as 0 or 9, return a copy of the input.
     */
    internal fun applyEffect(x: FloatArray, rate: Int, mode: Int): FloatArray = when (mode) {
        1 -> pitch(x, 1.6f)
        2 -> pitch(x, 0.75f)
        3 -> tremolo(reverb(pitch(x, 0.7f), rate, 0.6f, 0.4f), rate, 3f, 0.8f)
        4 -> vibrato(x, rate, 6f, 0.3f)
        5 -> reverb(pitch(x, 1.15f), rate, 0.9f, 0.6f)
        6 -> echo(x, rate, 0.45f, 0.5f)
        7 -> reverb(x, rate, 0.75f, 0.45f)
        8 -> pitch(x, 0.88f)
        10 -> echo(x, rate, 0.12f, 0.35f)
        11 -> pitch(x, 1.3f)
        12 -> tremolo(distort(x, 4f), rate, 30f, 1f)
        13 -> resample(x, 1.8f)
        14 -> stretch(x, 1.6f)
        15 -> reverb(echo(x, rate, 0.25f, 0.3f), rate, 0.5f, 0.3f)
        16 -> distort(x, 8f)
        17 -> FloatArray(x.size) { x[it] * sin(2 * PI * 500 * it / rate).toFloat() }
        else -> x.copyOf()
    }

    /** Pitch times ratio, length kept: stretched by ratio, then read ratio times as fast. */
    private fun pitch(x: FloatArray, ratio: Float) = resample(stretch(x, ratio), ratio)

    /** Read ratio times as fast: pitch and speed together. */
    private fun resample(x: FloatArray, ratio: Float): FloatArray {
        // Output sample n reads input position n·ratio: 18000 samples at ratio 1.8 give 10000, and
        // sample 10 reads position 18. Positions always stay below the input size.
        return FloatArray((x.size / ratio).toInt()) { interpolate(x, it * ratio.toDouble()) }
    }

    /**
     * Position 2.25 gives 0.75·x[2] + 0.25·x[3]; past the last sample, the neighbour counts as
     * silence.
     */
    private fun interpolate(x: FloatArray, position: Double): Float {
        val i = position.toInt()
        val fraction = (position - i).toFloat()
        val next = if (i + 1 < x.size) x[i + 1] else 0f
        return x[i] * (1 - fraction) + next * fraction
    }

    /**
     * Length times factor, pitch kept (WSOLA): Hann-windowed frames overlap-added at a fixed hop,
     * each taken near its nominal input place where it best continues the frame before.
     */
    private fun stretch(x: FloatArray, factor: Float): FloatArray {
        val frame = 1024
        val hop = frame / 2
        val tolerance = 256
        val length = (x.size * factor).toInt()
        val out = FloatArray(length + frame)
        val weight = FloatArray(out.size)
        var previous = 0
        var k = 0
        while (k * hop < length) {
            // The input place of output place k·hop: factor 1.6 and k = 5 give 2560 / 1.6 = 1600.
            val nominal = (k * hop / factor).toInt()
            var best = min(nominal, max(0, x.size - frame))
            if (k > 0) {
                var bestScore = Float.NEGATIVE_INFINITY
                // Where the previous frame would have continued; the candidate that best matches
                // it over the overlap is added, so the two stay in phase.
                val natural = previous + hop
                for (candidate in max(0, nominal - tolerance)..min(x.size - frame, nominal + tolerance)) {
                    var score = 0f
                    for (i in 0 until hop step 2) {
                        if (natural + i < x.size) score += x[natural + i] * x[candidate + i]
                    }
                    if (score > bestScore) {
                        bestScore = score
                        best = candidate
                    }
                }
            }
            for (i in 0 until frame) {
                if (best + i >= x.size) break
                val w = (0.5 - 0.5 * cos(2 * PI * i / frame)).toFloat()
                out[k * hop + i] += x[best + i] * w
                // The summed weights let the division below undo the window where coverage is
                // uneven: at the start, at the end and in partial frames.
                weight[k * hop + i] += w
            }
            previous = best
            k++
        }
        for (i in out.indices) if (weight[i] > 0.01f) out[i] /= weight[i]
        return out.copyOf(length)
    }

    /** Amplitude rises and falls freq times a second; depth 1 silences the troughs. */
    private fun tremolo(x: FloatArray, rate: Int, freq: Float, depth: Float): FloatArray {
        // Gain runs from 1 − depth to 1: depth 0.8 at 3 Hz dips to 0.2 three times a second.
        return FloatArray(x.size) { x[it] * (1 - depth * (0.5f + 0.5f * sin(2 * PI * freq * it / rate).toFloat())) }
    }

    /** The reading speed wobbles around 1 by depth, freq times a second: a warbling pitch. */
    private fun vibrato(x: FloatArray, rate: Int, freq: Float, depth: Float): FloatArray {
        val out = ArrayList<Float>(x.size)
        var position = 0.0
        while (position < x.size - 1) {
            out.add(interpolate(x, position))
            // The phase follows output time; depth 0.3 gives steps of 0.7 to 1.3, so the pitch
            // swings ±30% while the average speed stays 1.
            position += 1 + depth * sin(2 * PI * freq * out.size / rate)
        }
        return out.toFloatArray()
    }

    private fun distort(x: FloatArray, drive: Float): FloatArray {
        // Dividing by tanh(drive) keeps an input of 1 at 1; at drive 4, an input of 0.25 becomes
        // tanh(1)/tanh(4) ≈ 0.76.
        return FloatArray(x.size) { tanh(drive * x[it]) / tanh(drive) }
    }

    /** Repeats every delay seconds, each decay times the one before, until they fade out. */
    private fun echo(x: FloatArray, rate: Int, delay: Float, decay: Float): FloatArray {
        val d = (delay * rate).toInt()
        // Repeats continue until the gain falls under 1%: decay 0.5 gives ln 0.01 / ln 0.5 ≈ 6.6,
        // so 7 repeats, and the padding holds all of them.
        val repeats = (ln(0.01) / ln(decay.toDouble())).toInt() + 1
        return feedback(x.copyOf(x.size + d * repeats), d, decay)
    }

    private fun feedback(x: FloatArray, d: Int, g: Float): FloatArray {
        val y = x.copyOf()
        // Working in place is right because y[i − d] is already final when i reaches it: a click
        // at 0 returns at d with gain g and at 2d with g².
        for (i in d until y.size) y[i] += g * y[i - d]
        return y
    }

    private fun allpass(x: FloatArray, d: Int, g: Float): FloatArray {
        val y = FloatArray(x.size)
        for (i in x.indices) {
            y[i] = -g * x[i] + (if (i >= d) x[i - d] + g * y[i - d] else 0f)
        }
        return y
    }

    /** Schroeder reverb: four combs in parallel, then two allpasses; room sets the decay. */
    private fun reverb(x: FloatArray, rate: Int, room: Float, wet: Float): FloatArray {
        // The input is padded by 1.5·room seconds for the tail: room 0.75 at 16000 Hz adds 18000
        // samples.
        val dry = x.copyOf(x.size + (rate * room * 1.5f).toInt())
        var tail = FloatArray(dry.size)
        for (ms in floatArrayOf(29.7f, 37.1f, 41.1f, 43.7f)) {
            // Comb delays run from 29.7 ms to 43.7 ms (the first is 475 samples at 16000 Hz). The
            // gain room·0.85 is at most 0.765 for the rooms used, so each comb decays.
            val comb = feedback(dry, (ms * rate / 1000).toInt(), room * 0.85f)
            for (i in tail.indices) tail[i] += comb[i] / 4
        }
        tail = allpass(allpass(tail, 5 * rate / 1000, 0.7f), (1.7f * rate / 1000).toInt(), 0.7f)
        return FloatArray(dry.size) { dry[it] * (1 - wet) + tail[it] * wet }
    }

    private fun play(samples: FloatArray, rate: Int, started: Int) {
        val pcm = wavBytes(samples, rate)
        val minBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack(
            AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, max(minBuffer, 4096), AudioTrack.MODE_STREAM
        )
        track.play()
        var offset = 44 // the samples follow the 44-byte header
        // In stream mode, write() blocks until its bytes are buffered, which paces the loop. Each
        // block is rate / 5 bytes, a tenth of a second, so a stop takes effect within one block.
        while (offset < pcm.size && generation == started) {
            val count = min(rate / 5, pcm.size - offset)
            track.write(pcm, offset, count)
            offset += count
        }
        // write() returns once the last part is buffered: wait until it has been heard
        while (generation == started && track.playbackHeadPosition < samples.size) Thread.sleep(10)
        // Pause and flush drop the buffered audio that stop() alone would let play out.
        if (generation != started) {
            track.pause()
            track.flush()
        }
        track.stop()
        track.release()
    }

    private fun toShort(sample: Float) = (max(-1f, min(1f, sample)) * Short.MAX_VALUE).toInt().toShort()

    private fun sampleRate(wav: ByteBuffer) = wav.getInt(chunk(wav, "fmt ") + 4)

    /** The data chunk's 16-bit samples, channels mixed to one, as -1..1. */
    private fun readSamples(wav: ByteBuffer): FloatArray {
        val fmt = chunk(wav, "fmt ")
        val channels = wav.getShort(fmt + 2).toInt()
        if (wav.getShort(fmt + 14).toInt() != 16) throw IOException("not 16-bit PCM")
        val data = chunk(wav, "data")
        // The size is read unsigned and capped at the bytes present, so a truncated file yields
        // what it holds.
        val size = min(wav.getInt(data - 4).toLong() and 0xffffffffL, (wav.limit() - data).toLong()).toInt()
        // 8000 stereo bytes give 2000 frames; channels are averaged, and dividing by 32768 maps
        // −32768 to exactly −1.
        return FloatArray(size / 2 / channels) { frame ->
            var sum = 0f
            for (c in 0 until channels) sum += wav.getShort(data + (frame * channels + c) * 2)
            sum / channels / 32768f
        }
    }

    /** Where the body of the RIFF chunk id starts. */
    private fun chunk(wav: ByteBuffer, id: String): Int {
        if (wav.limit() < 12 || String(wav.array(), 0, 4, Charsets.US_ASCII) != "RIFF") throw IOException("not a WAV file")
        var position = 12
        while (position + 8 <= wav.limit()) {
            val size = wav.getInt(position + 4)
            if (String(wav.array(), position, 4, Charsets.US_ASCII) == id) return position + 8
            // Odd-sized bodies carry a pad byte: a 15-byte chunk at 12 puts the next one at 12 + 8
            // + 15 + 1 = 36.
            position += 8 + size + (size and 1)
            if (size < 0) break
        }
        throw IOException("no $id chunk")
    }

    private fun wavBytes(samples: FloatArray, rate: Int): ByteArray {
        val wav = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
        wav.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(samples.size * 2)
        for (sample in samples) wav.putShort(toShort(sample))
        return wav.array()
    }
}
