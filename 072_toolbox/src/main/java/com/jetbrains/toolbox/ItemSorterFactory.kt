/*
 * Builds an ItemSorter from a root fR. It looks up an entry keyed by the second string of a table,
 * converts that entry with toObject, and passes it as the sorter's settings. The table is decoded
 * once, when the object is first accessed.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

object ItemSorterFactory {

    private val strings: Array<String>

    // Decodes the string table, each chunk prefixed by its length.
    init {
        // There are two slots, and the unchecked cast assumes both get filled.
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        val source = ""
        val length = source.length
        var chunkLength = 8
        var index = -1
        while (true) {
            ++index
            // Chunks are decoded with key 109. The first is 8 chars, and each later length is the
            // code of the char after the previous chunk.
            decoded[count++] = decodeString(109, decodeChars(source.substring(index, index + chunkLength)))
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
            toCharArray[0] = (115 xor toCharArray[0].toInt()).toChar()
            return toCharArray
        }
        return toCharArray
    }

    

    private fun decodeString(key: Int, delegate: CharArray): String {
        var i = 0
        val length = delegate.size
        while (length > i) {
            val mask = when (i % 7) {
                0 -> 115
                2 -> 20
                3 -> 30
                4 -> 50
                5 -> 26
                6 -> 115
                1 -> 14
                else -> 115
            }
            // At position 0 the mask is 109 xor 115 = 30, applied to the char by xor.
            delegate[i] = Integer.hashCode((key xor mask) xor (delegate[i]).toInt()).toChar()
            ++i
        }
        return String(delegate).intern()
    }

    fun createSorter(root: fR): ItemSorter {
        // Only strings[1] is used as the lookup key, and the converted result becomes
        // ItemSorter.settings for ItemComparator to read.
        return ItemSorter(root.a(ItemSorterFactory.strings[1]).toObject())
    }

}
