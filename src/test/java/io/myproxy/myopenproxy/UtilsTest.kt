/*
 * Tests for helpers from utils: the error dialog text built by handleError, the JSON body
 * converters and the socket send and read helpers.
 */
package io.myproxy.myopenproxy

import io.myproxy.myopenproxy.network.model.Device
import io.myproxy.myopenproxy.ui.LoginActivity
import io.myproxy.myopenproxy.utils.*
import java.net.ServerSocket
import java.net.Socket
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.HttpException
import retrofit2.Response

class UtilsTest : AppTest() {

    private fun body(text: String) = ResponseBody.create(MediaType.get("application/json"), text)

    @Test
    fun errorDialogAddsJsonDetailOnly() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun shown(text: String): String {
            activity.handleError(HttpException(Response.error<Any>(400, body(text))))
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        }
        // The dialog shows the exception message, plus a new line and the detail only when the
        // body is JSON holding detail.
        assertEquals("HTTP 400 Response.error()\nBad name", shown("""{"detail": "Bad name"}"""))
        assertEquals("HTTP 400 Response.error()", shown("Bad Gateway"))
        // Bodies that are not JSON, even ones with braces, add nothing.
        assertEquals("HTTP 400 Response.error()", shown("<style>p {color: red}</style>"))
    }

    @Test
    fun repliesParse() {
        val devices = body("""{"devices": {"a": {"uniq_ident": "a", "name": "A", "status": true, "last_connect": "t"},
            "b": {"uniq_ident": "b", "name": "B", "status": false, "last_connect": ""}}}""").toDevices()
        // Compared as sets, since the order of toDevices follows the map and is not asserted.
        assertEquals(setOf(Device("a", "A", true, "t"), Device("b", "B", false, "")), devices.toSet())
        assertEquals(emptyList<Device>(), body("""{"devices": {}}""").toDevices())
        // A body with no devices key also gives an empty list, for both toList and to.
        assertEquals(emptyList<Device>(), body("{}").toList<Device>())
        assertEquals(emptyList<Any>(), body("{}").to<List<Any>>())
    }

    @Test
    fun socketRoundTrip() {
        // Port 0 lets the system choose a free port.
        ServerSocket(0).use { server ->
            val client = Socket("127.0.0.1", server.localPort)
            server.accept().use { peer ->
                client.sendBytes("hello".toByteArray())
                assertEquals("hello", String(peer.waitForBytes()))
                peer.sendBytes(byteArrayOf(1, 2))
                assertArrayEquals(byteArrayOf(1, 2), client.inputStream.getBytes())
                client.close()
                // Once the client closes, reading the peer's stream gives an empty array rather
                // than blocking.
                assertArrayEquals(ByteArray(0), peer.inputStream.getBytes())
            }
        }
    }
}
