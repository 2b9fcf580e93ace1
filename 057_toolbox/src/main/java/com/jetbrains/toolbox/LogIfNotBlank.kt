/*
 * Logs a prefixed message and fires a callback when the message passes the given Bp check.
 * Invoking it forwards to log, which runs onMessage first and then passes the prefix from the
 * companion's string table plus the message to Logger.b. The table is decoded once from
 * length-prefixed chunks by unpack, toXorChars and decodeString.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.text.Bp
import org.tinylog.kotlin.Logger

internal class LogIfNotBlank(private val blankCheck: Bp, private val onMessage: Function0<Unit>) : Lambda<Unit>(1),
    Function1<String, Unit> {

    override operator fun invoke(message: String) {
        log(message)
    }

    fun log(message: String) {
        // Messages the check rejects are dropped silently: neither the callback nor the logger
        // runs.
        if (blankCheck.b(message)) {
            onMessage()
            Logger.b(strings[0] + message)
        }
    }

    companion object {
        // Encrypted string table: length-prefixed chunks, each XOR-decoded with a key and a 7-step mask.
        @Suppress("UNCHECKED_CAST")
        private val strings = run {
            val result = arrayOfNulls<String>(2)
            // One block with key 61 and a first chunk length of 45 from '-'; of the two slots, log
            // reads only slot 0.
            unpack(result, 0, "", '-'.code, 61)
            result as Array<String>
        }

        private fun unpack(result: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var count = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(key, toXorChars(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) {
                    return count
                }
                chunkLength = encoded[offset].code
            }
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask =
                    when (index % 7) {
                        0 -> 6
                        1 -> 127
                        2 -> 43
                        3 -> 42
                        4 -> 115
                        5 -> 18
                        else -> 118
                    }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }

        private fun toXorChars(s: String): CharArray {
            return s.toCharArray().also {
                // Only a one-character chunk gets this extra XOR with 0x76 before the masked pass.
                if (it.size < 2) it[0] = (it[0].code xor 0x76).toChar()
            }
        }
    }


}
