/*
 * Drives the home screen: it loads the user's device list from the API, shows whether this phone
 * is registered, and offers add, rename, connect, disconnect and stats actions. Connecting fetches
 * a certificate for deviceId and hands it to OpenVpnApi; the screen then reacts to the VPN and SSH
 * status events it receives while registered on EventBus between onStart and onStop. Every status
 * change goes through setUiState and is stored in lastSavedState, which onViewCreated reapplies so
 * a rebuilt view shows the last known state. Rx subscriptions are collected in disposables.
 */
package io.myproxy.myopenproxy.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Html
import android.text.InputType
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.navigation.fragment.findNavController
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.VpnStatus
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.lastSavedState
import io.myproxy.myopenproxy.network.api.ApiService
import io.myproxy.myopenproxy.network.model.Device
import io.myproxy.myopenproxy.network.model.RequestDeviceAdd
import io.myproxy.myopenproxy.sshelper.SSHelperApplication
import io.myproxy.myopenproxy.ui.HomeFragment.UiState.*
import io.myproxy.myopenproxy.utils.ConnectionStatusSshEvent
import io.myproxy.myopenproxy.utils.ConnectionStatusVpnEvent
import io.myproxy.myopenproxy.utils.SshStatus
import io.myproxy.myopenproxy.utils.act
import io.myproxy.myopenproxy.utils.ctx
import io.myproxy.myopenproxy.utils.getDefaultPhoneName
import io.myproxy.myopenproxy.utils.deviceId
import io.myproxy.myopenproxy.utils.handleError
import io.myproxy.myopenproxy.utils.toDevices
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_home.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip

class HomeFragment : BaseFragment() {

    override val title: String
        get() = getString(R.string.my_proxy_io)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Listeners are attached before showInfo and before lastSavedState is applied. If the
     * ACTION_RUN auto-click sets CONNECTING, a non-null lastSavedState applied at the end replaces
     * that display.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setClickListeners()
        showInfo()
        // show message and request to disable battery optimization
        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setTitle("Disable Battery Optimization")
        mBuilder.setMessage("disable battery optimization for better performance")
        mBuilder.setPositiveButton(android.R.string.ok) { _, _ ->
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            startActivity(intent)
        }
        mBuilder.setNeutralButton(android.R.string.cancel) { _, _ ->
            //do nothing
        }
        val pm = activity!!.getSystemService(
            Context.POWER_SERVICE
        ) as PowerManager
        val isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(
            context!!.packageName
        )
        // The dialog appears only when the app is not yet exempt. Its buttons are styled after
        // show() because AlertDialog creates them only when the dialog is shown, and getButton
        // returns null before that.
        if (!isIgnoringOptimizations) {
            val dialog = mBuilder.create()
            dialog.show()
            val cancelButtonView = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)

            //Alter button parameters
            cancelButtonView.setBackgroundColor(Color.TRANSPARENT)
            cancelButtonView.setPadding(0, 0, 20, 0)
            cancelButtonView.textSize = 15f
            cancelButtonView.setTextColor(cancelButtonView.resources.getColor(R.color.colorAccent))
            val okButtonView = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            //Alter button parameters
            okButtonView.setBackgroundColor(Color.TRANSPARENT)
            okButtonView.setPadding(25, 0, 0, 0)
            okButtonView.textSize = 17f
            okButtonView.setTextColor(okButtonView.resources.getColor(R.color.colorAccent))
        }
        lastSavedState?.let { setUiState(it) }
    }

    /**
     * The result is discarded on purpose: all view updates happen inside the getDevices map step.
     * Failures go to handleError and leave the views as they were.
     */
    private fun showInfo() {
        disposables.add(
            apiService.getDevices(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // do nothing
                }, { error -> handleError(error) })
        )
    }

    private fun setClickListeners() {
        // The UI shows CONNECTING before the request starts. Success does not set CONNECTED; that
        // state comes only from later VPN status events. The map turns literal backslash-n pairs
        // in the server text into real newlines, so "a\\nb" becomes two lines of config. On error
        // the UI returns to NOT_CONNECTED.
        btnConnect.setOnClickListener {
            setUiState(UiState.CONNECTING)
            disposables.add(
                apiService.getCertificate(deviceId, token)
                    .map { certificate -> certificate.replace("\\n", "\n") }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ certificate ->
                        // start VPN service
                        startVpnService(certificate)

                    }, { error ->
                        setUiState(UiState.NOT_CONNECTED)
                        handleError(error)
                    })
            )
        }

        // connect right away when launched with the RUN action
        val intent = act.intent
        if (intent.action == Intent.ACTION_RUN) {
            btnConnect.performClick()
            // Once only: a later rebuild of the view, e.g. back from Stats, must not connect again
            intent.action = null
        }
        // SSH is torn down first, then the VPN service is stopped through MainActivity.
        btnDisconnect.setOnClickListener {
            stopSSH()
            stopVPN()
        }
        // The dialog is prefilled with the default phone name. A response whose error field is
        // non-null is treated as a failure. On success showInfo reloads the list, which hides this
        // button once the device appears.
        btnAddThisDevice.setOnClickListener {
            val defaultName = getDefaultPhoneName()
            val container = createEditTextContainer(createEditText(defaultName))

            ctx.alert(R.string.add_this_device) {

                positiveButton(R.string.add) {
                    // The container holds exactly one child, the EditText from createEditText, so
                    // first() is that field. Surrounding spaces are trimmed from the entered name.
                    val newName = container.children.first()
                        .let { (it as EditText).text.toString().trim() }

                    disposables.add(
                        apiService.addNewDevice(
                            RequestDeviceAdd(deviceId, newName),
                            token
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->
                                if (response.error != null) {
                                    handleError(IllegalStateException(response.error))
                                } else {
                                    showInfo()
                                }
                            }, this@HomeFragment::handleError)
                    )
                }

            }.apply {
                customView = container
                show()
            }
        }

        btnStats.setOnClickListener {
            findNavController().navigate(R.id.action_to_statsFragment)
        }

        btnShowAllDevices.setOnClickListener {
            // The button's own label serves as the toggle state: text equal to "show" means the
            // list is currently hidden.
            if (btnShowAllDevices.text == getString(R.string.show)) {
                containerAllDevices.visibility = View.VISIBLE
                btnShowAllDevices.text = getString(R.string.hide)
                btnShowAllDevices.icon = resources.getDrawable(R.drawable.ic_collapse)
            } else {
                containerAllDevices.visibility = View.GONE
                btnShowAllDevices.text = getString(R.string.show)
                btnShowAllDevices.icon = resources.getDrawable(R.drawable.ic_expand)
            }
        }
    }

    private fun stopVPN() {
        (act as MainActivity).stopVpnService()
    }

    /**
     * stopServers is set before the stop calls. The posted NOT_CONNECTED event updates this screen
     * through onSshConnectionStatusChanged.
     */
    private fun stopSSH() {
        val app = act.application as SSHelperApplication
        app.stopServers = true
        app.stopService()
        app.stopSshServer()
        app.killPriorSSHServersClients()
        EventBus.getDefault().post(ConnectionStatusSshEvent(SshStatus.ConnectionStatus.LEVEL_NOT_CONNECTED))
    }

    /**
     * The certificate string is passed as the whole connection profile, and the two trailing
     * arguments are null.
     */
    private fun startVpnService(certificate: String) {
        OpenVpnApi.startVpn(context, certificate, null, null)
    }

    /**
     * Because observeOn comes before the map steps, they run on the main thread, where they can
     * touch views. The device with id equal to deviceId counts as this phone. When it is absent,
     * Add is shown and enabled, while Connect is disabled and Rename hidden; when it is present,
     * the reverse holds. With an empty list, Show All is disabled and the rows are not rebuilt, so
     * earlier rows stay. The list is returned unchanged.
     */
    private fun ApiService.getDevices(
        token: String
    ): Single<List<Device>> {
        return getMyDevices(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toDevices() }
            .map { devices ->
                val currentDevice = devices.firstOrNull { it.id == deviceId }
                btnAddThisDevice.visibility =
                    if (currentDevice == null) View.VISIBLE else View.GONE
                btnAddThisDevice.isEnabled = currentDevice == null
                btnConnect.isEnabled = currentDevice != null
                btnRenameDevice.visibility =
                    if (currentDevice == null) View.GONE else View.VISIBLE
                if (currentDevice != null) {
                    showCurrentDeviceInfo(currentDevice)
                    setRenameDeviceClickListener(currentDevice.name)
                }
                btnShowAllDevices.isEnabled = devices.isNotEmpty()
                if (devices.isNotEmpty()) {
                    showAllDevices(devices)
                }
                devices
            }
    }

    /**
     * The listener is replaced on every refresh, so the dialog always opens with the latest
     * server-side name. The rename reuses RequestDeviceAdd with this phone's deviceId.
     */
    private fun setRenameDeviceClickListener(currentPhoneName: String) {
        btnRenameDevice.setOnClickListener {
            val container = createEditTextContainer(createEditText(currentPhoneName))
            ctx.alert(R.string.rename_device) {

                positiveButton(R.string.rename) {
                    val newName = container.children.first()
                        .let { (it as EditText).text.toString().trim() }

                    disposables.add(
                        apiService.renameDevice(
                            RequestDeviceAdd(deviceId, newName),
                            token
                        )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->
                                if (response.error != null) {
                                    handleError(IllegalStateException(response.error))
                                } else {
                                    showInfo()
                                }
                            }, { error ->
                                handleError(error)
                            })
                    )
                }

            }.apply {
                customView = container
                show()
            }
        }
    }

    private fun showCurrentDeviceInfo(currentDevice: Device) {
        tvCurrentDevice.text =
            String.format(Locale.getDefault(), getString(R.string.current_device), currentDevice.name)

        tvCurrentDeviceStatus.text = getStatusString(currentDevice.status)
    }

    /**
     * The mapping is CONNECTING → spinner shown and Connect disabled; CONNECTED → Connect hidden
     * and Disconnect shown. Both CONNECTED and ERROR get the restart label and the ic_error icon.
     * For ERROR, subtitle fills the error placeholder; if it is null, String.format prints "null".
     */
    private fun setUiState(state: UiState, subtitle: String? = null) {
        progressBar.visibility = if (state == UiState.CONNECTING) View.VISIBLE else View.GONE
        btnConnect.isEnabled = state != UiState.CONNECTING
        btnConnect.visibility = if (state != UiState.CONNECTED) View.VISIBLE else View.GONE
        btnDisconnect.visibility = if (state == UiState.CONNECTED) View.VISIBLE else View.GONE

        btnConnect.text = when (state) {
            NOT_CONNECTED -> getString(R.string.start_service)
            CONNECTING -> getString(R.string.starting_service)
            else -> getString(R.string.restart_service)
        }
        btnConnect.icon = when (state) {
            NOT_CONNECTED -> resources.getDrawable(R.drawable.ic_start)
            CONNECTING -> resources.getDrawable(R.drawable.ic_loading)
            else -> resources.getDrawable(R.drawable.ic_error)
        }

        val statusValue = when (state) {
            NOT_CONNECTED -> getString(R.string.stopped)
            CONNECTING -> getString(R.string.connecting)
            CONNECTED -> getString(R.string.active)
            ERROR -> String.format(getString(R.string.error_placeholder), subtitle)
        }
        val html = String.format(
            Locale.getDefault(),
            getString(R.string.current_device_status),
            statusValue
        )
        val formattedStatusValue: Spanned = Html.fromHtml(html)
        tvCurrentDeviceStatus.text = formattedStatusValue

        // This also updates this phone's row in the all-devices list, when one exists, so the list
        // and the header agree.
        containerAllDevices.findViewOfDevice(deviceId)?.text = formattedStatusValue
    }

    /**
     * Rows are matched on the tag that showAllDevices sets to the device id. A row with no tag
     * compares as the text "null". The result is null when no row matches.
     */
    private fun ViewGroup.findViewOfDevice(tag: String): TextView? {
        return children.firstOrNull { it.tag.toString() == tag }
            ?.findViewById<TextView>(R.id.tvStatus)
    }

    /**
     * The server's boolean status becomes "active" or "stopped", inserted into the same HTML
     * template that setUiState uses.
     */
    private fun getStatusString(status: Boolean): Spanned {
        val statusValue =
            getString(if (status) R.string.active else R.string.stopped)
        val html = String.format(
            Locale.getDefault(),
            getString(R.string.current_device_status),
            statusValue
        )
        return Html.fromHtml(html)
    }

    /**
     * Only LEVEL_NOTCONNECTED maps to NOT_CONNECTED; the three listed connecting levels map to
     * CONNECTING, and LEVEL_CONNECTED maps to CONNECTED. Every other level becomes ERROR, with the
     * level's name shown as the subtitle. Events arrive on the main thread and only while
     * registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVpnConnectionStatusChanged(event: ConnectionStatusVpnEvent) {
        val connectionStatusNotConnected = listOf(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        val connectionStatusConnecting = listOf(
            VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
            VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT,
            VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
        )
        val connectionStatusConnected = listOf(VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
        val state = when {
            connectionStatusNotConnected.contains(event.status) -> NOT_CONNECTED
            connectionStatusConnecting.contains(event.status) -> CONNECTING
            connectionStatusConnected.contains(event.status) -> CONNECTED
            else -> ERROR
        }
        setUiState(state, if (state == ERROR) "${event.status}" else null)
        lastSavedState = state
    }

    /**
     * SSH events never produce ERROR: any level other than connecting or connected shows
     * NOT_CONNECTED. This includes the event that stopSSH posts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSshConnectionStatusChanged(event: ConnectionStatusSshEvent) {
        val state = when (event.status) {
            SshStatus.ConnectionStatus.LEVEL_CONNECTING -> CONNECTING
            SshStatus.ConnectionStatus.LEVEL_CONNECTED -> CONNECTED
            else -> NOT_CONNECTED
        }
        setUiState(state)
        lastSavedState = state
    }

    /**
     * The old rows are cleared first, so repeated refreshes do not duplicate entries. Each row's
     * tag is set to the device id for findViewOfDevice. Rows alternate colour by index: 0 and 2
     * are grey, 1 and 3 are white. This phone's row wraps its name in the current-device label
     * template.
     */
    private fun showAllDevices(list: List<Device>) {
        val inflater = LayoutInflater.from(context)
        containerAllDevices.removeAllViews()
        list.forEachIndexed { index, it ->
            val view = inflater.inflate(
                R.layout.list_item_device, containerAllDevices, false
            )
            view.tag = it.id

            // Change background color
            if (index % 2 == 0) {
                view.setBackgroundColor(Color.parseColor("#F1F1F1"))
            } else {
                view.setBackgroundColor(Color.WHITE)
            }
            view.findViewById<TextView>(R.id.tvName).text = it.name
            if (it.id == deviceId) {
                view.findViewById<TextView>(R.id.tvName).text =
                    Html.fromHtml(
                        String.format(
                            Locale.getDefault(),
                            getString(R.string.current_device_label),
                            it.name
                        )
                    )
            }
            view.findViewById<TextView>(R.id.tvStatus).text =
                getStatusString(it.status)

            containerAllDevices.addView(view)
        }
    }


    private fun createEditText(
        text: String
    ): EditText =
        EditText(ctx).apply {
            setText(text)
            // Each word is capitalised as the user types a device name.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }

    private fun createEditTextContainer(editText: EditText): ViewGroup =
        FrameLayout(ctx).apply {
            // Adds 20dp of side padding and 16dp of bottom padding around the field, converted to
            // pixels for the current screen.
            setPadding(ctx.dip(20), 0, ctx.dip(20), ctx.dip(16))
            addView(editText)
        }

    /**
     * Registering here and unregistering in onStop means status events reach the fragment only
     * while its views exist. Events posted in between are not replayed, so lastSavedState bridges
     * that gap.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Display states only: SSH and VPN status levels are mapped onto these four values.
     */
    enum class UiState {
        NOT_CONNECTED, CONNECTING, CONNECTED, ERROR
    }
}
