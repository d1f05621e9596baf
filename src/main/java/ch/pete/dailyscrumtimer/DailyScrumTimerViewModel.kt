/*
 * Runs a repeating per-turn countdown: each next click resets remainingSeconds to the configured
 * length, and the Handler posts IntervalTimer once a second to count down, refresh the view and
 * play tones as zero nears. timerState, remainingSeconds, totalTime and teamMembersCount are
 * shared by the click handlers, the focus handler and the timer. init must run before start or any
 * click, because view, sound generator, handler and prefs are lateinit. start and
 * returnedFromPreferences reload the beep thresholds from SharedPreferences and write defaults
 * back for invalid entries.
 */
package ch.pete.dailyscrumtimer

import android.app.Application
import android.content.SharedPreferences
import android.os.Handler

import androidx.lifecycle.AndroidViewModel

/**
 * View model for [DailyScrumTimerView]
 */
class DailyScrumTimerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Before the first start, no countdown has begun since launch or the last reset, and focus
     * changes are ignored.
     */
    companion object {
        private const val TIMER_STATE_BEFORE_FIRST_START = 0
        private const val TIMER_STATE_STARTED = 1
        private const val TIMER_STATE_STOPPED = 2

        /**
         * Defaults in seconds, compared against remainingSeconds.
         */
        private const val MAX_SECONDS_DEFAULT = 120
        private const val FIRST_BEEP_DEFAULT = 30
        private const val SLOW_BEEP_DEFAULT = 20
        private const val FAST_BEEP_DEFAULT = 10
        private const val DURATION_LAST_BEEP_DEFAULT = 10

        /**
         * Milliseconds: the tick interval and the tone lengths passed to playSound.
         */
        private const val ONE_SECOND = 1000
        private const val SLOW_BEEP_TIME = 100
        private const val FAST_BEEP_TIME = 100
        private const val FIRST_BEEP_TIME = 500

        private const val PREFS_INCREASE_VOLUME = "increase_volume"
        private const val PREFS_TIMER_START = "timer_start"
        private const val PREFS_TIMER_FIRST_BEEP = "timer_first_beep"
        private const val PREFS_TIMER_SLOW_BEEP = "timer_slow_beep"
        private const val PREFS_TIMER_FAST_BEEP = "timer_fast_beep"
        private const val PREFS_DURATION_LAST_BEEP = "duration_last_beep"
    }

    private lateinit var view: DailyScrumTimerView

    private lateinit var soundGenerator: SoundGenerator
    private lateinit var intervalHandler: Handler
    private lateinit var prefs: SharedPreferences

    private var maxSeconds: Int = 0
    private var firstBeep: Int = 0
    private var slowBeep: Int = 0
    private var fastBeep: Int = 0
    private var durationLastBeep: Int = 0

    private val intervalTimer: IntervalTimer = IntervalTimer()

    private var timerState: Int = TIMER_STATE_BEFORE_FIRST_START
    private var remainingSeconds: Long = 0
    /**
     * Starts at -1 so the first nextClick makes it 0. The summary shows teamMembersCount + 1,
     * which equals the number of next clicks: three clicks give 2, shown as 3.
     */
    private var teamMembersCount: Int = -1
    /**
     * Seconds used by finished turns. A turn adds its share when it reaches zero, or when
     * nextClick cuts it off while it runs.
     */
    private var totalTime: Long = 0

    fun init(view: DailyScrumTimerView, soundGenerator: SoundGenerator, intervalHandler: Handler, prefs: SharedPreferences) {
        this.view = view
        // A new activity after a configuration change brings its own sound generator.
        if (this::soundGenerator.isInitialized) this.soundGenerator.release()
        this.soundGenerator = soundGenerator
        this.intervalHandler = intervalHandler
        this.prefs = prefs
    }

    fun start() {
        getPrefs()
    }

    /**
     * Defaults traced: a 500 ms beep at 30, 100 ms beeps on the even seconds from 20 to 12, and a
     * 100 ms beep every second from 10 to 1. The checks run in order, so the fast range overrides
     * the slow range, and the slow range overrides firstBeep.
     */
    private inner class IntervalTimer : Runnable {
        override fun run() {
            if (remainingSeconds > 0) {
                remainingSeconds--
            }

            val secondsNew = remainingSeconds
            view.updateDisplayTime(secondsNew)

            if (secondsNew > 0) {
                when {
                    secondsNew <= fastBeep -> {
                        soundGenerator.playSound(FAST_BEEP_TIME)
                    }
                    secondsNew <= slowBeep && secondsNew % 2 == 0L -> {
                        soundGenerator.playSound(SLOW_BEEP_TIME)
                    }
                    secondsNew == firstBeep.toLong() -> {
                        soundGenerator.playSound(FIRST_BEEP_TIME)
                    }
                }
                // Removing first leaves at most one pending tick.
                intervalHandler.removeCallbacks(this)
                intervalHandler.postDelayed(this, ONE_SECOND.toLong())
            } else {
                // At zero, remainingSeconds is 0, so the whole maxSeconds is added to totalTime.
                // The state changes to stopped without calling view.timerStopped.
                view.vibrate(durationLastBeep * ONE_SECOND)
                soundGenerator.playSound(durationLastBeep * ONE_SECOND)
                totalTime += maxSeconds - remainingSeconds
                timerState = TIMER_STATE_STOPPED

                intervalHandler.removeCallbacks(intervalTimer)
            }
        }
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        // There is nothing to pause or resume before the first start.
        if (timerState != TIMER_STATE_BEFORE_FIRST_START) {
            if (hasFocus) {
                // A turn that has reached zero stays at zero when focus returns.
                if (remainingSeconds > 0) {
                    startTimer()
                }
            } else {
                stopTimer()
            }
        }
    }

    override fun onCleared() {
        soundGenerator.release()
        super.onCleared()
    }

    fun nextClick() {
        if (timerState == TIMER_STATE_STARTED) {
            // Elapsed time is added only while the timer runs. A turn that reached zero was
            // already counted by IntervalTimer.
            totalTime += maxSeconds - remainingSeconds
        }
        teamMembersCount++
        synchronized(this) {
            soundGenerator.stop()

            remainingSeconds = maxSeconds.toLong()
        }
        startTimer()
    }

    fun finishedClick() {
        // A local copy is used, so totalTime is unchanged and a later continue cannot count the
        // running turn twice. Example: totalTime 240 and a running turn with 70 of 120 seconds
        // left gives 290.
        var totalTimeFinish = totalTime
        if (timerState == TIMER_STATE_STARTED) {
            totalTimeFinish += maxSeconds - remainingSeconds
        }
        view.showSummary(totalTimeFinish, (teamMembersCount + 1).toLong())
        stopTimer()
    }

    fun summaryContinueClicked() {
        // A turn at zero, or a reset state, begins a fresh turn. Otherwise the paused turn
        // resumes.
        if (remainingSeconds == 0L) {
            nextClick()
        } else {
            startTimer()
        }
    }

    fun summaryResetClicked() {
        resetDailyScrum()
    }

    fun summaryFinishClicked() {
        view.finish()
    }

    fun preferencesMenuClicked() {
        view.showPreferences()
    }

    fun returnedFromPreferences() {
        getPrefs()
    }

    private fun startTimer() {
        // The guard keeps a second call from posting a second tick chain. The display is refreshed
        // in every case.
        if (timerState != TIMER_STATE_STARTED) {
            timerState = TIMER_STATE_STARTED
            view.timerStarted()
            intervalHandler.removeCallbacks(intervalTimer)
            intervalHandler.postDelayed(intervalTimer, ONE_SECOND.toLong())
        }
        view.updateDisplayTime(remainingSeconds)
    }

    private fun stopTimer() {
        // Does nothing unless the timer is running.
        if (timerState == TIMER_STATE_STARTED) {
            timerState = TIMER_STATE_STOPPED
            intervalHandler.removeCallbacks(intervalTimer)
            view.timerStopped()
            view.updateDisplayTime(remainingSeconds)
        }
    }

    private fun resetDailyScrum() {
        stopTimer()
        // The state is set after stopTimer, because stopTimer only acts on a running timer.
        // timerStopped is called below for the case where the timer was not running.
        timerState = TIMER_STATE_BEFORE_FIRST_START
        remainingSeconds = 0
        teamMembersCount = -1
        totalTime = 0

        view.timerStopped()
        view.updateDisplayTime(remainingSeconds)
    }

    /**
     * Values are stored as strings. Only the keys that fail to parse are rewritten with their
     * defaults. Only maxSeconds must be positive; fastBeep 0, for example, just means no fast
     * beeps.
     */
    private fun getPrefs() {
        val editor = prefs.edit()

        soundGenerator.increaseVolume = prefs.getBoolean(PREFS_INCREASE_VOLUME, false)

        try {
            // For example, "abc" or "0" both become 120, and that value is written back.
            maxSeconds = parseIntFromString(prefs.getString(PREFS_TIMER_START, MAX_SECONDS_DEFAULT.toString()))
            if (maxSeconds <= 0) {
                throw NumberFormatException()
            }
        } catch (e: NumberFormatException) {
            maxSeconds = MAX_SECONDS_DEFAULT
            editor.putString(PREFS_TIMER_START, maxSeconds.toString())
        }

        try {
            firstBeep = parseIntFromString(prefs.getString(PREFS_TIMER_FIRST_BEEP, FIRST_BEEP_DEFAULT.toString()))
        } catch (e: NumberFormatException) {
            firstBeep = FIRST_BEEP_DEFAULT
            editor.putString(PREFS_TIMER_FIRST_BEEP, firstBeep.toString())
        }

        try {
            slowBeep = parseIntFromString(prefs.getString(PREFS_TIMER_SLOW_BEEP, SLOW_BEEP_DEFAULT.toString()))
        } catch (e: NumberFormatException) {
            slowBeep = SLOW_BEEP_DEFAULT
            editor.putString(PREFS_TIMER_SLOW_BEEP, slowBeep.toString())
        }

        try {
            fastBeep = parseIntFromString(prefs.getString(PREFS_TIMER_FAST_BEEP, FAST_BEEP_DEFAULT.toString()))
        } catch (e: NumberFormatException) {
            fastBeep = FAST_BEEP_DEFAULT
            editor.putString(PREFS_TIMER_FAST_BEEP, fastBeep.toString())
        }

        try {
            durationLastBeep = parseIntFromString(prefs.getString(PREFS_DURATION_LAST_BEEP, DURATION_LAST_BEEP_DEFAULT.toString()))
        } catch (e: NumberFormatException) {
            durationLastBeep = DURATION_LAST_BEEP_DEFAULT
            editor.putString(PREFS_DURATION_LAST_BEEP, durationLastBeep.toString())
        }

        // apply saves asynchronously. When nothing failed to parse, the editor holds no changes.
        editor.apply()
    }

    @Throws(NumberFormatException::class)
    private fun parseIntFromString(value: String?): Int {
        if (value == null) {
            throw NumberFormatException("value is null")
        }

        return Integer.parseInt(value)
    }
}
