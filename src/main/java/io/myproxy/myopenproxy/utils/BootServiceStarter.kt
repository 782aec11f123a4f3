/*
 * Foreground service that, if start-on-boot is enabled and an API token is stored, fetches this
 * device's VPN certificate and starts the VPN with it. onCreate shows the notification first. It
 * then checks the start-on-boot flag, which defaults to true, and then the token, and stops itself
 * if either check fails. The certificate request runs on an IO thread and delivers its result on
 * the main thread to startVpnServiceAndExit. From onCreate until onDestroy, it is registered on
 * EventBus and turns VPN and SSH status events into the shared lastSavedState.
 */
package io.myproxy.myopenproxy.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.VpnStatus

import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.lastSavedState
import io.myproxy.myopenproxy.network.api.ApiClient
import io.myproxy.myopenproxy.network.api.ApiService
import io.myproxy.myopenproxy.sshelper.SSHelperApplication
import io.myproxy.myopenproxy.ui.HomeFragment
import io.myproxy.myopenproxy.utils.Constants.NOTIFICATION_CHANNEL_NAME
import io.myproxy.myopenproxy.utils.Constants.NOTIFICATION_ID
import io.myproxy.myopenproxy.utils.Constants.PREF_API_TOKEN
import io.myproxy.myopenproxy.utils.Constants.PREF_START_ON_BOOT
// Context.getDeviceId() (API 34) hides the Service extension's own name
import io.myproxy.myopenproxy.utils.deviceId as androidId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BootServiceStarter : Service() {

    private val apiService: ApiService by lazy {
        ApiClient.create().create(ApiService::class.java)
    }
    /**
     * Read lazily, once. The null check in onCreate is what makes the later token!! safe to reach.
     */
    private val token: String? by lazy {
        prefs.getString(PREF_API_TOKEN, null)
    }

    /**
     * Holds the certificate request so onDestroy can dispose it if the service ends before the
     * reply arrives.
     */
    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("MyProxy", "Boot broadcast received, starting service")
        EventBus.getDefault().register(this)

        // Shown before the checks below, so each early exit removes it again with
        // stopForeground(true).
        startForeground(NOTIFICATION_ID, getNotification())

        if (!prefs.getBoolean(PREF_START_ON_BOOT, true)) {
            Log.i("MyProxy", "Not starting service, start on boot is disabled")
            stopForeground(true)
            stopSelf()
            return
        }

        if (token == null) {
            Log.e("MyProxy", "Failed to start service on boot, token is null")
            stopForeground(true)
            stopSelf()
            return
        }

        // The map turns literal backslash-n pairs from the server into real newlines, so "A\\nB"
        // becomes the two lines A and B. An error is only logged.
        disposables.add(
            apiService.getCertificate(androidId, token!!)
                .map { cert -> cert.replace("\\n", "\n") }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ certificate ->
                    startVpnServiceAndExit(certificate)
                }, { error ->
                    Log.e("MyProxy", "Failed to start service on boot, certificate not retrieved")
                })
        )
    }

    /**
     * Runs on the main thread as the subscriber. It calls the application's onCreate again and
     * loops until installed is true before passing the certificate to OpenVpnApi.startVpn.
     */
    private fun startVpnServiceAndExit(certificate: String) {
        val mainApplication = application as SSHelperApplication
        mainApplication.onCreate()

        while (!mainApplication.installed) {
            // Wait for application to finish installing
        }

        OpenVpnApi.startVpn(mainApplication, certificate, null, null)
        stopForeground(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate and disposes any pending certificate request.
        EventBus.getDefault().unregister(this)
        disposables.clear()
    }

    private fun getNotification(): Notification {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels only exist from Android O. On older versions, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_NAME, NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_NONE
            )

            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_NAME)
        builder.setContentTitle("Starting MyProxy...")
        builder.setSmallIcon(R.drawable.ic_notification)
        return builder.build()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVpnConnectionStatusChanged(event: ConnectionStatusVpnEvent) {
        val notConnected = listOf(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        val connecting = listOf(
            VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
            VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT,
            VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
        )
        val connected = listOf(VpnStatus.ConnectionStatus.LEVEL_CONNECTED)

        // For example, LEVEL_CONNECTING_SERVER_REPLIED gives CONNECTING. Any status outside the
        // three lists gives ERROR.
        val newState = when (event.status) {
            in notConnected -> HomeFragment.UiState.NOT_CONNECTED
            in connecting -> HomeFragment.UiState.CONNECTING
            in connected -> HomeFragment.UiState.CONNECTED
            else -> HomeFragment.UiState.ERROR
        }
        lastSavedState = newState
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSshConnectionStatusChanged(event: ConnectionStatusSshEvent) {
        // Unlike the VPN handler, this has no ERROR case. LEVEL_NOT_CONNECTED and any other status
        // give NOT_CONNECTED.
        val newState = when (event.status) {
            SshStatus.ConnectionStatus.LEVEL_CONNECTING -> HomeFragment.UiState.CONNECTING
            SshStatus.ConnectionStatus.LEVEL_CONNECTED -> HomeFragment.UiState.CONNECTED
            else -> HomeFragment.UiState.NOT_CONNECTED
        }
        lastSavedState = newState
    }
}
