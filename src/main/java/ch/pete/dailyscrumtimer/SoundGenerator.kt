package ch.pete.dailyscrumtimer

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * While increaseVolume is true, each tone raises the DTMF stream to its maximum volume and the
 * previous volume is restored once the tone's time is over.
 */
class SoundGenerator(context: Context, increaseVolume: Boolean, private val toneGenerator: ToneGenerator) {

    private val audioManager: AudioManager?
    private val scheduleTaskExecutor: ScheduledExecutorService?
    var increaseVolume: Boolean = false
    private var streamVolume = 0
    private var pendingRestores = 0

    init {
        this.increaseVolume = increaseVolume
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.scheduleTaskExecutor = Executors.newScheduledThreadPool(1)
    }

    /**
     * Shares the instance lock with playSound and release, so these calls never interleave.
     */
    @Synchronized
    fun stop() {
        toneGenerator.stopTone()
    }

    @Synchronized
    fun release() {
        toneGenerator.release()
        // Tasks already scheduled still run, so a raised volume is restored before the thread ends.
        scheduleTaskExecutor?.shutdown()
    }

    @Synchronized
    fun playSound(durationMs: Int): Boolean {
        try {
            // While increaseVolume is true, raises the DTMF stream to its maximum for the tone, and
            // a task restores the previous volume after durationMs. A tone that starts before the
            // earlier tones' restores have run keeps the volume that the first of them saved.
            val raiseVolume = increaseVolume
            if (raiseVolume && audioManager != null) {
                if (pendingRestores == 0) streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF)
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF), 0)
            }

            toneGenerator.startTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE, durationMs)

            if (raiseVolume) {
                pendingRestores++
                scheduleTaskExecutor?.schedule(object : Runnable {
                    override fun run() = synchronized(this@SoundGenerator) {
                        if (--pendingRestores == 0 && audioManager != null) {
                            audioManager.setStreamVolume(AudioManager.STREAM_DTMF, streamVolume, 0)
                        }
                    }
                }, durationMs.toLong(), TimeUnit.MILLISECONDS)
            }
            return true
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        return false
    }
}
