/*
 * Drives the login and registration screens against canned API replies and checks what each sends,
 * what token it stores and which screen it opens next. Each helper registers replies before
 * building the activity, then fills the fields and taps submit. The tests then wait on the main
 * looper while the requests run on other threads.
 */
package io.myproxy.myopenproxy

import io.myproxy.myopenproxy.ui.LoginActivity
import io.myproxy.myopenproxy.ui.MainActivity
import io.myproxy.myopenproxy.ui.RegisterActivity
import kotlinx.android.synthetic.main.activity_register.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlinx.android.synthetic.main.activity_login.btnRegister as loginRegister
import kotlinx.android.synthetic.main.activity_login.btnSubmit as loginSubmit
import kotlinx.android.synthetic.main.activity_login.etEmail as loginUser
import kotlinx.android.synthetic.main.activity_login.etPassword as loginPassword

class AccountTest : AppTest() {

    /**
     * The username is typed with spaces around it; logInOpensMain expects it sent trimmed, as
     * username=jane.
     */
    private fun login(code: Int, body: String): LoginActivity {
        reply("token", body, code)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.loginUser.setText(" jane ")
        login.loginPassword.setText("pw")
        login.loginSubmit.performClick()
        return login
    }

    /**
     * Takes the next started activity from the shadow, so each call consumes one start.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun logInOpensMain() {
        val login = login(200, """{"access_token":"abc","token_type":"Bearer"}""")
        idleUntil { login.isFinishing }
        assertEquals("username=jane&password=pw", requests.single().body.readUtf8())
        // The stored token joins token_type and access_token with a space: Bearer and abc give
        // "Bearer abc".
        assertEquals("Bearer abc", prefs.getString("api_token", null))
        assertEquals(MainActivity::class.java.name, started(login))
        login.loginRegister.performClick()
        assertEquals(RegisterActivity::class.java.name, started(login))
    }

    @Test
    fun refusedLogInShowsDetail() {
        val login = login(401, """{"detail": "Incorrect username or password"}""")
        // Waiting for submit to be enabled again as well makes sure the failed request has fully
        // finished before the dialog is checked.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null && login.loginSubmit.isEnabled }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Incorrect username or password"))
    }

    private fun register(code: Int, body: String): RegisterActivity {
        reply("bwtrader/register/", body, code)
        // A successful registration goes on to log in, so the token reply is needed too.
        reply("token", """{"access_token":"abc","token_type":"Bearer"}""")
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.etUsername.setText("jane")
        register.etEmail.setText("jane@mail.example")
        register.etPassword.setText("pw")
        register.etFirstName.setText("Jane")
        register.etLastName.setText("Doe")
        register.btnSubmit.performClick()
        return register
    }

    @Test
    fun registerOpensMain() {
        val register = register(200, "{}")
        idleUntil { register.isFinishing }
        // Registration comes first and the token request second; the JSON body uses snake_case
        // field names.
        assertEquals(listOf("bwtrader/register/", "token"), paths())
        assertEquals("""{"username":"jane","email":"jane@mail.example","password":"pw","first_name":"Jane","last_name":"Doe"}""",
            requests[0].body.readUtf8())
        assertEquals("Bearer abc", prefs.getString("api_token", null))
        assertEquals(MainActivity::class.java.name, started(register))
    }

    @Test
    fun refusedRegisterShowsDetailThenBackToLogin() {
        val register = register(400, """{"detail": "Username taken"}""")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null && register.btnSubmit.isEnabled }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("Username taken"))
        // A refused registration never goes on to ask for a token.
        assertEquals(listOf("bwtrader/register/"), paths())
        register.btnLogin.performClick()
        // Going back to login finishes this screen rather than stacking the login screen on top of
        // it.
        assertTrue(register.isFinishing)
        assertEquals(LoginActivity::class.java.name, started(register))
    }
}
