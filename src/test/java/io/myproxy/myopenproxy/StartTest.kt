/*
 * Start-up tests: StartActivity hands off to MainActivity with ACTION_RUN. MainActivity sends a
 * user without a token to login and, with a token, shows Home and requests this device's
 * certificate once.
 */
package io.myproxy.myopenproxy

import android.content.Intent
import android.os.Looper
import androidx.navigation.findNavController
import io.myproxy.myopenproxy.ui.LoginActivity
import io.myproxy.myopenproxy.ui.MainActivity
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    private fun launch(): Intent {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // StartActivity finishes as soon as it is set up, leaving only the MainActivity start
        // behind.
        assertTrue(start.isFinishing)
        val main = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.ACTION_RUN, main.action)
        return main
    }

    @Test
    fun withoutTokenOpensLogin() {
        // Only create runs, which is enough for MainActivity to see there is no token and hand
        // over to login.
        val main = Robolectric.buildActivity(MainActivity::class.java, launch()).create().get()
        assertTrue(main.isFinishing)
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        assertTrue(screen.btnSubmit.isEnabled)
        assertEquals("", screen.etEmail.text.toString())
    }

    @Test
    fun withTokenShowsHomeAndConnects() {
        prefs.edit().putString("api_token", "Bearer t1").apply()
        reply("devices/all", "{\"devices\": {}}")
        val main = Robolectric.buildActivity(MainActivity::class.java, launch()).setup().get()
        assertFalse(main.isFinishing)
        // Home connects on its own at start, asking for the certificate of dev-1.
        idleUntil { "devices/certificate?uid=dev-1" in paths() }
        assertEquals("Bearer t1", requests.first { it.path!!.contains("certificate") }.getHeader("Authorization"))
        // Back from Stats rebuilds Home's view, which must not connect again
        val nav = main.findNavController(R.id.nav_host_fragment)
        nav.navigate(R.id.action_to_statsFragment)
        idleUntil { nav.currentDestination!!.id == R.id.statsFragment }
        main.onBackPressed()
        // A third device list request marks Home's view as rebuilt after Stats; Home, Stats and
        // the rebuilt Home each fetch it.
        idleUntil { paths().count { it == "devices/all" } == 3 }
        // The pause and idle give a second connect time to show up before the count.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, paths().count { "certificate" in it })
    }

    @Test
    fun rebootFlagIsReadOnce() {
        // The flag reads true before the application's onCreate runs again and false after it.
        assertTrue(isRebootNeeded)
        app.onCreate()
        assertFalse(isRebootNeeded)
    }
}
