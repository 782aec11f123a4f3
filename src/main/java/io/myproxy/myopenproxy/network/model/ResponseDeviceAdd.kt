/*
 * Reply from adding or renaming a device; error may be null.
 */
package io.myproxy.myopenproxy.network.model

data class ResponseDeviceAdd(
    val status: String,
    val error: String?
)
