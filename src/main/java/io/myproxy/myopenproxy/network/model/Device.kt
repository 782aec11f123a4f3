/*
 * Holds one device as Gson reads it, with JSON uniq_ident mapped onto id.
 */
package io.myproxy.myopenproxy.network.model

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("uniq_ident")
    val id: String,
    val name: String,
    val status: Boolean,
    val last_connect: String)
