// Stand-in for the Anko helpers (org.jetbrains.anko), which no registry here serves: only the
// calls this app makes, written from its callers, on top of the platform's Intent and AlertDialog.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View

/**
 * Takes no extras, unlike Anko's intentFor, which accepts key-value pairs to put in the Intent.
 */
inline fun <reified T : Activity> Context.intentFor(): Intent = Intent(this, T::class.java)

inline fun <reified T : Activity> Context.startActivity() = startActivity(intentFor<T>())

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

class AlertBuilder(context: Context) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
    var customView: View? = null

    fun positiveButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.setView(customView).show()
}

fun Context.alert(message: String, title: String) =
    AlertBuilder(this).apply { builder.setMessage(message).setTitle(title) }

fun Context.alert(messageResource: Int, init: AlertBuilder.() -> Unit) =
    AlertBuilder(this).apply { builder.setMessage(messageResource) }.apply(init)
