/*
 * Account sent on register and returned as profile; snake_case JSON names map to camelCase.
 */
package io.myproxy.myopenproxy.network.model

import com.google.gson.annotations.SerializedName

data class User(
    val username: String,
    val email: String,
    val password: String,
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String)
