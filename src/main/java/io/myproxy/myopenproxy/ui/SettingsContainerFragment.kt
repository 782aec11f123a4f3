/*
 * Hosts the settings screen by inflating fragment_settings_container under the settings title; it
 * does nothing else.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.myproxy.myopenproxy.R

class SettingsContainerFragment : BaseFragment() {
    override val title: String
        get() = getString(R.string.settings)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) =
        inflater.inflate(R.layout.fragment_settings_container, container, false)
}
