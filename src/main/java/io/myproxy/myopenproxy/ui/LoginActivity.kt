/*
 * Login screen. It trims both fields, disables the submit button and shows progress, then calls
 * login on an IO thread. On success it saves the token, opens MainActivity and finishes;
 * handleError receives any error. The register button opens RegisterActivity.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.View
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.network.api.ApiClient
import io.myproxy.myopenproxy.network.api.ApiService
import io.myproxy.myopenproxy.utils.Constants.PREF_API_TOKEN
import io.myproxy.myopenproxy.utils.prefs
import io.myproxy.myopenproxy.utils.handleError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setClickListeners()
    }

    @Suppress("unused")
    private fun prefillInputs() {
        etEmail.setText("demo_user")
        etPassword.setText("PASSWORD_PLACEHOLDER")
    }

    private fun setClickListeners() {
        btnRegister.setOnClickListener { startActivity<RegisterActivity>() }
        btnSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString().trim()

        val apiService = ApiClient.create().create(ApiService::class.java)
        // Stops duplicate submissions while a request is pending. doFinally restores the button
        // after either success or error.
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE
        apiService.login(email, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                btnSubmit.isEnabled = true
                progressBar.visibility = View.GONE
            }
            .subscribe({ token ->
                val savedToken = "${token.tokenType} ${token.accessToken}"
                prefs.edit().putString(PREF_API_TOKEN, savedToken).apply()

                startActivity<MainActivity>()
                // Removes the login screen from the back stack, so pressing back in MainActivity
                // does not return here.
                finish()
            }, { handleError(it) })
            .also { disposables.add(it) }
    }
}
