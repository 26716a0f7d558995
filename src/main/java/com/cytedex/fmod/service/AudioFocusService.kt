/*
 * Keeps the voice named in the start intent and requests audio focus at once. On the first loss of
 * focus, it plays the voice a single time through RecordUtils. The listener handed over with the
 * voice marks playback stopped and ends the service, and onDestroy gives the focus back.
 */
package com.cytedex.fmod.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder
import com.cytedex.fmod.utils.RecordUtils

/**
 * Started after a chat app is opened to share a voice. It holds the audio focus; when the chat app
 * takes it (its hold-to-talk recording starts), the voice plays so that the chat app records it.
 * Extras: "from" is "assets" (voice_path names an asset) or "cache" (voice_path is a full path).
 */
class AudioFocusService : Service(), AudioManager.OnAudioFocusChangeListener {

    private var from: String? = null
    private var voicePath: String? = null
    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        from = intent?.getStringExtra("from")
        voicePath = intent?.getStringExtra("voice_path")
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        // Not restarted after a kill, so it never runs with a null intent.
        return START_NOT_STICKY
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Focus gains and ducking are ignored; only a lasting or transient loss starts playback.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) return
        val path = voicePath ?: return
        // Cleared first, so later focus changes do not play the voice again.
        voicePath = null
        val done = MediaPlayer.OnCompletionListener {
            RecordUtils.get().curPlayState = RecordUtils.PLAY_STATE.STOP
            stopSelf()
        }
        when (from) {
            "assets" -> RecordUtils.get().playFromAssets(this, path, done)
            "cache" -> RecordUtils.get().playFromFilePath(this, path, done, null)
            else -> stopSelf()
        }
    }

    override fun onDestroy() {
        audioManager.abandonAudioFocus(this)
        super.onDestroy()
    }
}
