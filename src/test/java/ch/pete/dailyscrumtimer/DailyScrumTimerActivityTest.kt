/*
 * Drives the timer screen through Robolectric as a user would: it launches the screen from the
 * launcher intent, clicks its buttons, advances the main looper a second at a time, and reads back
 * the display, tones, vibration and summary dialog. The helpers at the top hold that flow in one
 * place. changePreferences opens the settings screen from the menu, edits it and sends a result
 * back before the next run. Every test starts from a fresh launch with the two-minute default.
 * Within a test, tones() keeps every tone played so far, so later counts include earlier runs.
 */
package ch.pete.dailyscrumtimer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Looper
import android.os.Vibrator
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DailyScrumTimerActivityTest {

    /** Starts the activity that the manifest's launcher intent names, as the launcher does. */
    private fun launch(): DailyScrumTimerActivity {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start, resume and visible. The cast fails
        // unless the launcher entry is the timer screen itself.
        return Robolectric.buildActivity(activityClass, intent).setup().get() as DailyScrumTimerActivity
    }

    /** Lets the countdown run, one second at a time, as each tick posts the next one after it. */
    private fun idle(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    private fun display(activity: Activity) = activity.findViewById<TextView>(R.id.timerOutput).text.toString()

    private fun finishedVisibility(activity: Activity) = activity.findViewById<Button>(R.id.buttonFinished).visibility

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<Button>(id).performClick()
    }

    /**
     * Durations come back in milliseconds and in play order, covering every tone since the test
     * began, which the counts below rely on.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.duration().toMillis() }

    /** Clicks Finished and returns the summary dialog. */
    private fun summary(activity: Activity): AlertDialog {
        click(activity, R.id.buttonFinished)
        // Returns whichever alert dialog was shown last, so it has to follow the click directly.
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun AlertDialog.message() = shadowOf(this).message.toString()

    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Idling after the click lets work that the button posted on the main looper run before
        // the test checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens Preferences from the menu, lets [change] edit the screen, and returns to the timer. */
    private fun changePreferences(activity: DailyScrumTimerActivity, change: (Preferences) -> Unit) {
        shadowOf(activity).clickMenuItem(R.id.preferences)
        // The settings screen must be started for a result; otherwise started is null and the next
        // line fails.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Preferences::class.java.name, started.intent.component!!.className)
        change(Robolectric.buildActivity(Preferences::class.java, started.intent).setup().get())
        // RESULT_OK is handed back as a return from the settings screen would hand it. The tests
        // then click Next to see whether the new values apply.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
    }

    /**
     * Fails with a cast error if the key names a preference that is not a text field.
     */
    @Suppress("DEPRECATION")
    private fun Preferences.text(key: String) = (findPreference(key) as EditTextPreference)

    @Test
    fun startShowsZeroAndNextOnly() {
        val activity = launch()
        assertEquals("00:00", display(activity))
        assertEquals("Next", activity.findViewById<Button>(R.id.buttonNext).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.buttonNext).visibility)
        assertEquals(View.INVISIBLE, finishedVisibility(activity))
    }

    @Test
    fun nextCountsDownWithTonesAndVibratesAtZero() {
        val activity = launch()
        click(activity, R.id.buttonNext)
        assertEquals("02:00", display(activity))
        assertEquals(View.VISIBLE, finishedVisibility(activity))
        idle(1)
        assertEquals("01:59", display(activity))

        // The 1 plus 119 seconds bring 120 to zero. That gives five short tones at 20, 18, 16, 14
        // and 12, ten more at 10 down to 1, and with the 500 ms and 10000 ms tones 17 in all.
        idle(119)
        assertEquals("00:00", display(activity))
        // 500 ms at 30, 100 ms on even seconds 20 to 12, 100 ms each second 10 to 1, then 10 s.
        assertEquals(listOf(500L) + List(15) { 100L } + 10000L, tones())
        // Each tone uses the same tone type, whatever its length.
        assertTrue(ShadowToneGenerator.getPlayedTones().all { it.type() == ToneGenerator.TONE_CDMA_DIAL_TONE_LITE })
        assertEquals(10000L, shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        // Five more seconds at zero add no tone: the count stops at 00:00.
        idle(5)
        assertEquals(17, tones().size)

        // Next after a finished count restarts it from 02:00.
        click(activity, R.id.buttonNext)
        assertEquals("02:00", display(activity))
        idle(1)
        assertEquals("01:59", display(activity))
    }

    @Test
    fun finishedShowsSummaryAndItsButtonsWork() {
        val activity = launch()
        click(activity, R.id.buttonNext)
        idle(30)
        var dialog = summary(activity)
        assertEquals("Team members: 1\nAverage time: 00:30\nTotal time: 00:30", dialog.message())
        // While the summary is open the count holds at 01:30. It goes on only after the positive
        // button is pressed.
        idle(5)
        assertEquals("01:30", display(activity))
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        idle(1)
        assertEquals("01:29", display(activity))

        // Time ran out: Continue starts the next member, and the average drops the remainder.
        idle(89)
        // The first member used the whole 120 seconds, so the average and total are both 02:00.
        dialog = summary(activity)
        assertEquals("Team members: 1\nAverage time: 02:00\nTotal time: 02:00", dialog.message())
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("02:00", display(activity))
        idle(1)
        dialog = summary(activity)
        // There are two members over 120 + 1 = 121 seconds: the total shows 02:01, and 121 / 2
        // keeps 60 whole seconds, shown as 01:00.
        assertEquals("Team members: 2\nAverage time: 01:00\nTotal time: 02:01", dialog.message())

        // The neutral button starts the meeting over: 00:00, Finished hidden, and the next summary
        // counts from one member again.
        press(dialog, AlertDialog.BUTTON_NEUTRAL)
        assertEquals("00:00", display(activity))
        assertEquals(View.INVISIBLE, finishedVisibility(activity))
        click(activity, R.id.buttonNext)
        idle(10)
        dialog = summary(activity)
        assertEquals("Team members: 1\nAverage time: 00:10\nTotal time: 00:10", dialog.message())

        press(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun focusLossPausesAndFocusResumesWhileTimeRemains() {
        val activity = launch()
        click(activity, R.id.buttonNext)
        idle(10)
        // Losing focus pauses at 01:50 and hides Finished.
        activity.onWindowFocusChanged(false)
        idle(5)
        assertEquals("01:50", display(activity))
        assertEquals(View.INVISIBLE, finishedVisibility(activity))
        activity.onWindowFocusChanged(true)
        idle(1)
        assertEquals("01:49", display(activity))

        // Once the time has run out, regaining focus starts nothing again.
        idle(109)
        // The 109 seconds reach zero, so this count already includes the final 10000 ms tone.
        val played = tones().size
        activity.onWindowFocusChanged(false)
        activity.onWindowFocusChanged(true)
        idle(3)
        assertEquals(played, tones().size)
    }

    @Test
    fun preferencesTakeEffectAndInvalidValuesFallBack() {
        val activity = launch()
        changePreferences(activity) { screen ->
            for (key in listOf("timer_start", "timer_first_beep", "timer_slow_beep", "timer_fast_beep",
                    "duration_last_beep", "increase_volume")) {
                @Suppress("DEPRECATION")
                assertNotNull(key, screen.findPreference(key))
            }
            // Sixty seconds shows as 01:00 after Next.
            screen.text("timer_start").text = "60"
        }
        click(activity, R.id.buttonNext)
        assertEquals("01:00", display(activity))

        // Zero, a non-number and an empty value are each rejected. Next shows 02:00 again, and the
        // screen then shows 120, 30 and 20, so the stored texts were replaced by the defaults.
        changePreferences(activity) { screen ->
            screen.text("timer_start").text = "0"
            screen.text("timer_first_beep").text = "soon"
            screen.text("timer_slow_beep").text = ""
        }
        click(activity, R.id.buttonNext)
        assertEquals("02:00", display(activity))
        changePreferences(activity) { screen ->
            assertEquals("120", screen.text("timer_start").text)
            assertEquals("30", screen.text("timer_first_beep").text)
            assertEquals("20", screen.text("timer_slow_beep").text)
        }
    }

    @Test
    fun increaseVolumeRaisesTheToneAndRestoresIt() {
        val activity = launch()
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // DTMF volume 3 is the level the test expects to find restored.
        audio.setStreamVolume(AudioManager.STREAM_DTMF, 3, 0)
        click(activity, R.id.buttonNext)
        idle(90)
        // Ninety seconds from 120 reach 30 but not 20, so only the 500 ms tone plays.
        assertEquals(listOf(500L), tones())
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_DTMF))

        changePreferences(activity) { screen ->
            @Suppress("DEPRECATION")
            (screen.findPreference("increase_volume") as CheckBoxPreference).isChecked = true
        }
        click(activity, R.id.buttonNext)
        idle(90)
        // Two tones, one from each 90-second run, since the list holds every tone of the test.
        assertEquals(2, tones().size)
        // With increase_volume checked, the stream is at its maximum right after the tone starts.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_DTMF), audio.getStreamVolume(AudioManager.STREAM_DTMF))
        // The previous volume comes back once the 500 ms tone is over.
        val deadline = System.currentTimeMillis() + 5000
        // Waits on the wall clock, not the main looper, checking every 50 ms for up to five
        // seconds before the final assert.
        while (audio.getStreamVolume(AudioManager.STREAM_DTMF) != 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_DTMF))
    }
}
