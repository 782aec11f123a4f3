/*
 * Login reply mapping JSON access_token and token_type onto camelCase fields.
 */
package io.myproxy.myopenproxy.network.model

import com.google.gson.annotations.SerializedName

data class Token(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_type")
    val tokenType: String
)
