/*
 * Registers a new account, then logs straight in with the same credentials and stores the returned
 * token. submit reads and trims the five form fields and builds a User. flatMap chains register
 * into login, so login runs only after register succeeds. The token type and access token from the
 * login response are joined and saved under PREF_API_TOKEN, then MainActivity opens and this
 * screen finishes. The submit button stays disabled while the chain runs. The login button goes
 * back to LoginActivity instead.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.View
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.network.api.ApiClient
import io.myproxy.myopenproxy.network.api.ApiService
import io.myproxy.myopenproxy.network.model.User
import io.myproxy.myopenproxy.utils.Constants.PREF_API_TOKEN
import io.myproxy.myopenproxy.utils.handleError
import io.myproxy.myopenproxy.utils.prefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_register.*
import org.jetbrains.anko.intentFor

class RegisterActivity : BaseActivity() {

    // Fills the form with test values
    private fun prefillInputs() {
        etUsername.setText("janedoe")
        etEmail.setText("janedoe@mail.example")
        etPassword.setText("<password>")
        etFirstName.setText("Jane")
        etLastName.setText("Doe")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        setClickListeners()
    }

    private fun setClickListeners() {
        btnLogin.setOnClickListener {
            startActivity(intentFor<LoginActivity>())
            finish()
        }
        btnSubmit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val username = etUsername.text.toString().trim()
        val email = etEmail.text.toString().trim()
        // The password is trimmed like the other fields, so leading and trailing spaces are
        // dropped for both register and login.
        val password = etPassword.text.toString().trim()
        val firstName = etFirstName.text.toString().trim()
        val lastName = etLastName.text.toString().trim()
        val user = User(username, email, password, firstName, lastName)
        val apiService = ApiClient.create().create(ApiService::class.java)

        // Disabling the button stops a second tap from sending a duplicate registration while one
        // is in flight; doFinally enables it again.
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE
        disposables.add(
            apiService.register(user)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    apiService.login(username, password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                }
                .doFinally {
                    btnSubmit.isEnabled = true
                    progressBar.visibility = View.GONE
                }
                .subscribe ({
                    // For example, tokenType Bearer and accessToken abc123 are stored as "Bearer
                    // abc123".
                    val apiToken = "${it.tokenType} ${it.accessToken}"
                    prefs.edit().putString(PREF_API_TOKEN, apiToken).apply()
                    startActivity(intentFor<MainActivity>())
                    finish()
                }, {
                    handleError(it)
                })
        )
    }
}
