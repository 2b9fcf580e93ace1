/*
 * Holds a name and version pair, plus a companion default whose name comes from a string table and
 * whose version is empty. The table is filled once when the companion initializes. It uses the
 * same two-pass, length-prefixed XOR scheme as ItemUtils, with its own keys, seeds and first chunk
 * lengths. So default exists only after that decoding has finished.
 */
package com.jetbrains.toolbox

data class VersionInfo(val name: String, val version: String) {
    companion object {
        // Encoded string table, decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        /**
         * Reading default makes the companion run decodeStrings first, and index 2 must fall
         * within the five-slot table.
         */
        val default: VersionInfo = VersionInfo(strings[2], "")

        private fun toXorChars(data: String): CharArray {
            val x = data.toCharArray()
            // Only single-character chunks get this extra XOR with 0xe.
            if (x.size < 2) {
                x[0] = (x[0].toInt() xor 0xe).toChar()
            }
            return x
        }

        private fun xorString(r: Int, c: CharArray): String {
            for (i in c.indices) {
                val k = when (i % 7) {
                    0 -> 2
                    1 -> 56
                    2 -> 15
                    3 -> 21
                    4 -> 46
                    5 -> 56
                    else -> 14
                }
                c[i] = (c[i].toInt() xor (r xor k)).toChar()
            }
            return (String(c) as java.lang.String).intern()
        }

        /**
         * The table holds five entries, so a sixth decoded entry would go past its end and throw.
         */
        private fun decodeStrings(): Array<String> {
            val table = Array(5) { "" }
            var count = 0
            var packed = ""
            var length = packed.length
            var chunk = 10
            var seed = 99
            var second = false
            var index = -1
            while (true) {
                index++
                table[count++] = xorString(seed, toXorChars(packed.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    // every further entry is preceded by its length
                    chunk = packed[index].toInt()
                    continue
                }
                if (second) {
                    break
                }
                second = true
                packed = ""
                length = packed.length
                chunk = 7
                seed = 83
                index = -1
            }
            return table
        }
    }

}
