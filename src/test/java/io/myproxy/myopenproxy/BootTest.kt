/*
 * Boot tests send the boot-completed broadcast and build the BootServiceStarter that it starts.
 * They then check whether the starter connects the VPN and starts SSHelperService, or stops at
 * once.
 */
package io.myproxy.myopenproxy

import android.content.Intent
import android.view.View
import io.myproxy.myopenproxy.sshelper.SSHelperService
import io.myproxy.myopenproxy.ui.HomeFragment.UiState
import io.myproxy.myopenproxy.ui.MainActivity
import io.myproxy.myopenproxy.utils.BootServiceStarter
import kotlinx.android.synthetic.main.fragment_home.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BootTest : AppTest() {

    private fun boot(): BootServiceStarter {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val intent = startedService(BootServiceStarter::class.java)
        return Robolectric.buildService(BootServiceStarter::class.java, intent).create().get()
    }

    @Test
    fun bootStartsVpnAndSshHelper() {
        // With a token stored and start_on_boot unset, the starter is expected to fetch the
        // certificate for this device.
        prefs.edit().putString("api_token", "Bearer t1").apply()
        reply("devices/certificate", "\"client\\\\nremote 127.0.0.1 1194\"")
        val starter = boot()
        idleUntil { shadowOf(starter).isForegroundStopped }
        assertEquals("devices/certificate?uid=dev-1", paths().single())
        assertEquals(UiState.CONNECTED, lastSavedState)
        // SSHelperService is only recorded as started, so the test builds and runs it by hand.
        val ssh = Robolectric.buildService(SSHelperService::class.java, startedService(SSHelperService::class.java))
        ssh.create().startCommand(0, 1)
        idleUntil { lastSavedState == UiState.CONNECTED }
        ssh.destroy()

        reply("devices/all", "{\"devices\": {}}")
        // A later MainActivity is expected to pick up the saved CONNECTED state and show
        // Disconnect.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, home.btnDisconnect.visibility)
    }

    @Test
    fun bootStopsWhenOffOrSignedOut() {
        prefs.edit().putBoolean("start_on_boot", false).putString("api_token", "Bearer t1").apply()
        assertTrue(shadowOf(boot()).isForegroundStopped)
        // Cleared preferences mean no token, which must also stop the starter without any request.
        prefs.edit().clear().apply()
        assertTrue(shadowOf(boot()).isForegroundStopped)
        // The pause lets any stray background request reach the server before paths is checked.
        Thread.sleep(200)
        assertTrue(paths().isEmpty())
    }
}
