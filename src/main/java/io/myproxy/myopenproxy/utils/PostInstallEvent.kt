/*
 * Empty marker class; its type alone identifies the event.
 */
package io.myproxy.myopenproxy.utils

class PostInstallEvent
