/*
 * Wraps an fR value and reads an integer and a text value from it, using keys taken from a static
 * string table. Versions are ordered only by that integer. Equality and hashing both defer to the
 * wrapped value, so two instances are equal exactly when their fR values are equal. The companion
 * builds the table once, when it initializes, before any property can be read.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class AppVersion(val version: fR) {

    /**
     * True only for a positive major; zero or a negative value gives false. Each call reads major
     * again.
     */
    fun hasMajor(): Boolean = major > 0

    /**
     * Recomputed from version with table entry 0 on every access; nothing is cached.
     */
    val major: Int get() {
        return version
            .a(strings[0])
            .getInt()
    }

    /**
     * Uses table entry 2 and, like major, is read fresh on each access.
     */
    val label: String get() {
        return version
            .a(strings[2])
            .getString()
    }

    /**
     * Only major is compared, so two versions with equal majors are never older than each other,
     * even when equals says they differ.
     */
    fun isOlderThan(other: AppVersion): Boolean {
        return major < other.major
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AppVersion
        return version == other.version
    }

    override fun hashCode(): Int = version.hashCode()

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table used by this class
        private fun buildStrings(): Array<String> {
            // Each chunk in encoded is preceded by a char whose code gives the chunk's length. pos
            // steps past the chunk and then reads the next length char. When the first source runs
            // out, the loop switches to a second source with key 55 and phase 0. It returns once
            // that source is consumed.
            val result = Array(4) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u000b'
            var pos = -1
            data@ while (true) {
                var key = 113
                pos++
                var chunk = encoded.substring(pos, pos + chunkLength.code)
                var phase = -1
                while (true) {
                    val decoded = decodeString(key, toXorChars(chunk))
                    if (phase == 0) {
                        result[count++] = decoded
                        pos += chunkLength.code
                        if (pos >= length) {
                            return result
                        }
                        chunkLength = encoded[pos]
                    } else {
                        result[count++] = decoded
                        pos += chunkLength.code
                        if (pos < length) {
                            chunkLength = encoded[pos]
                            continue@data
                        }
                        encoded = ""
                        length = encoded.length
                        chunkLength = '\u0004'
                        pos = -1
                    }
                    key = 55
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength.code)
                    phase = 0
                }
            }
        }
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-char chunk gets an extra XOR with ']' before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor ']'.code).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                val length = chars.size
                if (length <= index) break
                val c = chars[index]
                // The mask repeats every 7 positions; index 8 uses 8 % 7 = 1, which picks 'o'.
                // Each char is XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 'h'
                    1 -> 'o'
                    2 -> '\u0001'
                    3 -> '\u001E'
                    4 -> '4'
                    5 -> 'W'
                    else -> ']'
                }
                chars[index] = (c.code xor (key xor mask.code)).toChar()
                index++
            }
            return java.lang.String(chars).intern();
        }
    }
}
