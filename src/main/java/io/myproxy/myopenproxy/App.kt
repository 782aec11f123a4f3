package io.myproxy.myopenproxy

import android.content.Intent
import android.preference.PreferenceManager

import com.crashlytics.android.Crashlytics

import de.blinkt.openvpn.core.PRNGFixes
import de.blinkt.openvpn.core.VpnStatus

import io.fabric.sdk.android.Fabric
import io.myproxy.myopenproxy.sshelper.SSHelperApplication
import io.myproxy.myopenproxy.sshelper.SSHelperService
import io.myproxy.myopenproxy.ui.HomeFragment
import io.myproxy.myopenproxy.utils.ConnectionStatusVpnEvent
import io.myproxy.myopenproxy.utils.Constants.PREFS_IS_REBOOT_NEEDED
import org.greenrobot.eventbus.EventBus

var lastSavedState: HomeFragment.UiState? = null
/**
 * Set once per process in App.onCreate and read from there on.
 */
var isRebootNeeded = false

class App : SSHelperApplication() {
    private var vpnLevelsJoined = false

    override fun onCreate() {
        super.onCreate()

        // Fix PRNG in old Androids (from OpenVPN)
        PRNGFixes.apply()

        // Init of OpenVPN log cache
        VpnStatus.initLogCache(applicationContext.cacheDir)

        // The VPN's levels reach the screens; once it is connected the SSH helper starts. onCreate
        // runs again from BootServiceStarter, so the listener is added once.
        if (!vpnLevelsJoined) {
            vpnLevelsJoined = true
            VpnStatus.addStateListener { level ->
                EventBus.getDefault().post(ConnectionStatusVpnEvent(level))
                if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    startService(Intent(this, SSHelperService::class.java))
                }
            }
        }

        // Crash reporting
        Fabric.with(this, Crashlytics())

        // Read the reboot flag once and reset it for later starts
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            // Defaults to true, so the first start after install reports a reboot as needed. Later
            // starts read false unless the key is set again.
            isRebootNeeded = getBoolean(PREFS_IS_REBOOT_NEEDED, true)
            edit().putBoolean(PREFS_IS_REBOOT_NEEDED, false).apply()
        }
    }

}
