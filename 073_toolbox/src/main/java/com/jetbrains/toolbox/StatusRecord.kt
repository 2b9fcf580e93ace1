/*
 * Carries one status snapshot as a SealedOutcome with value semantics: a nullable enabled flag,
 * name, version, path, url and a size. equals compares all six fields, and hashCode folds them
 * with the 31 multiplier, treating nulls as 0. toString joins the fields with labels from a
 * six-entry table that the companion decodes once at load. That table is filled from two blobs
 * whose segments land in consecutive slots.
 */
package com.jetbrains.toolbox

class StatusRecord(private val enabled: kotlin.Boolean?, val name: kotlin.String?, private val version: kotlin.String?, private val path: kotlin.String?, private val url: kotlin.String?, private val size: kotlin.Long) : SealedOutcome() {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Two encoded blobs, each a run of length-prefixed segments
        private fun decodeStrings(): Array<String> {
            val out = arrayOfNulls<String>(6)
            val next = decodeSegments("", 25, 84, out, 0)
            decodeSegments("", 7, 112, out, next)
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
                // Each segment's length is the char code stored just before it. With firstLength
                // 25, the first segment spans indices 0 to 24, index then lands on 25, whose char
                // gives the next length, and reading resumes at 26.
                length = blob[index].code
            }
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 90
                    1 -> 10
                    2 -> 57
                    3 -> 100
                    4 -> 10
                    5 -> 72
                    else -> 112
                }
                // The mask repeats every seven characters and is combined with the key before the
                // XOR, so position 9 uses key xor 57.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): kotlin.String = strings[0] + enabled + strings[5] + name + strings[4] + version + strings[2] + path + strings[3] + url + strings[1] + size + ""

    override fun hashCode(): kotlin.Int {
        var result = enabled?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (version?.hashCode() ?: 0)
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        return result
    }

    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is StatusRecord) return false
        return enabled == other.enabled && name == other.name && version == other.version && path == other.path && url == other.url && size == other.size
    }
}
