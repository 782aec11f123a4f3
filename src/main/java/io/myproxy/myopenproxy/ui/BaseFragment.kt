/*
 * Base class for fragments. It supplies a lazily created API service, the saved auth token, a
 * CompositeDisposable cleared in onDestroy, and a profile lookup that prefers a cached copy. When
 * attached to MainActivity it writes the subclass title into the activity's title view.
 */
package io.myproxy.myopenproxy.ui

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.network.api.ApiClient
import io.myproxy.myopenproxy.network.api.ApiService
import io.myproxy.myopenproxy.network.model.User
import io.myproxy.myopenproxy.utils.Constants.PREF_API_TOKEN
import io.myproxy.myopenproxy.utils.Constants.PREF_PROFILE
import io.myproxy.myopenproxy.utils.prefs
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

abstract class BaseFragment : Fragment() {
    abstract val title: String

    val apiService by lazy { ApiClient.create().create(ApiService::class.java) }
    /**
     * Read on first access. The !! throws if no token has been saved to prefs.
     */
    val token by lazy { prefs.getString(PREF_API_TOKEN, null)!! }

    val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // title is read during onAttach, before the fragment's own views exist, so it must not
        // depend on them.
        if (activity is MainActivity) {
            (activity as MainActivity).findViewById<TextView>(R.id.tvTitle).text = title
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    // Uses the cached profile if there is one, otherwise loads it from the API and caches it
    protected fun getProfile(): Single<User> {
        // An empty string, which is also the default, means nothing is cached; only then is the
        // network called.
        return Single.just(prefs.getString(PREF_PROFILE, ""))
            .flatMap {
                if (it.isEmpty()) {
                    // Only this path switches threads. The cached path emits on whatever thread
                    // subscribes.
                    return@flatMap apiService.getProfile(token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess {
                            // The cache is written only on success, so a failed request leaves it
                            // empty and the next call tries the network again.
                            prefs.edit().putString(PREF_PROFILE, Gson().toJson(it)).apply()
                        }
                } else {
                    return@flatMap Single.just(Gson().fromJson<User>(it, User::class.java))
                }
            }
    }
}
