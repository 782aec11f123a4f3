/*
 * Starts and stops an Apache SSHD server inside the application object. The server uses the port
 * in systemData, a host key kept in the files directory and the authorized_keys file created in
 * onCreate. restartServers and controlServer are the only paths that create or drop sshServer.
 * currentIPAddress and killPriorSSHServersClients act on whichever server is current. stopServers
 * is shared with callers: while it is set, restartServers does nothing unless forced.
 */
package io.myproxy.myopenproxy.sshelper

import android.app.Application
import android.content.Intent
import io.myproxy.myopenproxy.utils.PostInstallEvent
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.greenrobot.eventbus.EventBus

/**
 * Runs the SSH server through which the service uses this phone as a proxy: clients whose public
 * keys are listed in files/authorized_keys may log in and forward TCP connections.
 */
open class SSHelperApplication : Application() {
    /**
     * Mutable so the port can be changed; a new port only takes effect when controlServer builds
     * the next server.
     */
    class SshConfig(var ssh_server_port: Int = 2222)
    class SystemData(val config: SshConfig = SshConfig())

    val systemData = SystemData()
    var installed = false
    /**
     * Set while the user has stopped the servers; only a forced restart starts them again.
     */
    var stopServers = false
    var helperService: SSHelperService? = null
    private var sshServer: SshServer? = null
    private val authorizedKeys get() = File(filesDir, "authorized_keys")

    /**
     * This phone's IPv4 address while the SSH server runs, "" while it is stopped.
     */
    val currentIPAddress: String
        get() {
            // Reports nothing while no server runs; otherwise prefers the first non-loopback IPv4
            // address over all interfaces, falling back to the first IPv4 address found.
            if (sshServer?.isStarted != true) return ""
            val addresses = NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
            return (addresses.firstOrNull { !it.isLoopbackAddress } ?: addresses.first()).hostAddress
        }

    override fun onCreate() {
        super.onCreate()
        // createNewFile leaves an existing file as it is, so keys already listed survive a
        // restart.
        authorizedKeys.createNewFile()
        installed = true
        EventBus.getDefault().post(PostInstallEvent())
    }

    fun restartServers(force: Boolean) {
        if (stopServers && !force) return
        stopServers = false
        // Stopping first drops the current server, so the start below builds a fresh one that
        // reads the current config.
        controlServer(false)
        controlServer(true)
    }

    fun controlServer(start: Boolean) {
        if (!start) {
            sshServer?.stop(true)
            sshServer = null
        } else if (sshServer == null) {
            sshServer = SshServer.setUpDefaultServer().apply {
                port = systemData.config.ssh_server_port
                keyPairProvider = SimpleGeneratorHostKeyProvider(File(filesDir, "ssh_host_key").toPath())
                publickeyAuthenticator = AuthorizedKeysAuthenticator(authorizedKeys.toPath())
                forwardingFilter = AcceptAllForwardingFilter.INSTANCE
                start()
            }
        }
    }

    fun stopSshServer() = controlServer(false)

    fun killPriorSSHServersClients() {
        sshServer?.activeSessions?.forEach { it.close(true) }
    }

    fun stopService() {
        stopService(Intent(this, SSHelperService::class.java))
    }
}
