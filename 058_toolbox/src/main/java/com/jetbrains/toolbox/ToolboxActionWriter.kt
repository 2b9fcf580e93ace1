/*
 * Writes one entry for a VersionSelector into a ConfigStore. The entry carries the selector's
 * descriptor name and path, plus one of two string-table values chosen by its readOnly flag. The
 * table is built once, at class load: a packed literal is cut into chunks, the first with a fixed
 * length of 6 and each later one preceded by a length character, and each chunk is decoded with a
 * rotating XOR.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ToolboxActionWriter(val owner: VersionSelector) : Lambda<Unit>(1), (ConfigStore) -> Unit {
    override fun invoke(config: ConfigStore) {
        // readOnly true selects strings[0] and false selects strings[2]. All three owner fields
        // are read at call time, not at construction.
        config.setEntry(this.owner.descriptorName, this.owner.descriptorPath, if (this.owner.readOnly) strings[0] else strings[2])
    }

    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            val length = packed.length
            // Example: with a first chunk of 6, the first string is characters 0 to 5. Character 6
            // gives the next length n, and the next string is characters 7 to 6 + n.
            var chunk = 6
            var pos = -1
            // Each chunk is prefixed by its length; the first length is fixed.
            while (true) {
                pos++
                result[index++] = decode(9, mask(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                // Reading the length here and skipping it with the pos++ at the top of the loop
                // keeps length characters out of the decoded strings.
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Single-character strings get an extra XOR before decoding.
        private fun mask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x2f).toChar()
            }
            return cs
        }

        // Undoes the rotating XOR encoding of the string table.
        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val k = when (i % 7) {
                    0 -> 18
                    1 -> 94
                    2 -> 52
                    3 -> 24
                    4 -> 94
                    5 -> 83
                    else -> 47
                }
                cs[i] = (cs[i].code xor (key xor k)).toChar()
            }
            // The XOR value for position i is 9 xor the table entry for i % 7, so the pattern
            // repeats every seven characters.
            return String(cs).intern()
        }
    }
}
