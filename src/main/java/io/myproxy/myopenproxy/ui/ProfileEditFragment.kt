/*
 * Lets the user edit the first name, last name and email of the profile. When the view is created
 * the three fields are filled from getProfile(); Save loads the profile again, copies it with the
 * edited values, stores it as JSON under PREF_PROFILE and pops back. Both subscriptions go into
 * disposables and send failures to handleError.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.utils.Constants.PREF_PROFILE
import io.myproxy.myopenproxy.utils.handleError
import io.myproxy.myopenproxy.utils.inBackground
import io.myproxy.myopenproxy.utils.prefs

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
        showInfo()
        setClickListeners()
    }

    private fun setClickListeners() {
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener { saveUserInfo() }
    }

    private fun showInfo() {
        // The fields stay as laid out until the profile arrives; on error they stay empty.
        disposables.add(getProfile().inBackground().subscribe({
            field(R.id.etFirstName).setText(it.firstName)
            field(R.id.etLastName).setText(it.lastName)
            field(R.id.etEmail).setText(it.email)
        }, { handleError(it) }))
    }

    // The API has no update call, so the edited profile goes to the cache that Profile reads
    private fun saveUserInfo() {
        disposables.add(getProfile().inBackground().subscribe({
            // copy keeps every other field of the freshly loaded profile and replaces only these
            // three, each trimmed, so "  Ann " is stored as "Ann".
            val edited = it.copy(
                firstName = field(R.id.etFirstName).text.toString().trim(),
                lastName = field(R.id.etLastName).text.toString().trim(),
                email = field(R.id.etEmail).text.toString().trim()
            )
            prefs.edit().putString(PREF_PROFILE, Gson().toJson(edited)).apply()
            // Pops only after the profile is written; on error handleError runs and the screen
            // stays open.
            findNavController().popBackStack()
        }, { handleError(it) }))
    }

    /**
     * Looks the field up in the current view; requireView throws if the view no longer exists.
     */
    private fun field(id: Int) = requireView().findViewById<EditText>(id)

}
