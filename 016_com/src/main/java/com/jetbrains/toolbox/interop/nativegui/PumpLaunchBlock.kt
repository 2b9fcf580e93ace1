/*
 * A suspend block that passes one mk request, together with the pump's sender and session, to
 * TrayBootstrap.handleMessage. Any Throwable is caught and handed, with decoded constant 1, to
 * W8.i.d, so a failure never leaves the coroutine.
 */
package com.jetbrains.toolbox.interop.nativegui

import app.records.mk
import kotlinx.coroutines.CoroutineScope
import org.tinylog.a.W8

internal class PumpLaunchBlock(private val pump: NativePump, private val request: mk) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The !! throws when the pump has no session, and that exception is caught below like
            // any other failure.
            TrayBootstrap.handleMessage(pump.getSender(), request, pump.getSession()!!)
        } catch (e: Throwable) {
            W8.i.d(e, strings[1])
        }
    }

    // String constants are kept XOR-encoded and decoded on first use.
    object strings {
        /**
         * Two blobs, one with first length 47 and key 9 and one with first length 3 and key 69,
         * are joined in order, so the second blob's constants take the indexes after the first's.
         */
        private val values: Array<String> = (decodeChunks("", 47, 9) + decodeChunks("", 3, 69)).toTypedArray()

        operator fun get(index: Int): String = values[index]

        private fun decodeChunks(blob: String, firstLength: Int, key: Int): List<String> {
            val decoded = ArrayList<String>()
            var length = firstLength
            var index = -1
            while (true) {
                index++
                decoded.add(xorDecode(key, toChars(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) {
                    return decoded
                }
                length = blob[index].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The masks repeat every 7 positions; with key 9, position 0 is XORed by 9 xor 108
                // = 101.
                val mask = when (i % 7) {
                    0 -> 108
                    1 -> 65
                    2 -> 56
                    3 -> 75
                    4 -> 8
                    5 -> 100
                    else -> 109
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
