/*
 * Orders AppContext items by where their names appear in a list read from the sorter's settings,
 * falling back to AppContext.comparator when neither item is listed. ItemSorter supplies both the
 * settings and each item's name. The key passed to settings.a comes from a two-entry table decoded
 * once, when the companion initializes.
 */
package com.jetbrains.toolbox

internal class ItemComparator
    (private val sorter: ItemSorter) : Comparator<AppContext> {

    // Items listed in the settings order first; unlisted items fall back to the default ordering.
    override fun compare(item1: AppContext, item2: AppContext): Int {
        val builder = sorter.settings
        // The list is read again on every comparison rather than cached in the comparator.
        val locations = builder.a(strings[1])
            .map { node -> node.apiString() }
        val name1 = sorter.nameOf(item1)
        val name2 = sorter.nameOf(item2)

        // Equal names return 0 before any list lookup, even when the items differ in other ways.
        return if (name1 == name2) {
            0
        } else {
            // indexOf returns the first match or -1, so a name listed twice uses its earliest
            // position.
            val index1 = locations.indexOf(name1)
            val index2 = locations.indexOf(name2)
            if (index1 < 0 && index2 < 0) {
                AppContext.comparator.compare(item1, item2)
            } else {
                // A listed item sorts before an unlisted one: 0 against -1 gives -1, so item1
                // comes first. Among listed items the larger index sorts first: item1 at 2 and
                // item2 at 0 give -2.
                index2 - index1
            }
        }
    }

    companion object {

        private val strings: Array<String>

        // Decodes the string table, each chunk prefixed by its length.
        init {
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val source = ""
            val length = source.length
            var chunkLength = 12
            var index = -1
            while (true) {
                ++index
                // Each chunk is decoded with key 57. The first chunk is 12 chars, and each later
                // length is the code of the char that follows a chunk.
                decoded[count++] = decodeString(57, decodeChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = source[index].toInt()
            }
            strings = decoded as Array<String>
        }

        

        private fun decodeChars(s: String): CharArray {
            val toCharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                toCharArray[0] = (117 xor toCharArray[0].toInt()).toChar()
                return toCharArray
            }
            return toCharArray
        }

        

        private fun decodeString(key: Int, delegate: CharArray): String {
            var i = 0
            val length = delegate.size
            while (length > i) {
                val mask = when (i % 7) {
                    0 -> 42
                    2 -> 95
                    3 -> 51
                    4 -> 71
                    5 -> 30
                    6 -> 117
                    1 -> 50
                    else -> 42
                }
                // At position 0 the char is xored with 57 xor 42 = 19.
                delegate[i] = Integer.hashCode((key xor mask) xor (delegate[i]).toInt()).toChar()
                ++i
            }
            return String(delegate).intern()
        }
    }
}
