/*
 * Writes the owning ToolboxEntry's properties into an fR writer under the second entry of a
 * two-string table, and writes nothing else. The companion decodes the table once in its init
 * block, before any instance method can read it.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal class SettingsWriter2(private val `this$0`: ToolboxEntry) : Lambda<Unit>(1), (fR) -> Unit {
    override fun invoke(config: fR) {
        writeSettings(config)
    }

    fun writeSettings(r: fR) {
        // The value from access$getProperties goes straight to the writer's a overload, with no
        // conversion here.
        r.a(strings[1], ToolboxEntry.`access$getProperties`(`this$0`))
    }

    companion object {
        private val strings: Array<String>

        // Each chunk of the packed table is prefixed by the length of the next one
        init {
            val result = Array<String>(2) { "" }
            var count = 0
            val packed = ""
            val length = "".length
            // The first chunk's length is seeded as 9. Each later length is read from the char
            // after the previous chunk.
            var chunkLength = '\t'.code
            var offset = -1
            while (true) {
                offset++
                val decoded = decryptString(43, prepareChars(packed.substring(offset, offset + chunkLength)))
                // count advances once per chunk, so the number of chunks must not exceed the two
                // result slots.
                result[count++] = decoded
                offset += chunkLength
                if (offset >= length) break
                chunkLength = packed[offset].code
            }
            strings = result
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only single-char chunks get this extra XOR with 5.
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 42
                    2 -> 81
                    3 -> 85
                    4 -> 68
                    5 -> 17
                    else -> 5
                }
                // With key 43 at index 0, the applied value is 43 xor 95 = 116.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
