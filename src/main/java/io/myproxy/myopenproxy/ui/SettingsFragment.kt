/*
 * Shows the preferences from R.xml.settings and keeps the start-on-boot checkbox in step with
 * PREF_START_ON_BOOT in prefs.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.utils.Constants.PREF_START_ON_BOOT
import io.myproxy.myopenproxy.utils.ctx
import io.myproxy.myopenproxy.utils.prefs

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Looked up by the start_on_boot string as its key. If it is missing, the ?. calls skip
        // setup. The checkbox is shown checked when nothing is stored yet.
        val checkBoxPreference =
            findPreference(ctx.getString(R.string.start_on_boot)) as CheckBoxPreference?
        checkBoxPreference?.isChecked = prefs.getBoolean(PREF_START_ON_BOOT, true)
        checkBoxPreference?.setOnPreferenceClickListener {
            // The checkbox has already toggled by the time this runs, so isChecked is the new
            // value. Returning true marks the click as handled.
            prefs.edit().putBoolean(PREF_START_ON_BOOT, (it as CheckBoxPreference).isChecked).apply()
            true
        }
    }
}
