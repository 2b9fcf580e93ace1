/*
 * Writes two named values, a boolean flag and a configuration object, into the fR writer it
 * receives. The field names come from a three-entry string table that the companion builds once.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class SettingsWriter3(private val enabled: Boolean,
                               private val config: fN) : (fR) -> Unit {

    companion object {

        /**
         * This uses the same length-prefixed chunk scheme. The first length is the code of the
         * backspace character, 8. Each later length is read from the character after the previous
         * chunk.
         */
        private val paramNames: Array<String> = run {
            val table = Array(3) { "" }
            var index = 0
            val packed = ""
            val length = packed.length
            var chunk = '\b'.code
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(60, prepare(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = packed[pos].code
            }
            table
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character chunk is XORed with 0x74 (116), the same value as decode's mask at
            // index six.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        // Undoes the per-position XOR masking applied to embedded strings.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 28
                    1 -> 15
                    2 -> 74
                    3 -> 52
                    4 -> 87
                    5 -> 19
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    override fun invoke(w: fR) {
        // Only table entries 2 and 0 are used, and the flag is written before the config.
        w.a(paramNames[2], enabled)
        w.a(paramNames[0], config)
    }
}
