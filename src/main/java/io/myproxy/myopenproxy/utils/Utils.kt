package io.myproxy.myopenproxy.utils

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.NetworkOnMainThreadException
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import io.myproxy.myopenproxy.R
import io.myproxy.myopenproxy.network.model.Device
import io.myproxy.myopenproxy.network.model.ValidationError
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.jetbrains.anko.alert
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Convert to background mode
 **/
fun <T> Single<T>.inBackground(): Single<T> {
    // Work runs on the io scheduler and results arrive on the main thread, so subscribers may
    // touch views.
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Convert to background mode
 **/
fun <T> Flowable<T>.inBackground(): Flowable<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Convert to background mode
 **/
fun Completable.inBackground(): Completable {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Get shared preferences
 **/
val Activity.prefs: SharedPreferences
    get() {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }

/**
 * Get shared preferences
 **/
val Fragment.prefs: SharedPreferences
    get() {
        return act.prefs
    }

/**
 * Get shared preferences
 **/
val Service.prefs: SharedPreferences
    get() {
        return PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }

/**
 * Get compat activity
 * */
val Fragment.act: AppCompatActivity
    get() {
        // Throws when the fragment is detached or its host is not an AppCompatActivity.
        return (activity as AppCompatActivity)
    }

/**
 * Get context
 **/
val Fragment.ctx: Context
    get() {
        // Throws when the fragment is not attached.
        return context!!
    }

/**
 * Get arguments
 **/
val Fragment.args: Bundle
    get() {
        // Throws when the fragment was created without arguments.
        return arguments!!
    }

/**
 * Show an error dialog for the given throwable
 **/
fun Activity.handleError(error: Throwable) {
    var message = error.message
    error.printStackTrace()
    when (error) {
        is HttpException -> {
            val errorBody = error.response()?.errorBody()
            val errorText = errorBody?.string()
            // errorBody.string() consumes the body, so it is read once here; the Gson parse runs
            // only when the text contains a brace, so plain-text error bodies leave the message
            // unchanged.
            if (errorBody != null && errorText != null && errorText.contains("{")) try {
                message += "\n" + Gson().fromJson(
                    errorText,
                    ValidationError::class.java
                ).message.toString()
            } catch (e: JsonParseException) {
                // Not JSON, e.g. an HTML error page: the message stays as it is
            }
        }
        is NetworkOnMainThreadException -> {
            message = "Network on main thread"
        }
    }
    val builder = alert(
        message ?: "Unknown",
        "Error"
    )
    builder.negativeButton(getString(R.string.dismiss_return)) { dialog -> dialog.dismiss() }
    // show() throws BadTokenException once the activity window is gone; the dialog is then
    // skipped.
    try {
        builder.show()
    } catch (e: WindowManager.BadTokenException) {
        e.printStackTrace()
    }
}

/**
 * Show an error dialog if the fragment is attached
 **/
fun Fragment.handleError(error: Throwable) {
    activity?.handleError(error)
}

/**
 * Get device id
 **/
val Activity.deviceId: String
    get() {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

/**
 * Get device id
 **/
val Fragment.deviceId: String
    get() {
        // Context.getDeviceId() (API 34) hides the Activity extension, so ANDROID_ID is read here
        return Settings.Secure.getString(act.contentResolver, Settings.Secure.ANDROID_ID)
    }

/**
 * Get device id
 **/
val Service.deviceId: String
    get() {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

/**
 * Get default phone name
 **/
fun getDefaultPhoneName(): String {
    return Build.MANUFACTURER + " " + Build.MODEL
}

/**
 * Toast
 **/
fun Fragment.toast(message: String) {
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
}

/**
 * Parse the body as a list; "{}" gives an empty list
 **/
inline fun <reified T> ResponseBody.toList(): List<T> {
    val body = string()
    // A body of exactly "{}" means no items; Gson would fail to read an object as a list.
    return if (body == "{}") emptyList() else Gson().fromJson<List<T>>(
        body,
        object : TypeToken<List<T>>() {}.type
    )
}

/**
 * Parse the "devices" object of the body into a list of devices
 **/
fun ResponseBody.toDevices(): List<Device> {
    val out = mutableListOf<Device>()
    // Throws JSONException when "devices" is missing or not an object. For an empty object names()
    // returns null, giving an empty list.
    val json = JSONObject(string()).getJSONObject("devices")
    val jsonArr = json.names()
    jsonArr?.let {
        for (i in 0 until jsonArr.length()) {
            // Output order follows the key order returned by names().
            val key = jsonArr.get(i).toString()
            val deviceJson = json.get(key).toString()
            out.add(Gson().fromJson(deviceJson, Device::class.java))
        }
    }
    return out
}

/**
 * Parse the body as T, with "{}" replaced by "[]"
 **/
inline fun <reified T> ResponseBody.to(): T {
    val body = string()
    // Every "{}" in the body becomes "[]", nested ones too: {"a":{}} is parsed as {"a":[]}.
    return Gson().fromJson(body.replace("{}", "[]"), T::class.java)
}
