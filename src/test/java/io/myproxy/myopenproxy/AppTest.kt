/*
 * Every test subclass gets a fresh MockWebServer whose dispatcher records each request and answers
 * from replies by path. Its base URL is published as a system property. The device id is fixed as
 * dev-1, and OpenVPNService is bound through the shadow application, so screens that bind the VPN
 * service work without a real system.
 */
package io.myproxy.myopenproxy

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import de.blinkt.openvpn.core.OpenVPNService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app in Robolectric with its API answered by a local server: each test gives the
 * replies by path, and the requests it made are kept in order.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val replies = mutableMapOf<String, MockResponse>()
    val requests = mutableListOf<RecordedRequest>()
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val prefs get() = android.preference.PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun startHost() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The dispatcher runs on the server's own thread while tests read requests on
                // theirs, so every access locks the list.
                synchronized(requests) { requests.add(request) }
                // Keys drop the leading slash and the query: /devices/certificate?uid=dev-1 looks
                // up devices/certificate.
                val path = request.path.removePrefix("/").substringBefore("?")
                // Paths with no reply get a 404 whose detail is Not found, which some tests rely
                // on.
                return replies[path] ?: MockResponse().setResponseCode(404).setBody("{\"detail\": \"Not found\"}")
            }
        }
        server.start()
        System.setProperty("myproxy.api.url", server.url("/").toString())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        // What the system does when MainActivity binds the VPN service
        val vpn = Robolectric.buildService(OpenVPNService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVPNService::class.java), vpn.onBind(null))
        // lastSavedState is process-wide, so it is cleared to keep one test's state out of the
        // next.
        lastSavedState = null
    }

    @After
    fun stopHost() = server.shutdown()

    fun reply(path: String, body: String, code: Int = 200) {
        replies[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * Unlike dispatch, this keeps the query string, so a certificate request reads
     * devices/certificate?uid=dev-1.
     */
    fun paths() = synchronized(requests) { requests.map { it.path.removePrefix("/") } }

    /** Waits for the app to start the given service, as the system would be asked to. */
    fun startedService(service: Class<*>): Intent {
        var found: Intent? = null
        idleUntil {
            // Each call drains started services until one matches; those skipped over are consumed
            // and lost.
            found = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == service.name }
            found != null
        }
        return found!!
    }

    /** Runs the main looper until the condition holds, while the app's io threads work. */
    fun idleUntil(condition: () -> Boolean) {
        // Gives up after ten seconds, polling every 20 ms so background threads get time to post
        // to the looper.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
