/*
 * Processes one request from the native side inside a coroutine by passing the pump's message
 * channel, the request and the pump's transport to handleRequest. Any throwable from that call is
 * caught and logged with an entry from the string table, so a failing request never escapes
 * invoke.
 */
package com.jetbrains.toolbox.interop.nativegui

import a.mk
import org.tinylog.a.W7

/**
 * Handles one request from the native side, logging any failure.
 */
internal class NativePumpLaunch(
    private val pump: NativeMessagePump,
    private val request: mk
) {
    suspend operator fun invoke() {
        try {
            // The pump's transport must be set before this runs; if it is null, the !! throws
            // NullPointerException, and the catch below logs it like any other failure.
            handleRequest(pump.messageChannel, request, pump.transport!!)
        } catch (t: Throwable) {
            W7.i.d(t, strings[3])
        }
    }

    companion object {
        /**
         * Two decode passes with different seeds fill the four slots. The second pass starts at
         * the index the first one returns, so neither pass overwrites the other's entries.
         */
        private val strings: Array<String> = Array(4) { "" }.also { table ->
            val next = decodeStrings(table, 0, "", 47, 88)
            decodeStrings(table, next, "", 10, 50)
        }

        // Splits the blob into length-prefixed chunks and decodes each into the table
        private fun decodeStrings(table: Array<String>, start: Int, blob: String, firstLength: Int, seed: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                table[count++] = decode(seed, flip(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) {
                    return count
                }
                length = blob[index].toInt()
            }
        }

        private fun flip(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x7f).toChar()
            }
            return chars
        }

        // XORs every char with the seed and a key chosen by its position
        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 59
                    1 -> 17
                    2 -> 87
                    3 -> 127
                    4 -> 60
                    5 -> 126
                    else -> 127
                }
                chars[index] = (chars[index].toInt() xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
