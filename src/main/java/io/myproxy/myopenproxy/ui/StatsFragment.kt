package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.myproxy.myopenproxy.R

class StatsFragment : BaseFragment() {
    override fun getTitle() = getString(R.string.stats)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_stats, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showInfo()
    }

    private fun showInfo() {

    }
}
