/*
 * Drawer and toolbar tests for MainActivity. Each starts with a stored token, a cached profile in
 * preferences and a canned device list, then moves between destinations through the drawer menu.
 * open checks that other destinations show their title and the up arrow instead of the logo, and
 * onHome checks the reverse. Profile tests count bwtrader/me/ requests to show when the cached
 * profile replaces the network.
 */
package io.myproxy.myopenproxy

import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.ActionBar
import androidx.core.view.children
import androidx.navigation.findNavController
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import io.myproxy.myopenproxy.ui.LoginActivity
import io.myproxy.myopenproxy.ui.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_about.*
import kotlinx.android.synthetic.main.fragment_home.btnAddThisDevice
import kotlinx.android.synthetic.main.fragment_home.btnStats
import kotlinx.android.synthetic.main.fragment_profile.*
import kotlinx.android.synthetic.main.fragment_profile_edit.*
import kotlinx.android.synthetic.main.fragment_stats.*
import kotlinx.android.synthetic.main.list_item_device.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MenuTest : AppTest() {
    private val userJson = """{"username":"jd","email":"j@d.io","password":"","first_name":"Jo","last_name":"Doe"}"""

    private fun main(devices: String = "{}", profile: String? = userJson): MainActivity {
        // A null profile removes the key, so nothing is cached and the profile must be fetched.
        prefs.edit().putString("api_token", "Bearer t1").putString("profile", profile).apply()
        reply("devices/all", "{\"devices\": $devices}")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.at() = findNavController(R.id.nav_host_fragment).currentDestination!!.id

    private fun MainActivity.open(item: Int, destination: Int, title: String) {
        navigationView.menu.performIdentifierAction(item, 0)
        idleUntil { at() == destination }
        assertEquals(title, tvTitle.text.toString())
        assertEquals(View.VISIBLE, tvTitle.visibility)
        assertEquals(View.GONE, ivLogo.visibility)
        // DISPLAY_HOME_AS_UP is a bit flag, so it is tested by masking the display options.
        assertTrue(supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    private fun MainActivity.onHome() {
        idleUntil { at() == R.id.homeFragment }
        assertEquals(View.GONE, tvTitle.visibility)
        assertEquals(View.VISIBLE, ivLogo.visibility)
        assertEquals(0, supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
    }

    /**
     * Leaving the profile and opening it again builds a new profile view, which loads the profile
     * anew.
     */
    private fun MainActivity.reopen() { onBackPressed(); btnProfile.performClick() }

    /**
     * tvName is null-checked because the profile view may not exist yet when polling starts.
     */
    private fun MainActivity.profileShows(name: String) = idleUntil { tvName?.text == name && progressBar.visibility == View.GONE }

    @Test
    fun profileIsFetchedOnceThenCached() = with(main(profile = null)) {
        btnProfile.performClick()
        // Without a reply for bwtrader/me/, the default 404 detail Not found is shown.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.contains("Not found") } == true }
        reply("bwtrader/me/", userJson)
        reopen()
        profileShows("Jo Doe")
        assertEquals("jd", tvUsername.text.toString())
        assertEquals("j@d.io", tvEmail.text.toString())
        reopen()
        profileShows("Jo Doe")
        // Two requests are counted: the refused one and the first successful one. The third
        // opening reads the cached profile.
        assertEquals(2, paths().count { it == "bwtrader/me/" })
    }

    @Test
    fun logoutClearsEverything() = with(main()) {
        btnProfile.performClick()
        profileShows("Jo Doe")
        btnLogout.performClick()
        assertTrue(prefs.all.isEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(isFinishing)
    }

    @Test
    fun editedProfileIsKept() = with(main()) {
        btnProfile.performClick()
        profileShows("Jo Doe")
        btnEditProfile.performClick()
        idleUntil { etFirstName?.text.toString() == "Jo" }
        assertEquals("Doe", etLastName.text.toString())
        assertEquals("j@d.io", etEmail.text.toString())
        etFirstName.setText("Jane")
        btnSave.performClick()
        profileShows("Jane Doe")
        // Leaving for About and coming back still shows the saved name, so the edit was stored and
        // not only displayed.
        open(R.id.menu_about, R.id.aboutFragment, "About")
        open(R.id.menu_profile, R.id.profileFragment, "Profile")
        profileShows("Jane Doe")
    }

    @Test
    fun statsListsDevices() = with(main("""{"a": {"name":"Tab","status":true,"last_connect":"d1"},
            "b": {"name":"Pad","status":false,"last_connect":"d2"}}""")) {
        idleUntil { btnAddThisDevice.visibility == View.VISIBLE }
        btnStats.performClick()
        idleUntil { containerDevices?.childCount == 2 }
        val rows = containerDevices.children.map { "${it.tvName.text}: ${it.tvStatus.text}" }.toList()
        assertEquals(listOf("Tab: Connected, last connection: d1", "Pad: Not connected, last connection: d2"), rows)
    }

    @Test
    fun startOnBootSetting() = with(main()) {
        open(R.id.menu_settings, R.id.settingsFragment, "Settings")
        // The settings preferences sit two fragment levels down: the nav host's primary fragment
        // is the settings screen, which holds the preference fragment.
        val screen = supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        val settings = screen.childFragmentManager.findFragmentById(R.id.settingsPreferences) as PreferenceFragmentCompat
        val box = settings.findPreference<CheckBoxPreference>("start_on_boot")!!
        // The box starts checked, so start-on-boot is on by default; unchecking it stores false.
        assertTrue(box.isChecked)
        box.performClick()
        assertEquals(false, prefs.getBoolean("start_on_boot", true))
    }

    @Test
    fun drawerTitleAndUpArrow() = with(main()) {
        open(R.id.menu_about, R.id.aboutFragment, "About")
        assertEquals("https://vendor.example/", shadowOf(webView).lastLoadedUrl)
        // The toolbar's up button is its only ImageButton besides btnProfile.
        toolbar.children.first { it is ImageButton && it.id != R.id.btnProfile }.performClick()
        onHome()
        open(R.id.menu_profile, R.id.profileFragment, "Profile")
        open(R.id.menu_settings, R.id.settingsFragment, "Settings")
        // Choosing Home from the drawer returns to the start destination the same way as the up
        // button.
        navigationView.menu.performIdentifierAction(R.id.menu_home, 0)
        onHome()
    }
}
