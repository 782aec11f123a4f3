/*
 * Reads JSON detail into message; typed Any, so Gson keeps whatever shape arrives.
 */
package io.myproxy.myopenproxy.network.model

import com.google.gson.annotations.SerializedName

data class ValidationError(
    @SerializedName("detail")
    val message: Any
)
