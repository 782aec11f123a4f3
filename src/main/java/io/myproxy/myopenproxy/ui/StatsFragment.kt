/*
 * Lists the user's devices with their status and last connection time. When the view is created,
 * showInfo fetches the devices with token and maps the response through toDevices. For each device
 * it inflates a list_item_device row, fills in the name and a status line, and appends the row to
 * containerDevices.
 */
package io.myproxy.myopenproxy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.utils.handleError
import io.myproxy.myopenproxy.utils.inBackground
import io.myproxy.myopenproxy.utils.toDevices
import kotlinx.android.synthetic.main.fragment_stats.view.*

class StatsFragment : BaseFragment() {
    override val title: String
        get() = getString(R.string.stats)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_stats, container, false)!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showInfo()
    }

    private fun showInfo() {
        disposables.add(
            apiService.getMyDevices(token)
                .map { it.toDevices() }
                .inBackground()
                .subscribe({ devices ->
                    devices.forEach {
                        // Passing attachToRoot false gives the row the container's layout params
                        // without adding it yet; addView below attaches it.
                        val row = layoutInflater.inflate(R.layout.list_item_device, view!!.containerDevices, false)
                        row.findViewById<TextView>(R.id.tvName).text = it.name
                        // A status of true picks the active string and false the stopped string;
                        // the chosen word and last_connect fill the device_stats format.
                        row.findViewById<TextView>(R.id.tvStatus).text = getString(
                            R.string.device_stats,
                            getString(if (it.status) R.string.active else R.string.stopped),
                            it.last_connect
                        )
                        view!!.containerDevices.addView(row)
                    }
                }, { handleError(it) })
        )
    }
}
