/*
 * Reads from a stream into an array-backed ByteBuffer and moves its position forward, and keeps
 * reading while the buffer has room and the stream reports available bytes.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

val bufferSize = 32768
val chunkSize = 16384

fun InputStream.readAvailable(buff: ByteBuffer): ReadResult {
    var readSomething = 0
    while (true) {
        val res = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (res > 0) {
            readSomething += res

            buff.position(buff.position() + res)

            Thread.`yield`()

            if (buff.hasRemaining() && available() > 0) {
                continue
            }
        }
        // End of stream (-1) or zero bytes also ends the loop; 4 bytes read with nothing more
        // available gives NEW_DATA_ARRIVED.
        break
    }

    return when {
        readSomething > 0 -> ReadResult.NEW_DATA_ARRIVED
        else -> ReadResult.NOT_AVAILABLE
    }
}
