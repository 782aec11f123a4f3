// Stand-in for the OpenVPN library (a VPN is a device service that can't be had here): the VPN's
// levels and the listeners that hear them.
package de.blinkt.openvpn.core

import java.io.File

object VpnStatus {
    enum class ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED
    }

    fun interface StateListener {
        fun updateState(level: ConnectionStatus)
    }

    private val listeners = mutableListOf<StateListener>()

    /**
     * Does nothing with the directory, unlike the library, which keeps its log cache there.
     */
    fun initLogCache(cacheDir: File) = Unit

    fun addStateListener(listener: StateListener) {
        listeners.add(listener)
    }

    fun updateState(level: ConnectionStatus) {
        listeners.toList().forEach { it.updateState(level) }
    }
}
