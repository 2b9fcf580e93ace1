/*
 * Bundle pairs an AppItem header with Artifact2 items, totals a Long over them, and renders both
 * through labels from a string table that the companion decodes once, on first use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2

data class Bundle(val header: AppItem, val items: List<Artifact2>) {
    /**
     * Folds from 0L and adds each item's k() result, so an empty list yields 0.
     */
    fun totalSize() = items.fold(0L, { memo, it -> memo + it.k() })

    override fun toString(): String = "${strings[2]}${header}${strings[0]}${items}"

    companion object {

        // Encoded string table, decoded segment by segment
        private val strings: Array<String> by lazy {
            val tmp = arrayOfNulls<String>(4)
            var i = 0
            // Each triple gives a packed text, the length of its first segment and an XOR key;
            // every later segment is preceded by one char whose code is its length.
            for ((data, first, xor) in arrayOf(Triple("", 10, 13), Triple("", 30, 80))) {
                var length = first
                var pos = -1
                while (true) {
                    pos++
                    tmp[i++] = unpackString(xor, unpackChars(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) break
                    length = data[pos].toInt()
                }
            }

            @Suppress("UNCHECKED_CAST")
            tmp as Array<String>
        }

        private fun unpackChars(str: String): CharArray = str.toCharArray().apply {
            if (this.size < 2) this[0] = (this[0].toInt() xor 0x34).toChar()
        }

        private fun unpackString(xor: Int, ca: CharArray): String = ca.indices.fold(ca) { _, pos ->
            val mask = when (pos % 7) {
                0 -> 0x35
                1 -> 0x21
                2 -> 0x4F
                3 -> 0x5F
                4 -> 0x59
                5 -> 0x7F
                else -> 0x34
            }; ca[pos] = (ca[pos].toInt() xor (xor xor mask)).toChar(); ca
        }.let { String(it).intern() }
    }
}
