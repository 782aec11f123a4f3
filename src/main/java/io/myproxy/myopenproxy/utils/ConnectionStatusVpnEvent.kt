/*
 * EventBus payload carrying an OpenVPN connection status to its subscribers.
 */
package io.myproxy.myopenproxy.utils

import de.blinkt.openvpn.core.VpnStatus

class ConnectionStatusVpnEvent(val status: VpnStatus.ConnectionStatus)
