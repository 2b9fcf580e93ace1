/*
 * Holds one detected installation: its directory, major and minor version, short name, hive and
 * wave. Value equality and hashing use all six fields, so equal instances collapse in hash sets
 * and as map keys. toString joins those fields with decoded labels taken from a nine-entry table,
 * which is built in two segments with keys 39 and 73.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * All six constructor properties are read-only. Only path, shortName, hive and wave are visible
 * outside the class, while both version numbers stay private.
 */
internal class VisualStudioInstance(
    public final val path: File,
    private final val vsVersion: Int,
    private final val vsVersionMinor: Int,
    public final val shortName: String,
    public final val hive: String,
    public final val wave: Int
) {
    override fun toString(): String {
        // Labels and fields alternate in a fixed order. The label indexes (4, 3, 8, 0, 5, 7)
        // follow decoding order, not the order of the fields.
        return StringBuilder()
            .append(strings[4])
            .append(this.path)
            .append(strings[3])
            .append(this.vsVersion)
            .append(strings[8])
            .append(this.vsVersionMinor)
            .append(strings[0])
            .append(this.shortName)
            .append(strings[5])
            .append(this.hive)
            .append(strings[7])
            .append(this.wave)
            .append("")
            .toString()
    }

    override fun hashCode(): Int {
        // Each field is folded in with multiplier 31, in the same order that equals compares them.
        // If only vsVersion is 17 and every other field hashes to 0, the result is 17 * 31^4 =
        // 15699857. Larger values wrap silently in Int arithmetic.
        var result = (this.path.hashCode() * 31 + this.vsVersion.hashCode()) * 31 + this.vsVersionMinor.hashCode()
        result = (result * 31 + this.shortName.hashCode()) * 31 + this.hive.hashCode()
        return result * 31 + this.wave.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // The same reference returns true at once. Otherwise the other object must be a
        // VisualStudioInstance with all six fields equal. path is compared with File.equals, which
        // compares abstract pathnames, not resolved files.
        if (this !== other) {
            if (other is VisualStudioInstance) {
                if (this.path == other.path
                    && this.vsVersion == other.vsVersion
                    && this.vsVersionMinor == other.vsVersionMinor
                    && this.shortName == other.shortName
                    && this.hive == other.hive
                    && this.wave == other.wave
                ) {
                    return true
                }
            }
            return false
        } else {
            return true
        }
    }

    private companion object {
        val strings: Array<String> = decodeStrings()

        // Decodes the encoded string constants in two segments.
        private fun decodeStrings(): Array<String> {
            // Nine slots are filled across two segments, starting with chunks of 12 and 7
            // characters. toString reads every index except 1, 2 and 6.
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var source = ""
            var length = "".length
            var chunkLength = 12
            var position = -1
            outer@ while (true) {
                var key = 39
                position++
                var chunk = source.substring(position, position + chunkLength)
                var segment = -1
                while (true) {
                    val value = decode(key, prepareChars(chunk))
                    if (segment == 0) {
                        decoded[count++] = value
                        position += chunkLength
                        if (position >= length) {
                            @Suppress("UNCHECKED_CAST")
                            return decoded as Array<String>
                        }
                        chunkLength = source[position].code
                    } else {
                        decoded[count++] = value
                        position += chunkLength
                        if (position < length) {
                            chunkLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        length = "".length
                        chunkLength = 7
                        position = -1
                    }
                    // The switch to key 73 happens both after leaving the first segment and after
                    // each later chunk. The second segment therefore keeps one key throughout.
                    key = 73
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    segment = 0
                }
            }
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // At index 2, mask 22 with key 39 gives 39 xor 22 = 49. At index 0 of the second
                // segment, key 73 xor mask 64 gives 9.
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 108
                    2 -> 22
                    3 -> 62
                    4 -> 99
                    5 -> 98
                    else -> 23
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
