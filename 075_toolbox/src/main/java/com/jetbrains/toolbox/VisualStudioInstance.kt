/*
 * VisualStudioInstance records a File path, a major and a minor version number, a short name, a
 * hive and a wave. The class is internal and the two version fields are private, so other code
 * reaches them only through toString, equals and hashCode. All three of these cover the six
 * constructor fields in declaration order. toString labels the fields with six entries of a
 * nine-entry table, which the companion decodes once.
 */
package com.jetbrains.toolbox

import java.io.File

internal class VisualStudioInstance(val path: File, private val vsVersion: Int, private val vsVersionMinor: Int, val shortName: String, val hive: String, val wave: Int) {
    override fun toString(): String {
        return "${strings[4]}${path}${strings[7]}${vsVersion}${strings[8]}${vsVersionMinor}${strings[0]}${shortName}${strings[6]}${hive}${strings[3]}${wave}"
    }

    override fun hashCode(): Int {
        // Five nested multiply-by-31 steps fold the six field hashes in declaration order, and Int
        // overflow wraps silently.
        return ((((path.hashCode().times(31)+vsVersion.hashCode()).times(31)+vsVersionMinor.hashCode()).times(31)+shortName.hashCode()).times(31)+hive.hashCode()).times(31)+wave.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this===other||(other is VisualStudioInstance&&path==other.path&&vsVersion==other.vsVersion&&vsVersionMinor==other.vsVersionMinor&&shortName==other.shortName&&hive==other.hive&&wave==other.wave)
    }

    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character segment gets this extra XOR with 0x31 before decode runs.
                chars[0] = chars[0].code.xor(0x31).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = chars[i].code.xor(when(i % 7) {
                    0 -> 0x74
                    1 -> 0x32
                    2 -> 0x3a
                    3 -> 0x12
                    4 -> 0x45
                    5 -> 0x30
                    else -> 0x31
                } xor key).toChar()
            }
            return String(chars).intern()
        }

        // Decoded string table, read from two length-prefixed sources
        private val strings = run {
            val N = 9
            val result = Array<String?>(N) { null }
            var i = 0
            var s = ""
            var p = -1
            var j = s.length
            var e = 12
            loop1@while (true) {
                var n = 36
                var end = -1
                // While end is -1 the first source is read with key 36, and continue@loop1 resets
                // n and end for each later segment there. When it is used up, the source is
                // swapped, n becomes 0x62 and end becomes 0. Every later segment is then stored
                // until p passes the end of the second source, and break@loop1 returns the
                // nine-entry result.
                while (true) {
                    val t = ++p
                    val s0 = s.substring(t, t + e)
                    val s1 = decode(n, toXorChars(s0))
                    when (end) {
                        0 -> {
                            result[i++] = s1
                            p += e
                            if (p >= j) break@loop1
                            e = s[p].code
                        }
                        else -> {
                            result[i++] = s1
                            p += e
                            when {
                                p < j -> {
                                    e = s[p].code
                                    continue@loop1
                                }
                                else -> {
                                    s = ""
                                    j = s.length
                                    e = 12
                                    p = -1
                                }
                            }
                        }
                    }
                    n = 0x62
                    end = 0
                }
            }
            result
        }

    }
}
