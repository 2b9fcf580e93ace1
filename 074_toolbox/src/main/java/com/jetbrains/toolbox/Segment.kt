/*
 * Segment joins an optional Channel head, a FeedItem body and an optional Bundle tail; the
 * internal constructor limits creation to this module, and both text forms draw labels from a
 * lazily decoded table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem

data class Segment internal constructor(val head: Channel?, val body: FeedItem, val tail: Bundle?) {
    /**
     * A null head shows as null, and a literal closing brace follows body.s().
     */
    fun describe() = "${strings[1]}${head?.d()}${strings[3]}${body.s()}}"

    override fun toString(): String = "${strings[4]}${head}${strings[2]}${body}${strings[0]}${tail}"

    companion object {

        // Encoded string table, decoded segment by segment
        private val strings: Array<String> by lazy {
            val tmp = arrayOfNulls<String>(6)
            var i = 0
            for ((data, first, xor) in arrayOf(Triple("", 10, 89), Triple("", 20, 91))) {
                var length = first
                var pos = -1
                while (true) {
                    pos++
                    tmp[i++] = unpackString(xor, unpackChars(data.substring(pos, pos + length)))
                    // pos now sits on the next segment's length char, which the next pass's pos++
                    // skips; with first 3 on six chars, chars 0..2 form a segment, index 3 holds
                    // 2, and chars 4..5 form the next.
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].toInt()
                }
            }

            @Suppress("UNCHECKED_CAST")
            tmp as Array<String>
        }

        private fun unpackChars(str: String): CharArray = str.toCharArray().apply {
            if (this.size < 2) this[0] = (this[0].toInt() xor 0x31).toChar()
        }

        private fun unpackString(xor: Int, ca: CharArray): String = ca.indices.fold(ca) { _, pos ->
            val mask = when (pos % 7) {
                0 -> 0x43
                1 -> 0x4C
                2 -> 0x0E
                3 -> 0x3F
                4 -> 0x11
                5 -> 0x50
                else -> 0x31
            }; ca[pos] = (ca[pos].toInt() xor (xor xor mask)).toChar(); ca
        }.let { String(it).intern() }
    }
}
