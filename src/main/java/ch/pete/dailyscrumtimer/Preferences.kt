package ch.pete.dailyscrumtimer

import android.os.Bundle
import android.preference.PreferenceActivity

/**
 * Preferences screen for the timer settings, stored in the default shared preferences that
 * [DailyScrumTimerViewModel] reads.
 */
class Preferences : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
