/*
 * Orders InstalledApp values by where their manifest names sit in a list read from the owning
 * ItemSorter's fR client, with listed names ahead of unlisted ones. The list is fetched again on
 * every compare call. Its lookup key comes from a string table that the companion builds once,
 * when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class ItemSorterComparator<T>(
        private val owner: ItemSorter) : Comparator<InstalledApp> {

    /**
     * Positions come from indexOf, so an unlisted name gives -1; with order [A, B], comparing B to
     * A gives 1 - 0 = 1 and A sorts first, while comparing an unlisted name to A gives 0 - (-1) =
     * 1, again putting the listed A first.
     */
    override fun compare(first: InstalledApp, second: InstalledApp): Int {
        val config: fR = ItemSorter.clientOf(owner)
        val order: fN = config.a(strings[0])
        val names: List<String> = order.map { getString(it) }

        val firstName = ItemSorter.nameOfItem(owner, first)
        val secondName = ItemSorter.nameOfItem(owner, second)

        // Equal names return 0 before the list is searched.
        return if (firstName == secondName) 0
        else {
            val firstIndex = names.indexOf(firstName)
            val secondIndex = names.indexOf(secondName)
            // names absent from the configured order fall back to the default ordering
            if (firstIndex < 0 && secondIndex < 0) {
                InstalledApp.defaultComparator().compare(first, second)
            } else if (firstIndex < 0 || secondIndex < 0) secondIndex - firstIndex else firstIndex - secondIndex
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Segments are length-prefixed: the first length is given, each later one is the char after a segment
        private fun decodeStrings(): Array<String> {
            val encoded = ""
            val result = arrayOfNulls<String>(2)
            var count = 0
            var length = 6
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(26, unmask(encoded.substring(pos, pos + length)))
                pos += length
                if (pos >= encoded.length) {
                    break
                }
                length = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only one-char segments are changed here; longer ones are returned as split.
         */
        private fun unmask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a salt picked by its index mod 7, so the salt pattern
         * repeats every seven chars; the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 11
                    1 -> 114
                    2 -> 4
                    3 -> 94
                    4 -> 93
                    5 -> 67
                    else -> 64
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
