/*
 * EventBus payload carrying an SSH connection status to its subscribers.
 */
package io.myproxy.myopenproxy.utils

class ConnectionStatusSshEvent(val status: SshStatus.ConnectionStatus)
