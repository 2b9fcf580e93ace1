/*
 * Describes one installed instance by its folder, major and minor version, short name, hive and
 * wave, and gives it value semantics over all six fields. The two version numbers are private, so
 * outside code sees them only through toString, equals and hashCode. toString labels each field
 * with text from a nine-slot companion table, filled once on first use by two unpack calls whose
 * parts pass through prepare and decode.
 */
package com.jetbrains.toolbox

import java.io.File

internal class VisualStudioInstance {
    constructor(path: File, vsVersion: Int, vsVersionMinor: Int, shortName: String, hive: String, wave: Int) {
        this.path = path
        this.vsVersion = vsVersion
        this.vsVersionMinor = vsVersionMinor
        this.shortName = shortName
        this.hive = hive
        this.wave = wave
    }

    override fun toString(): String {
        // Reads table slots 8, 6, 0, 2, 3 and 4 in that order, one before each field.
        return "${strings[8]}${path}${strings[6]}${vsVersion}${strings[0]}${vsVersionMinor}${strings[2]}${shortName}${strings[3]}${hive}${strings[4]}${wave}"
    }

    override fun hashCode(): Int {
        var result: Int = if (path != null) path.hashCode() else 0
        result = result * 31 + vsVersion.hashCode()
        result = result * 31 + vsVersionMinor.hashCode()
        result = result * 31 + if (shortName != null) shortName.hashCode() else 0
        result = result * 31 + if (hive != null) hive.hashCode() else 0
        // Folds the fields from left to right with factor 31; the Int fields add their own value
        // because an Int hashes to itself.
        result = result * 31 + wave.hashCode()
        return result
    }

    override fun equals(`obj`: Any?): Boolean {
        if (this === `obj`) {
            return true
        }
        if (`obj` !is VisualStudioInstance) {
            return false
        }
        val that: VisualStudioInstance = `obj` as VisualStudioInstance
        if (if (this.path != null) (this.path != that.path) else that.path != null) {
            return false
        }
        if (this.vsVersion != that.vsVersion) {
            return false
        }
        if (this.vsVersionMinor != that.vsVersionMinor) {
            return false
        }
        if (this.shortName != that.shortName) {
            return false
        }
        if (this.hive != that.hive) {
            return false
        }
        // Both branches give false when the waves differ and true when they match.
        return if (this.wave != that.wave) false else (this.wave == that.wave)
    }

    private val vsVersion: Int

    private val vsVersionMinor: Int

    val path: File

    val shortName: String

    val hive: String

    val wave: Int

    companion object {
        private val strings: Array<String?> = arrayOfNulls<String>(9).also { result ->
            val next = unpack("", 17, 37, result, 0)
            unpack("", 9, 24, result, next)
        }

        // Splits a packed string into length-prefixed parts and decodes each part with the given key
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                into[count++] = decode(key, prepare(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                // Each later part's length is the code of the character at the current position,
                // and the position then moves past that character.
                length = packed[pos].code
                pos++
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 124
                    1 -> 106
                    2 -> 9
                    3 -> 94
                    4 -> 78
                    5 -> 106
                    else -> 37
                }
                // Combines the key with the mask for this position, so index 0 with key 37 flips
                // each char by 124 xor 37 = 89.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
