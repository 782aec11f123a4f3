/*
 * Binds to OpenVPNService while the activity is resumed and unbinds it on pause. vpnService holds
 * the bound instance while the connection is live, and stopVpnService uses it to shut the VPN
 * down.
 */
package io.myproxy.myopenproxy.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ServiceCompat
import de.blinkt.openvpn.core.OpenVPNService

abstract class BaseActivityWithVpnAndSshServices : AppCompatActivity() {
    /**
     * Null before the binding connects and after it disconnects.
     */
    protected var vpnService: OpenVPNService? = null

    private val vpnConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as OpenVPNService.LocalBinder
            vpnService = binder.service
        }

        override fun onServiceDisconnected(className: ComponentName) {
            vpnService = null
        }
    }

    override fun onResume() {
        super.onResume()

        val intent = Intent(this, OpenVPNService::class.java)
        intent.action = "de.blinkt.openvpn.START_SERVICE"
        // BIND_AUTO_CREATE creates the service if it is not running. Each bind here is matched by
        // the unbind in onPause.
        bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        unbindService(vpnConnection)
    }

    /**
     * Does nothing when the service is not bound. Otherwise it calls stopVPN(true) through the
     * management interface, if one is present, and removes the service's foreground notification.
     */
    fun stopVpnService() {
        this.vpnService?.also { vpnService ->
            vpnService.management?.stopVPN(true)

            ServiceCompat.stopForeground(vpnService, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }
    }
}
