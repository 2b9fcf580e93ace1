/*
 * Runs one pass of request handling for a NativePump. The suspending invoke reads the pump's
 * messages and its pumpHandler, then passes them, together with the BinaryTable held since
 * construction, to handleRequest. Any Throwable raised along the way is caught and logged through
 * tinylog instead of being propagated, so the caller does not see the failure. The string table is
 * decoded from two blobs in turn, and it supplies the log message.
 */
package com.jetbrains.toolbox.interop.nativegui

import app.table.BinaryTable

import c.a.Cl

internal class PumpLoop(
    private val pump: NativePump,
    private val handle: BinaryTable
) {
    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the obfuscated string table: length-prefixed chunks from two blobs, each with its own seed
        private fun buildStrings(): Array<String> {
            val array = arrayOfNulls<String>(4)
            var count = 0
            var blob = ""
            var length = blob.length
            var chunk = '\n'.code
            var pos = -1
            // The first blob is decoded with this seed; once it is used up, the loop switches to a
            // second blob that has its own seed and first-chunk length.
            var seed = 67
            // Marks that the second blob is being read, so running out of it ends the loop instead
            // of switching again.
            var lastBlob = false
            while (true) {
                pos++
                array[count++] = decode(seed, toChars(blob.substring(pos, pos + chunk)))
                pos += chunk
                // While the current blob still has characters, the one at pos gives the next
                // chunk's length.
                if (pos < length) {
                    chunk = blob[pos].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunk = '/'.code
                pos = -1
                seed = 112
                lastBlob = true
            }

            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 110
                    2 -> 117
                    3 -> 106
                    4 -> 103
                    5 -> 56
                    else -> 103
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend operator fun invoke(scope: Cl) {
        try {
            val messages = pump.messages
            // A null pumpHandler throws NullPointerException here, and the catch below logs it, so
            // handleRequest is skipped for that pass.
            val handler = pump.pumpHandler!!

            handleRequest(messages, handle, handler)
        } catch (ex: Throwable) {
            // Uses the fourth table entry as the message logged alongside the caught exception.
            org.tinylog.kotlin.Logger.error(ex, strings[3])
        }
    }
}
