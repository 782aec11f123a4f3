/*
 * Connection tests open Home for the registered device dev-1, tap Connect and follow the
 * certificate request through the VPN state, the SSH helper, its notification and Disconnect. A
 * failing certificate and a profile without a remote line show what the screen reports instead.
 */
package io.myproxy.myopenproxy

import android.app.NotificationManager
import android.content.Context
import android.view.View
import io.myproxy.myopenproxy.sshelper.SSHelperService
import io.myproxy.myopenproxy.ui.HomeFragment
import io.myproxy.myopenproxy.ui.MainActivity
import java.net.ConnectException
import java.net.Socket
import kotlinx.android.synthetic.main.fragment_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

class ConnectTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The device list contains dev-1, the fixed device id, so Connect is enabled once the list
     * loads.
     */
    private fun home(certificate: String, code: Int = 200): MainActivity {
        prefs.edit().putString("api_token", "Bearer t1").apply()
        reply("devices/all", """{"devices": {"dev-1": {"uniq_ident": "dev-1", "name": "Phone", "status": false, "last_connect": ""}}}""")
        reply("devices/certificate", certificate, code)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        idleUntil { main.btnConnect.isEnabled }
        main.btnConnect.performClick()
        return main
    }

    @Test
    fun connectThenDisconnect() {
        // The certificate reply is a JSON string holding the profile text.
        val home = home("\"client\\\\ndev tun\\\\nremote 127.0.0.1 1194\"")
        idleUntil { home.btnDisconnect.visibility == View.VISIBLE }
        assertEquals(HomeFragment.UiState.CONNECTED, lastSavedState)
        // The app only asks for SSHelperService to start, so the test builds it and runs
        // onStartCommand itself.
        Robolectric.buildService(SSHelperService::class.java, startedService(SSHelperService::class.java)).create().startCommand(0, 1)
        idleUntil { home.btnDisconnect.visibility == View.VISIBLE }
        assertEquals(View.GONE, home.btnConnect.visibility)
        // An SSH server opens with an identification line starting SSH-2.0, so reading seven bytes
        // shows that it is listening.
        Socket("127.0.0.1", app.systemData.config.ssh_server_port).use {
            assertTrue(String(it.getInputStream().readNBytes(7)) == "SSH-2.0")
        }
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notifications).getNotification(345)
        assertEquals("MyProxy is running", shadowOf(notification).contentText.toString())

        home.btnDisconnect.performClick()
        idleUntil { home.btnConnect.visibility == View.VISIBLE }
        // Disconnect stops SSHelperService, and its server must no longer accept connections on
        // port 2222.
        assertEquals(SSHelperService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(home.tvCurrentDeviceStatus.text.contains("Not connected"))
        assertTrue(runCatching { Socket("127.0.0.1", 2222).close() }.exceptionOrNull() is ConnectException)

        // Tapping the notification delivers its intent to the running activity, which is expected
        // to finish and start an equal intent.
        val tap = shadowOf(notification.contentIntent).savedIntent
        controller.newIntent(tap)
        assertTrue(home.isFinishing)
        assertTrue(tap.filterEquals(shadowOf(home).nextStartedActivity))
    }

    @Test
    fun failedCertificateShowsDialog() {
        val home = home("{\"detail\": \"Device not found\"}", 404)
        // Waiting for the progress bar to hide ensures the request has ended and the status is
        // final.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && home.progressBar.visibility == View.GONE }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(dialog.message.contains("Device not found"))
        assertTrue(home.tvCurrentDeviceStatus.text.contains("Not connected"))
    }

    @Test
    fun profileWithoutRemoteShowsLevel() {
        val home = home("\"client\\\\ndev tun\"")
        // Without a remote line the connection ends in LEVEL_AUTH_FAILED and Connect becomes
        // Restart.
        idleUntil { home.tvCurrentDeviceStatus.text.contains("LEVEL_AUTH_FAILED") }
        assertEquals("Restart", home.btnConnect.text.toString())
    }
}
