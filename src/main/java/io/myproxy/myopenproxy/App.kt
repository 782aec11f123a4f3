package io.myproxy.myopenproxy

import android.preference.PreferenceManager

import com.crashlytics.android.Crashlytics

import de.blinkt.openvpn.core.PRNGFixes
import de.blinkt.openvpn.core.VpnStatus

import io.fabric.sdk.android.Fabric
import io.myproxy.myopenproxy.sshelper.SSHelperApplication
import io.myproxy.myopenproxy.ui.HomeFragment

var lastSavedState: HomeFragment.UiState? = null
/**
 * Set once per process in App.onCreate and read from there on.
 */
var isRebootNeeded = false

class App : SSHelperApplication() {

    override fun onCreate() {
        super.onCreate()

        // Fix PRNG in old Androids (from OpenVPN)
        PRNGFixes.apply()

        // Init of OpenVPN log cache
        VpnStatus.initLogCache(applicationContext.cacheDir)

        // Crash reporting
        Fabric.with(this, Crashlytics())

        // Read the reboot flag once and reset it for later starts
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            // Defaults to true, so the first start after install reports a reboot as needed. Later
            // starts read false unless the key is set again.
            isRebootNeeded = getBoolean("is_reboot_needed", true)
            edit().putBoolean("is_reboot_needed", false).apply()
        }
    }

}
