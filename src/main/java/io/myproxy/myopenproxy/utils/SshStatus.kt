package io.myproxy.myopenproxy.utils

/**
 * Only holds the enum below and has no members of its own.
 */
class SshStatus {
    /**
     * Just a simple enum that wraps connection statuses for SSH.
     */
    enum class ConnectionStatus {
        LEVEL_CONNECTING,
        LEVEL_CONNECTED,
        LEVEL_NOT_CONNECTED
    }
}
