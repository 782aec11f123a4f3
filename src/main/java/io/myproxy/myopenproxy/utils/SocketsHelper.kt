/*
 * Raw socket helpers. getBytes does one blocking read of at most 4096 bytes and returns an empty
 * array at end of stream. sendBytes skips empty arrays and flushes.
 */
package io.myproxy.myopenproxy.utils

import java.io.InputStream
import java.net.Socket

fun Socket.waitForBytes(): ByteArray = inputStream.getBytes()

fun InputStream.getBytes(): ByteArray {
    val tempArray = ByteArray(1024 * 4)
    val bytesRead = read(tempArray)

    return if (bytesRead > 0) tempArray.copyOfRange(0, bytesRead) else ByteArray(0)
}

fun Socket.sendBytes(bytes: ByteArray) {
    if (bytes.isEmpty()) {
        return
    }

    outputStream.write(bytes)
    outputStream.flush()
}
