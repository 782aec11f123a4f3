// Stand-in for the OpenVPN library (a VPN is a device service that can't be had here): a profile
// with a remote line goes through connecting to connected; one without fails authentication.
package de.blinkt.openvpn

import android.content.Context
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus.*

object OpenVpnApi {
    fun startVpn(context: Context?, config: String, userName: String?, password: String?) {
        // The user name and password are never read here. Only a "remote " line is checked, unlike
        // the library's startVpn, which parses the whole profile.
        if (config.lines().none { it.trim().startsWith("remote ") }) {
            VpnStatus.updateState(LEVEL_AUTH_FAILED)
            return
        }
        VpnStatus.updateState(LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
        // Both levels reach the listeners at once, on the caller's thread, whereas a real
        // connection reports them later.
        VpnStatus.updateState(LEVEL_CONNECTED)
    }
}
