// Stand-in for the OpenVPN library's service (a VPN is a device service that can't be had here):
// bound by the app to stop the VPN, which then reports itself not connected.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class OpenVPNService : Service() {
    inner class LocalBinder : Binder() {
        val service: OpenVPNService get() = this@OpenVPNService
    }

    class Management {
        /**
         * replaceConnection is ignored, and NOTCONNECTED is reported at once rather than after a
         * tunnel is torn down.
         */
        fun stopVPN(replaceConnection: Boolean) =
            VpnStatus.updateState(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    val management: Management? = Management()

    override fun onBind(intent: Intent?): IBinder = LocalBinder()
}
