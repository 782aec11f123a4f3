package io.myproxy.myopenproxy.ui

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.network.api.ApiClient
import io.myproxy.myopenproxy.network.api.ApiService
import io.myproxy.myopenproxy.utils.getPrefs
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment : Fragment() {
    abstract val title: String

    val apiService by lazy { ApiClient.create().create(ApiService::class.java) }
    /**
     * Read on first access; throws if nothing is stored under "api_token", which LoginActivity
     * writes after login.
     */
    val token by lazy { getPrefs().getString("api_token", null)!! }

    val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only MainActivity has tvTitle; other hosts keep their own title.
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.tvTitle).text = title
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }
}
