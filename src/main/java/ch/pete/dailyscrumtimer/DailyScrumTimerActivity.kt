/*
 * Runs the daily scrum timer screen: it forwards button clicks, menu picks, lifecycle events and
 * the preferences result to the shared view model, and draws whatever the model asks for through
 * the view interface. In onCreate the model gets this activity, a tone-based sound generator, a
 * main-thread Handler and the default shared preferences, and only after that does onStart call
 * start. Timer state stays in the view model, so this class only reflects it, showing the Finished
 * button and keeping the screen on while the timer runs.
 */
package ch.pete.dailyscrumtimer

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DailyScrumTimerActivity : FragmentActivity(), DailyScrumTimerView {

    /**
     * Set in onCreate, which runs before every other callback that uses it.
     */
    private lateinit var viewModel: DailyScrumTimerViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        // The provider returns the same view model across configuration changes, so timer state
        // outlives a rotation of this activity.
        viewModel = ViewModelProviders.of(this).get(DailyScrumTimerViewModel::class.java)

        // Make the window full screen (hides the status bar).
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Show the window even when the screen is locked.
        window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        // Dismiss the keyguard.
        window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        // Setup buttons
        findViewById<Button>(R.id.buttonNext).setOnClickListener { viewModel.nextClick() }
        // Hidden until timerStarted shows it, so Finished can only be pressed while the timer
        // runs.
        findViewById<Button>(R.id.buttonFinished).apply {
            // Make the button initially invisible.
            visibility = View.INVISIBLE
            setOnClickListener { viewModel.finishedClick() }
        }
        // A new tone generator at full volume on the DTMF stream is handed to the sound generator
        // on each onCreate.
        with(ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME)) {
            viewModel.init(this@DailyScrumTimerActivity, SoundGenerator(application, false, this),
                    Handler(), PreferenceManager.getDefaultSharedPreferences(this@DailyScrumTimerActivity))
        }
    }

    override fun onStart() {
        super.onStart()
        // Called on every return to the foreground, after init has already run in onCreate.
        viewModel.start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The model sees the focus change before the framework's own handling runs.
        viewModel.onWindowFocusChanged(hasFocus)
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The result code is ignored, so the model is told about a return from preferences
            // however that screen was closed.
            REQUEST_CODE_PREFERENCES -> viewModel.returnedFromPreferences()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Create the preferences menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    /**
     * Load the preference view on a menu button click.
     * @param item A MenuItem.
     * @return Always true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.preferences) {
            viewModel.preferencesMenuClicked()
        }
        // Returns true for every item, including ones other than preferences.
        return true
    }

    /**
     * Called when the timer is started. Make the "Finished"-button visible and keep the screen
     * shining while running.
     */
    override fun timerStarted() {
        findViewById<Button>(R.id.buttonFinished).visibility = View.VISIBLE
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Called when the timer is stopped. Make the "Finished"-button invisible and let the screen
     * turn off again.
     */
    override fun timerStopped() {
        findViewById<Button>(R.id.buttonFinished).visibility = View.INVISIBLE
        // Turn off "Keep the screen shining".
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Values are whole seconds and are formatted as offsets from the epoch in GMT, so they read as
     * durations and not as clock times.
     */
    override fun showSummary(totalTime: Long, teamMembers: Long) {
        val simpleDateFormat = SimpleDateFormat(
                FORMAT_MINUTE_SECOND, Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone(TIME_ZONE_GMT)
        // Zero members gives an average of zero instead of dividing by zero. Integer division
        // drops the remainder, so 370 s over 4 members gives 92 s, shown as 01:32.
        val average = if (teamMembers > 0) {
            totalTime / teamMembers
        } else {
            0L
        }
        // The summary string takes the member count, the average and the total, in that order.
        val message = String.format(getString(R.string.summary),
                teamMembers,                                                    // number
                simpleDateFormat.format(Date(average * SECONDS_TO_MILLIS)),     // average
                simpleDateFormat.format(Date(totalTime * SECONDS_TO_MILLIS)))   // total

        // The dialog can be cancelled, and then none of the three model callbacks runs.
        AlertDialog.Builder(this).apply {
            setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.continue_btn) { _, _ ->
                        viewModel.summaryContinueClicked()
                    }
                    .setNeutralButton(R.string.reset_btn) { _, _ ->
                        viewModel.summaryResetClicked()
                    }
                    .setNegativeButton(R.string.finish_btn) { _, _ ->
                        viewModel.summaryFinishClicked()
                    }
        }.create().show()
    }

    override fun updateDisplayTime(remainingSeconds: Long) {
        // Only minutes and seconds are in the format, so 3725 s shows as 02:05.
        val simpleDateFormat = SimpleDateFormat(FORMAT_MINUTE_SECOND,
                Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone(TIME_ZONE_GMT)
        findViewById<TextView>(R.id.timerOutput).apply {
            text = simpleDateFormat.format(Date(remainingSeconds * SECONDS_TO_MILLIS))
        }
    }

    /**
     * If the app lacks the vibrate permission, the call throws a SecurityException, which is
     * swallowed so the timer keeps running without vibration.
     */
    override fun vibrate(millis: Int) {
        try {
            (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(millis.toLong())
        } catch (ex: SecurityException) {
            // Ignore, the vibration will not be performed.
        }
    }

    override fun showToast(@StringRes messageRes: Int) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()
    }

    override fun showPreferences() {
        // The request code lets onActivityResult tell the model when the user comes back from
        // preferences.
        startActivityForResult(Intent(baseContext, Preferences::class.java),
                REQUEST_CODE_PREFERENCES)
    }

    companion object {
        /**
         * Convert seconds to milliseconds.
         */
        private const val SECONDS_TO_MILLIS = 1000L

        /**
         * A format for the running timer.
         */
        private const val FORMAT_MINUTE_SECOND = "mm:ss"

        /**
         * Links showPreferences to the matching branch in onActivityResult.
         */
        private const val REQUEST_CODE_PREFERENCES = 1

        /**
         * Time zone without offset, so durations are formatted as they are.
         */
        private const val TIME_ZONE_GMT = "GMT+0"
    }
}
