/*
 * Home screen tests build MainActivity with a stored token and a canned device list. Since the
 * test device id is dev-1, a list holding dev-1 counts as registered and shows Rename, while one
 * without it shows Add. Add and rename post through a dialog and then reload the list, which
 * paths() checks in order.
 */
package io.myproxy.myopenproxy

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.myproxy.myopenproxy.ui.MainActivity
import io.myproxy.myopenproxy.utils.getDefaultPhoneName
import kotlinx.android.synthetic.main.fragment_home.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

class HomeTest : AppTest() {
    private fun device(id: String, name: String) = """"$id": {"uniq_ident": "$id", "name": "$name"}"""
    private val other = device("dev-2", "Tablet")
    private val both = """{"devices": {${device("dev-1", "Phone")}, $other}}"""

    private fun home(devices: String): MainActivity {
        prefs.edit().putString("api_token", "Bearer t1").apply()
        reply("devices/all", devices)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Either Add or Rename becoming visible marks the end of the first device list load.
        idleUntil { main.btnAddThisDevice.visibility == View.VISIBLE || main.btnRenameDevice.visibility == View.VISIBLE }
        return main
    }

    private fun dialog(name: String?) {
        val dialog = getLatestAlertDialog()
        // The dialog's single text field is the first child of its custom view.
        val field = (shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText
        // With no name, the field is left as offered and must hold the default phone name.
        name?.let { field.setText(it) } ?: assertEquals(getDefaultPhoneName(), field.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Matches the full path with its slash, so a path with a query would not match here.
     */
    private fun sent(path: String) = requests.last { it.path == "/$path" }

    @Test
    fun registeredDeviceShownWithList() {
        val home = home(both)
        assertEquals("This device: Phone", home.tvCurrentDevice.text.toString())
        assertEquals("Status: Not connected", home.tvCurrentDeviceStatus.text.toString())
        assertEquals(View.GONE, home.btnAddThisDevice.visibility)
        assertTrue(home.btnConnect.isEnabled)
        home.btnShowAllDevices.performClick()
        assertEquals(View.VISIBLE, home.containerAllDevices.visibility)
        val rows = (0 until home.containerAllDevices.childCount).map(home.containerAllDevices::getChildAt)
        // The current device is labelled (this device) and drawn on #F1F1F1; other rows are white.
        assertEquals(listOf("Phone (this device)", "Tablet"), rows.map { it.findViewById<TextView>(R.id.tvName).text.toString() })
        assertEquals(listOf(Color.parseColor("#F1F1F1"), Color.WHITE), rows.map { (it.background as ColorDrawable).color })
        home.btnShowAllDevices.performClick()
        assertEquals(View.GONE, home.containerAllDevices.visibility)
    }

    @Test
    fun unregisteredOrEmptyList() {
        // Only another device is listed, so this one is unregistered: no Rename and no Connect,
        // but the list can still open.
        var home = home("""{"devices": {$other}}""")
        assertEquals(View.GONE, home.btnRenameDevice.visibility)
        assertFalse(home.btnConnect.isEnabled)
        assertTrue(home.btnShowAllDevices.isEnabled)
        home = home("""{"devices": {}}""")
        assertFalse(home.btnShowAllDevices.isEnabled)
    }

    @Test
    fun addThisDevice() {
        val home = home("""{"devices": {}}""")
        // A 200 reply whose status is error still fails, and its error text becomes the dialog
        // message.
        reply("devices/new", """{"status":"error","error":"Device already registered"}""")
        home.btnAddThisDevice.performClick()
        dialog(null)
        idleUntil { shadowOf(getLatestAlertDialog()).message == "Device already registered" }
        reply("devices/new", """{"status":"ok"}""")
        reply("devices/all", both)
        home.btnAddThisDevice.performClick()
        dialog(null)
        idleUntil { home.btnRenameDevice.visibility == View.VISIBLE }
        assertEquals("""{"uid":"dev-1","name":"${getDefaultPhoneName()}"}""", sent("devices/new").body.readUtf8())
        assertEquals("Bearer t1", sent("devices/new").getHeader("Authorization"))
        // Only the successful add reloads the list; the refused one leaves no devices/all request
        // after it.
        assertEquals(listOf("devices/all", "devices/new", "devices/new", "devices/all"), paths())
    }

    @Test
    fun renameDevice() {
        val home = home(both)
        reply("devices/rename", """{"status":"ok"}""")
        home.btnRenameDevice.performClick()
        dialog("Work")
        idleUntil { paths() == listOf("devices/all", "devices/rename", "devices/all") }
        assertEquals("""{"uid":"dev-1","name":"Work"}""", sent("devices/rename").body.readUtf8())
    }

    @Test
    fun batteryPromptOpensSetting() {
        val home = home(both)
        // The battery prompt shows on Home while the app is not exempt from battery optimizations.
        val prompt = getLatestAlertDialog()
        assertEquals("disable battery optimization for better performance", shadowOf(prompt).message)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(home).nextStartedActivity.action)
        // Clearing the recorded dialogs makes the null check below see only what the second Home
        // shows.
        ShadowAlertDialog.reset()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        home(both)
        assertNull(getLatestAlertDialog())
    }
}
