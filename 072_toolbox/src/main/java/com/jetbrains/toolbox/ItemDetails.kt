/*
 * Holds a source context and its list of patch items as a value object. Equality and hashing come
 * from both fields, toString places them between entries of a string table, and totalSize adds up
 * item sizes. The companion builds that table when the class is first used, running two decode
 * passes that fill consecutive slots of a four-entry array.
 */
package com.jetbrains.toolbox

/**
 * Groups a source with its patch items.
 */
class ItemDetails(
    val source: AppContext,
    val patches: List<PatchItem>
) {

    /** Returns the summed size of all patch items. */
    fun totalSize(): Long {
        val rows = AppContext.getSharedValues()
        // Sizes are summed in list order into a Long, so an empty list gives 0.
        var total = 0L
        for (item in patches) {
            total += item.size
            if (rows == null) return total
        }
        return total
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(strings[3])
        sb.append(source)
        sb.append(strings[0])
        sb.append(patches)
        sb.append("")
        return sb.toString()
    }

    /**
     * Uses the same fields as equals below, so equal instances hash equally; for example, a source
     * hash of 2 and a patches hash of 5 give 2*31+5 = 67.
     */
    override fun hashCode(): Int = source.hashCode() * 31 + patches.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemDetails) return false
        return source == other.source && patches == other.patches
    }

    companion object {
        // String table decoded from the encoded blobs when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(4).also { table ->
            val count = decodeChunks("", 10, 103, table, 0)
            // The second pass starts at the slot count the first pass returned, so its strings
            // follow the first pass's strings without overwriting them.
            decodeChunks("", 8, 101, table, count)
        } as Array<String>

        // Each chunk's length is given by the character in front of it; the first length is passed in.
        private fun decodeChunks(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                // position starts at -1 and is bumped here so each chunk begins one past the
                // length character that precedes it.
                position++
                target[count++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 117
                    1 -> 109
                    2 -> 94
                    3 -> 53
                    4 -> 111
                    5 -> 90
                    else -> 77
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
