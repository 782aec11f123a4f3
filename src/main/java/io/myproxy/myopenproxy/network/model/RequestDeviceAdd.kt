/*
 * Body for both adding and renaming a device: its uid and name.
 */
package io.myproxy.myopenproxy.network.model

data class RequestDeviceAdd(
    val uid: String,
    val name: String
)
