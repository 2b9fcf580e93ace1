/*
 * Holds a check source and a list of app entries, sums their sizes, and gives value semantics:
 * equals and hashCode both use exactly source and entries, so two sets with equal parts behave the
 * same as map keys. toString joins the fields with fixed pieces from a four-slot companion table,
 * which two unpack calls fill when the companion is initialized.
 */
package com.jetbrains.toolbox

class PatchSet {
    constructor(source: Checks, entries: List<AppInfoLite>) {
        this.source = source
        this.entries = entries
    }

    /**
     * Adds each entry's byte size into a Long; an empty list yields 0.
     */
    fun totalSize(): Long {
        var total: Long = 0
        for (entry in entries) {
            total += entry.getSizeBytes()
        }
        return total
    }

    override fun toString(): String {
        return "${strings[3]}${source}${strings[0]}${entries}"
    }

    override fun hashCode(): Int {
        var result: Int = if (source != null) source.hashCode() else 0
        // Combines the two hashes as source hash times 31 plus entries hash, so hashes 2 and 5
        // give 67.
        result = result * 31 + if (entries != null) entries.hashCode() else 0
        return result
    }

    override fun equals(`obj`: Any?): Boolean {
        if (this === `obj`) {
            return true
        }
        if (`obj` !is PatchSet) {
            return false
        }
        val that: PatchSet = `obj` as PatchSet
        // Source is compared first, and entries decide the result only once the sources are equal.
        return if (this.source != that.source) false else this.entries == that.entries
    }

    val source: Checks

    val entries: List<AppInfoLite>

    companion object {
        private val strings: Array<String?> = arrayOfNulls<String>(4).also { result ->
            val next = unpack("", 10, 24, result, 0)
            unpack("", 7, 109, result, next)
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
                length = packed[pos].code
                pos++
            }
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 11
                    1 -> 83
                    2 -> 122
                    3 -> 124
                    4 -> 82
                    5 -> 15
                    else -> 93
                }
                // Each char is flipped with the key combined with a mask that repeats every seven
                // positions, so index 8 uses the mask for index 1, which is 83.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
