/*
 * Holds a path, a major and minor version, a short name, a hive and a wave, all fixed at
 * construction. Value semantics come from equals and hashCode over all six fields. toString
 * interleaves those fields with labels decoded from a nine-entry table in the companion.
 */
package com.jetbrains.toolbox

import java.io.File

internal class VsInstance(val path: File, private val vsVersion: Int, private val vsVersionMinor: Int, val shortName: String, val hive: String, val wave: Int) {

    override fun toString(): String {
        // Each table entry used here precedes the field it labels, in the order path, major
        // version, minor version, short name, hive, wave.
        return "${strings[5]}${path}${strings[2]}${vsVersion}" +
                "${strings[1]}${vsVersionMinor}${strings[3]}${shortName}" +
                "${strings[7]}${hive}${strings[8]}${wave}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VsInstance) return false

        // Comparing every constructor field keeps equals consistent with hashCode, which folds in
        // the same six fields.
        if (path != other.path) return false
        if (vsVersion != other.vsVersion) return false
        if (vsVersionMinor != other.vsVersionMinor) return false
        if (shortName != other.shortName) return false
        if (hive != other.hive) return false
        if (wave != other.wave) return false

        return true
    }

    override fun hashCode(): Int {
        // A 31-multiplier fold: for a path hash of 1 and a vsVersion of 17, the second step gives
        // 31*1+17 = 48, and any Int overflow simply wraps.
        var result = path.hashCode()
        result = 31 * result + vsVersion.hashCode()
        result = 31 * result + vsVersionMinor.hashCode()
        result = 31 * result + shortName.hashCode()
        result = 31 * result + hive.hashCode()
        result = 31 * result + wave.hashCode()
        return result
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table from two packed blocks; each chunk is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            // The two blocks together must yield exactly nine chunks, filling the slots in reading
            // order; any more overflows the array.
            val result = arrayOfNulls<String>(9)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 4
            var offset = -1
            var seed = 13
            var lastBlock = false
            while (true) {
                offset++
                result[count++] = decrypt(seed, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                // The second block restarts at offset -1 with a 7-char first chunk and seed 80,
                // and lastBlock makes its exhaustion end the loop.
                packed = ""
                length = packed.length
                chunkLength = 7
                offset = -1
                seed = 80
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-char chunks get this pre-XOR with 7 ahead of decrypt.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 7).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 106
                    2 -> 93
                    3 -> 10
                    4 -> 20
                    5 -> 127
                    else -> 7
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
