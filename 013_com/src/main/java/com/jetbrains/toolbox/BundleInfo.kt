/*
 * Holds five bundle strings as an immutable value, with `equals`, `hashCode` and `copy` generated
 * over all five. `toString` is overridden to print each field after a label taken from a ten-slot
 * string table. That table is decoded once, when the companion initializes, using the same
 * two-block, length-prefixed scheme and XOR mask cycle as the file cache. Only the keys and masks
 * differ.
 */
package com.jetbrains.toolbox

data class BundleInfo(val bundleName : String, val bundleIdentifier : String, val version : String, val targetLocation : String, val iconFilePath : String) {
    /**
     * Fields are appended in declaration order, but their labels come from table entries 0, 4, 2,
     * 3 and 6 in that order, not consecutive slots.
     */
    override fun toString(): String {
        val accumulator = StringBuilder()
        accumulator.append(strings[0])
        accumulator.append(bundleName)
        accumulator.append(strings[4])
        accumulator.append(bundleIdentifier)
        accumulator.append(strings[2])
        accumulator.append(version)
        accumulator.append(strings[3])
        accumulator.append(targetLocation)
        accumulator.append(strings[6])
        accumulator.append(iconFilePath)
        accumulator.append("")
        return accumulator.toString()
    }

    companion object {
        private val strings : Array<String> = decodeStrings()

        // Decodes the encoded string table: two blocks of length-prefixed entries.
        private fun decodeStrings(): Array<String> {
            // Ten slots cap the total entries across both blocks; a slot that is never filled
            // stays null despite the cast.
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 0x17
            var key = 63
            var index = -1
            var lastBlock = false
            while (true) {
                index++
                decoded[count++] = decode(key, prepare(data.substring(index, index + chunk)))
                index += chunk
                // The character just past a chunk gives the next chunk's length; once a block is
                // exhausted, the loop switches to the second block's own length and key.
                if (index < length) {
                    chunk = data[index].code
                    continue
                }
                if (lastBlock) break
                data = ""
                length = data.length
                chunk = 7
                key = 58
                index = -1
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Single-character entries are flipped once more before the positional decode; longer ones
         * are left as they are.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        /**
         * Same positional scheme as the file cache, but with its own masks, so the two tables are
         * not interchangeable.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 20
                    1 -> 122
                    2 -> 48
                    3 -> 107
                    4 -> 89
                    5 -> 83
                    else -> 27
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
