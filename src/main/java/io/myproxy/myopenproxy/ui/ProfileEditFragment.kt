package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.myproxy.myopenproxy.R

class ProfileEditFragment : BaseFragment() {

    override val title: String
        get() = getString(R.string.profile_edit)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view exists by now, which setClickListeners needs for requireView.
        showInfo()
        setClickListeners()
    }

    private fun setClickListeners() {
        // requireView throws when no view exists, so this runs only from onViewCreated.
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener { saveUserInfo() }
    }

    private fun showInfo() {

    }

    private fun saveUserInfo() {

    }

}
