/*
 * Runs as a started foreground service that keeps a status notification in step with the
 * application's current IP address. onStartCommand registers the service with the
 * SSHelperApplication and restarts its servers with restartServers(true), then calls
 * updateNotification. updateNotification builds the notification, shows it in the foreground and
 * posts a connection status event on the default EventBus. The app property is lateinit and is set
 * only in onStartCommand, so updateNotification and onDestroy depend on that call having run
 * first.
 */
package io.myproxy.myopenproxy.sshelper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.ui.MainActivity
import io.myproxy.myopenproxy.utils.ConnectionStatusSshEvent
import io.myproxy.myopenproxy.utils.Constants.NOTIFICATION_CHANNEL_NAME
import io.myproxy.myopenproxy.utils.Constants.NOTIFICATION_ID
import io.myproxy.myopenproxy.utils.SshStatus
import org.greenrobot.eventbus.EventBus

class SSHelperService : Service() {
    /**
     * Assigned in onStartCommand; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: SSHelperApplication

    /**
     * Binding is not supported, so clients can only start this service.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Other code can call this through app.helperService. An empty IP posts LEVEL_CONNECTING and
     * any other value posts LEVEL_CONNECTED.
     */
    fun updateNotification() {
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val currentIp = app.currentIPAddress
        val notification = this.notification
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // adds no second channel, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_NAME, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE
            )
            mNotificationManager.createNotificationChannel(channel)
        }

        // notify and startForeground share NOTIFICATION_ID, so the foreground notification is
        // replaced in place rather than duplicated.
        mNotificationManager.notify(NOTIFICATION_ID, notification)
        // The notification getter runs again here and builds a second Notification from a fresh
        // read of the IP.
        startForeground(NOTIFICATION_ID, this.notification)

        if (currentIp.isEmpty()) {
            EventBus.getDefault().post(ConnectionStatusSshEvent(SshStatus.ConnectionStatus.LEVEL_CONNECTING))
        } else {
            EventBus.getDefault().post(ConnectionStatusSshEvent(SshStatus.ConnectionStatus.LEVEL_CONNECTED))
        }
    }

    /**
     * Each read builds a new Notification. With an empty IP the text is the app name, then " is ",
     * then the not-connected string.
     */
    private val notification: Notification
        get() {
            val currentIp = app.currentIPAddress
            val showStatus = getString(R.string.app_name) + " is " +
                    getString(if (currentIp.isEmpty()) R.string.status_not_connected else R.string.status_running)

            val notifyIntent = Intent(this, MainActivity::class.java)
            notifyIntent.action = Intent.ACTION_VIEW
            // Tapping the notification brings an existing MainActivity to the front and clears
            // activities above it, instead of stacking a new copy.
            notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

            val pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0)
            val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_NAME)

            builder.setContentText(showStatus)
            builder.setContentIntent(pendingIntent)
            builder.setSmallIcon(R.drawable.ic_notification)

            return builder.build()
        }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Throws ClassCastException if the application class is not SSHelperApplication.
        app = application as SSHelperApplication
        app.helperService = this
        // Runs on every start command, so a repeated startService restarts the servers again.
        app.restartServers(true)

        updateNotification()

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Depends on app having been set by onStartCommand.
        app.controlServer(false)
    }
}
