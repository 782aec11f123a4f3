/*
 * Answers only the boot-completed broadcast, starting BootServiceStarter as a foreground service
 * so it may run while the app is in the background.
 */
package io.myproxy.myopenproxy.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Starts BootServiceStarter once the phone has booted; the service's own checks decide the rest.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            ContextCompat.startForegroundService(context, Intent(context, BootServiceStarter::class.java))
        }
    }
}
