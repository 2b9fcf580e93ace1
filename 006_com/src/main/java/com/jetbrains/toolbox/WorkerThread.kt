/*
 * When invoked with a coroutine scope, this runs the stored suspending block and hands anything it
 * throws to the logger, along with a message taken from a string table, instead of rethrowing it.
 * The table is built once in the companion's init by chunked XOR decoding, here with a single
 * segment and a fixed key.
 */
package com.jetbrains.toolbox

import c.a.CoroutineScope
import org.tinylog.kotlin.Logger

internal class WorkerThread constructor(private val block: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Failures of the block are logged instead of propagated
        try {
            // Because Throwable is caught, errors and the CancellationException of a cancelled
            // coroutine are also logged here, and the coroutine completes normally.
            block()
        } catch (e: Throwable) {
            Logger.c(e, strings[2])
        }

    }

    companion object {
        /**
         * Sized for three decoded entries; in this file, only entry 2 is read.
         */
        private val strings: Array<String>

        init {
            // The encoded table is split into chunks, each chunk's length stored after it
            val decoded = Array(3) { "" }
            var count = 0
            val encoded = ""
            // Only the first chunk length is fixed; each later length is the char code stored just
            // after the chunk before it.
            var chunkLength = 10
            var position = -1
            while (true) {
                position++
                decoded[count++] = decodeString(8, decodeChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                // With only one segment, running past the end of the string finishes building the
                // table.
                if (position >= encoded.length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            strings = decoded
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            // Only single-character chunks get an extra XOR before the shared decoding.
            return if (chars.size < 2) {
                chars[0] = (chars[0].code xor 84).toChar()
                chars
            } else {
                chars
            }
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0

            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }

                // There are seven constants selected by index mod 7, so index 7 reuses index 0's
                // value of 47.
                val mask = key xor when (index % 7) {
                    0 -> 47
                    1 -> 74
                    2 -> 16
                    3 -> 30
                    4 -> 46
                    5 -> 63
                    else -> 84
                }
                chars[index] = (chars[index].code xor mask).toChar()
                ++index
            }
        }

    }

}
