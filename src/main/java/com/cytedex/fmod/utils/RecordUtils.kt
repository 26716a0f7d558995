/*
 * Keeps one shared object for the whole process that plays audio through a single MediaPlayer and
 * records microphone audio through IdealRecorder. Both play methods stop and release any current
 * player before building a new one, from an asset or a file path, and they only play when the
 * ringer mode is normal or silent. countTimer polls the shared player once a second on the main
 * thread to move a SeekBar, and stopPlay cancels that poll. Recording writes to a cache file named
 * from the current time.
 */
package com.cytedex.fmod.utils

import com.orhanobut.logger.Logger
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.widget.SeekBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit
import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener

class RecordUtils private constructor() {

    companion object {
        /**
         * The getter builds the instance on first read, so the non-null assertion in get() cannot
         * fail.
         */
        private var instance: RecordUtils? = null
            private get() {
                if (field == null) {
                    field = RecordUtils()
                }
                return field
            }
            private set(value) {
                field = value
            }

        fun get(): RecordUtils {
            // Locking the companion object lets only one thread run the first read, so concurrent
            // first callers cannot each build their own RecordUtils.
            synchronized(this) {
                return instance!!
            }
        }
    }

    enum class PLAY_STATE {
        PLAY, PAUSE, STOP
    }


    /**
     * Guards countTimer against starting a second interval while one runs; countTimerCannel clears
     * it.
     */
    var isCountTimeIng = false

    /**
     * Set only by startRecord and stopRecord; nothing in this class reads it.
     */
    var isRecordIng = false


    private var mPlayer: MediaPlayer? = null

    // Lazily creates the player when none exists yet
    val mediaPlayer: MediaPlayer?
        get() {
            if (mPlayer == null) {
                initMediaplayer()
            }
            return mPlayer
        }

    /**
     * Changed only by playerContinue, playerPause and playerStop; the play methods and stopPlay
     * leave it as it is.
     */
    var curPlayState: PLAY_STATE? = PLAY_STATE.STOP

    var mObservable: Observable<Long>? = null

    var mSubscribe: Disposable? = null

    private var idealRecorder: IdealRecorder? = null

    /**
     * curPlayState is never set to null in this class, so the assertion holds unless outside code
     * nulls it.
     */
    val playState: PLAY_STATE
        get() = curPlayState!!


    /*录制参数*/
    private val recordConfig = IdealRecorder.RecordConfig(
        MediaRecorder.AudioSource.MIC,
        44100,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT
    )

    /**
     * Computed anew on each read: spaces, dashes and colons all become dots, so a formatted value
     * such as "a-b c:d" yields "a.b.c.d.mp3".
     */
    val recordFileName: String
        get() {
            var curDataTime = TimeUtils.formatSecond(Date())
            curDataTime = curDataTime.replace(" ", ".")
            curDataTime = curDataTime.replace("-", ".")
            curDataTime = curDataTime.replace(":", ".")
            return "$curDataTime.mp3"
        }

    init {
        idealRecorder = IdealRecorder.getInstance()
    }


    fun countTimer(seekBar: SeekBar) {
        if (isCountTimeIng) {
            return
        }
        isCountTimeIng = true
        // A zero initial delay makes the first tick fire at once; observing on the main thread is
        // needed because the SeekBar is a view.
        mObservable = Observable.interval(0L, 1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
        mSubscribe = mObservable?.subscribe { aLong ->
            mediaPlayer?.let {
                Logger.e("countTimer ----------------")
                seekBar.max = get().mediaPlayer!!.duration
                seekBar.progress = get().mediaPlayer!!.currentPosition
            }
        }
    }

    fun countTimerCannel() {
        isCountTimeIng = false
        mSubscribe?.dispose()
    }

    /**
     * Prepares a separate temporary player synchronously to read the duration in milliseconds; a
     * null or empty path, or an IOException, gives 0.
     */
    fun getAudioFileVoiceTime(filePath: String?): Long {
        if (filePath.isNullOrEmpty()) return 0L
        val mp = MediaPlayer()
        var duration: Long = 0
        try {
            mp.setDataSource(filePath)
            mp.prepare()
            duration = mp.duration.toLong()
            mp.stop()
        } catch (e: IOException) {
        }
        // Runs after both success and IOException, so the temporary player is released either way.
        mp.reset()
        mp.release()
        return duration
    }

    fun initMediaplayer() {
        mPlayer = MediaPlayer()
    }

    fun playFromAssets(
        context: Context,
        assetsFileName: String,
        onCompletionListener: MediaPlayer.OnCompletionListener
    ) {
        // The previous player is stopped if it still plays, and released, before it is replaced.
        if (mPlayer != null) {
            stopPlay()
        }
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioMode = am.ringerMode
        // Vibrate mode fails this check, and then nothing is played or created.
        if (audioMode == AudioManager.RINGER_MODE_NORMAL || audioMode == AudioManager.RINGER_MODE_SILENT) {
            try {
                mPlayer = MediaPlayer()
                mPlayer?.setOnCompletionListener(onCompletionListener)
                try {
                    val assetFileDescriptor = context.assets.openFd(assetsFileName)
                    mPlayer?.run {
                        setDataSource(
                            assetFileDescriptor.fileDescriptor,
                            assetFileDescriptor.startOffset,
                            assetFileDescriptor.length
                        )
                        // The player keeps its own reference to the data once setDataSource
                        // returns, so the descriptor is closed right away.
                        assetFileDescriptor.close()
                        if (!isPlaying) {
                            // prepare blocks until the player is ready, so start can follow
                            // directly.
                            prepare()
                            start()
                            isLooping = false
                        }
                    }
                } catch (e: IOException) {
                    // With mPlayer released and cleared, the next mediaPlayer read creates a new,
                    // empty player.
                    mPlayer?.release()
                    mPlayer = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun playFromFilePath(
        context: Context,
        filePath: String,
        onCompletionListener: MediaPlayer.OnCompletionListener,
        onPreparedListener: MediaPlayer.OnPreparedListener?
    ) {
        // Same replace-then-play order as playFromAssets, with the file read from a path.
        if (mPlayer != null) {
            stopPlay()
        }
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioMode = am.ringerMode
        if (audioMode == AudioManager.RINGER_MODE_NORMAL || audioMode == AudioManager.RINGER_MODE_SILENT) {
            try {
                mPlayer = MediaPlayer()
                mPlayer?.setOnCompletionListener(onCompletionListener)
                // The listener may be null; prepare here is synchronous, so it fires before start
                // runs.
                mPlayer?.setOnPreparedListener(onPreparedListener)
                try {
                    mPlayer?.run {
                        reset()
                        setDataSource(filePath)
                    }
                    mPlayer?.run {
                        if (!isPlaying) {
                            prepare()
                            start()
                            isLooping = false
                        }
                    }
                } catch (e: IOException) {
                    mPlayer?.release()
                    mPlayer = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun playerContinue() {
        curPlayState = PLAY_STATE.PLAY
        // These three controls go through the lazy getter, so they act on whatever player is
        // current, or on a new one if none exists.
        mediaPlayer!!.start()
    }

    fun playerPause() {
        curPlayState = PLAY_STATE.PAUSE
        mediaPlayer!!.pause()
    }

    fun playerStop() {
        curPlayState = PLAY_STATE.STOP
        mediaPlayer!!.stop()
    }

    //开始录制
    fun startRecord(statusListener: StatusListener) {
        // The file name is taken at call time, so each recording gets a name from its start time.
        val recordFilePath = FileUtils.getCacheFilePath(recordFileName)
        idealRecorder?.setRecordFilePath(recordFilePath)
        idealRecorder?.setRecordConfig(recordConfig)
            ?.setMaxRecordTime(Integer.MAX_VALUE)
            ?.setVolumeInterval(200)
        idealRecorder?.setStatusListener(statusListener)
        idealRecorder?.start()
        isRecordIng = true
    }


    /**
     * 停止播放
     */
    fun stopPlay() {
        mPlayer?.let {
            // Only a player that is playing is stopped, but every player is released and cleared.
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mPlayer = null
        // Cancels the SeekBar poll too, so ticks stop once the player is gone.
        countTimerCannel()
    }


    /**
     * 停止录制
     */
    fun stopRecord() {
        isRecordIng = false
        // Stops the IdealRecorder instance that was obtained in init.
        idealRecorder?.stop()
    }
}
