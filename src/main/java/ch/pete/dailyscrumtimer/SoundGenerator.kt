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
    }

    @Synchronized
    fun playSound(durationMs: Int): Boolean {
        try {
            // While increaseVolume is true, raises the DTMF stream to its maximum for the tone, and
            // a task restores the previous volume after durationMs.
            val raiseVolume = increaseVolume
            var streamVolume = 0
            if (raiseVolume && audioManager != null) {
                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF)
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF), 0)
            }

            toneGenerator.startTone(34, durationMs)

            val streamVolumeClone = streamVolume
            if (raiseVolume) scheduleTaskExecutor?.schedule(object : Runnable {
                override fun run() {
                    if (audioManager != null) {
                        audioManager.setStreamVolume(AudioManager.STREAM_DTMF, streamVolumeClone, 0)
                    }
                }
            }, durationMs.toLong(), TimeUnit.MILLISECONDS)
            return true
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        return false
    }
}
