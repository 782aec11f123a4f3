// Stand-in for the OpenVPN library (a VPN is a device service that can't be had here): the JVM's
// random generator needs no fix, so apply does nothing.
package de.blinkt.openvpn.core

object PRNGFixes {
    fun apply() = Unit
}
