/*
 * Shared preference keys, the foreground notification id and channel, and the API base URL.
 * Renaming a key string leaves values saved under the old key unread.
 */
package io.myproxy.myopenproxy.utils

object Constants {
    const val PREFS_IS_REBOOT_NEEDED = "is_reboot_needed"
    const val PREFS_IS_REBOOT_POPUP_DISMISSED = "is_reboot_popup_dismissed"

    const val PREF_PROFILE = "profile"
    const val PREF_API_TOKEN = "api_token"
    const val PREF_START_ON_BOOT = "start_on_boot"

    const val NOTIFICATION_ID = 345
    const val NOTIFICATION_CHANNEL_NAME = "channel_active_connection"

    const val BASE_URL_API = "https://api.service.example/"
}
