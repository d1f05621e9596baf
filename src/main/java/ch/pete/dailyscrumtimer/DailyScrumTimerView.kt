package ch.pete.dailyscrumtimer

import androidx.annotation.StringRes

/**
 * Interface between the view-model and the activity.
 */
interface DailyScrumTimerView {
    /**
     * Show a summary of the previous team members with the results of the time.
     * @param totalTime The total time in seconds.
     * @param teamMembers The number of team members.
     */
    fun showSummary(totalTime: Long, teamMembers: Long)

    /**
     * Vibrate the device once.
     * @param millis The number of milliseconds to vibrate.
     */
    fun vibrate(millis: Int)

    /**
     * Show a toast with the given text.
     * @param messageRes Resource id of the message.
     */
    fun showToast(@StringRes messageRes: Int)

    /**
     * Show the preferences screen.
     */
    fun showPreferences()

    /**
     * Called when the timer has started.
     */
    fun timerStarted()

    /**
     * Called when the timer has stopped.
     */
    fun timerStopped()

    /**
     * Update the display time.
     * @param remainingSeconds the current value to display.
     */
    fun updateDisplayTime(remainingSeconds: Long)

    /**
     * Finish the activity.
     */
    fun finish()
}
