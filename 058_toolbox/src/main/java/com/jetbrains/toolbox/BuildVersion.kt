/*
 * Wraps an fR value and reads a numeric version code and a version name from it, using keys taken
 * from a string table that the companion object decodes once. Comparisons use only the version
 * code. Equality and hashing depend only on the wrapped value.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class BuildVersion(val info: fR) {

    /**
     * A version counts as present only when its code is positive, so zero or negative codes read
     * as absent.
     */
    fun hasVersion(): Boolean = this.versionCode > 0

    val versionCode: Int
        get() = getIntOr(info.a(strings[1]))


    val versionName: String
        get() = getStringOr(info.a(strings[3]))


    /**
     * Compares codes alone: two versions with equal codes are not older than each other, whatever
     * their names.
     */
    fun isOlderThan(other: BuildVersion): Boolean = this.versionCode < other.versionCode


    override fun equals(other: Any?): Boolean {
        if (this === other) return true;
        if (other == null || javaClass != other.javaClass) return false;

        other as BuildVersion

        // Equality rests on info alone, which keeps it consistent with hashCode.
        if (info != other.info) return false

        return true
    }


    override fun hashCode(): Int = info.hashCode()


    private companion object {
        val strings: Array<String>

        // Decodes the class's obfuscated string table.
        init {
            val decoded = arrayOfNulls<String>(4)
            var index = 0
            var data = ""
            var length = data.length
            var size = 4
            var key = 29
            var pos = -1
            var lastSegment = false
            while (true) {
                pos++
                decoded[index++] = decode(key, toChars(data.substring(pos, pos + size)))
                pos += size
                if (pos < length) {
                    size = data[pos].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                length = data.length
                size = 'M'.code
                key = 83
                pos = -1
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A one-character segment gets an extra XOR before the shared decode step.
                cs[0] = (cs[0].code xor 0x72).toChar()
            }
            return cs
        }

        // Each character is XORed with the key combined with a mask that repeats every seven
        // positions, and the result is interned.
        private fun decode(i: Int, cs: CharArray): String {
            val length = cs.size
            for (it in 0..<length) {
                val c = cs[it]
                val i7 = when (it % 7) {
                    0 -> 125
                    1 -> 112
                    2 -> 119
                    3 -> 114
                    4 -> 40
                    5 -> 89
                    else -> 114
                }
                cs[it] = (c.code xor (i xor i7)).toChar()
            }
            return String(cs).intern()
        }
    }
}
