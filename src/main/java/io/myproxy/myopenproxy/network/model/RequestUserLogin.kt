/*
 * Holds a username and password pair as two plain strings.
 */
package io.myproxy.myopenproxy.network.model

data class RequestUserLogin(
    val username: String,
    val password: String)
