/*
 * Writes a payload and a boolean flag into a target object under two keys from a message table
 * built once in the companion. The payload is cast to ZgR on every call. A payload of another type
 * is therefore accepted at construction and fails with ClassCastException only when invoked.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga
import kotlin.jvm.internal.Lambda

internal class FlagWriter(private val payload: Zga, private val flag: Boolean) : Lambda<Unit>(1), Function1<Zga, Unit> {
    companion object {
        // Decodes the obfuscated message table.
        private val messages: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 6
            var index = -1
            while (true) {
                index++
                result[count++] = decode(50, unmask(data.substring(index, index + chunk)))
                index += chunk
                if (index >= length) {
                    break
                }
                chunk = data[index].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks are altered here, by xor with 0x65.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a mask repeating every 7 positions; with key 50,
         * position 1 uses 50 xor 110 = 92. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            var i = 0
            while (i < chars.size) {
                val mask = when (i % 7) {
                    0 -> 9
                    1 -> 110
                    2 -> 66
                    3 -> 115
                    4 -> 43
                    5 -> 102
                    else -> 101
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i += 1
            }
            return String(chars).intern()
        }
    }

    override operator fun invoke(target: Zga) {
        // The payload is written first, then the flag, both to the same target.
        target.Za(messages[0], this.payload as ZgR)
        target.Za(messages[1], this.flag)
    }
}
