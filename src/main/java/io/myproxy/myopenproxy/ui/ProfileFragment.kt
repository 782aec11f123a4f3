/*
 * Shows the signed-in user's profile and lets them log out or go to the edit screen. When the view
 * is created, showInfo loads the profile off the main thread and fills the name, username and
 * email fields, with a progress bar shown while the request runs. setClickListeners then wires the
 * two buttons. Logout clears prefs, opens LoginActivity and finishes this activity and those below
 * it in the task, so Back cannot return here.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.utils.handleError
import io.myproxy.myopenproxy.utils.prefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_profile.view.*
import org.jetbrains.anko.startActivity

class ProfileFragment : BaseFragment() {
    override val title: String
        get() = getString(R.string.profile)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_profile, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both calls run from onViewCreated, so view is already set for their view!! lookups.
        showInfo()
        setClickListeners()
    }

    private fun setClickListeners() {
        view!!.btnLogout.setOnClickListener {
            prefs.edit().clear().apply()
            activity?.startActivity<LoginActivity>()
            activity?.finishAffinity()
        }

        view!!.btnEditProfile.setOnClickListener {
            findNavController().navigate(R.id.action_to_profileEditFragment)
        }
    }

    private fun showInfo() {
        view!!.progressBar.visibility = View.VISIBLE
        disposables.add(
            getProfile()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs on success, error or disposal, so the spinner is hidden however
                // the request ends.
                view!!.progressBar.visibility = View.GONE
            }
            .subscribe({
                // For example, firstName Jane and lastName Doe show as "Jane Doe".
                view!!.tvName.text = "${it.firstName} ${it.lastName}"
                view!!.tvUsername.text = it.username
                view!!.tvEmail.text = it.email
            }, { handleError(it) })
        )
    }
}
