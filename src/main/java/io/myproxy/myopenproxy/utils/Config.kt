package io.myproxy.myopenproxy.utils

/**
 * Constants here are compile-time values, inlined wherever they are used.
 */
object Config {
    object SshServer {
        // The logging level for the SSH server
        const val logLevel = 1
    }
}
