/*
 * Describes a named target as a SealedOutcome. Its enabled flag, host and user default to false or
 * null, so only name is required. Equality and hashing cover all four fields, with enabled hashed
 * as 1 or 0 and null strings as 0. toString labels the fields with entries of a five-entry table
 * that is decoded once when the companion loads.
 */
package com.jetbrains.toolbox

class TargetSetting(val name: kotlin.String, private val enabled: kotlin.Boolean = false, private val host: kotlin.String? = null, private val user: kotlin.String? = null) : SealedOutcome() {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Two encoded blobs, each a run of length-prefixed segments
        private fun decodeStrings(): Array<String> {
            val out = arrayOfNulls<String>(5)
            val next = decodeSegments("", 7, 119, out, 0)
            // The index returned by the first pass is the start slot for the second, so both blobs
            // share out without overlap.
            decodeSegments("", 15, 15, out, next)
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        private fun decodeSegments(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                out[count++] = decode(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                length = blob[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 12
                    2 -> 84
                    3 -> 27
                    4 -> 96
                    5 -> 63
                    else -> 53
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): kotlin.String = strings[2] + name + strings[1] + enabled + strings[3] + host + strings[0] + user + ""

    override fun hashCode(): kotlin.Int {
        var result = name.hashCode()
        // Two settings that differ only in enabled get hashes that differ by 961, which is 31
        // squared times 1, because two more fields are folded in after this one.
        result = 31 * result + (if (enabled) 1 else 0)
        result = 31 * result + (host?.hashCode() ?: 0)
        result = 31 * result + (user?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is TargetSetting) return false
        return name == other.name && enabled == other.enabled && host == other.host && user == other.user
    }
}
