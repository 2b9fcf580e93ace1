/*
 * Holds the feed items and patch items merged from every loaded channel. Its toString puts labels
 * from its own string table between the two lists.
 */
package com.jetbrains.toolbox

data class UpdateCatalog(val feedItems: List<Item>, val patchItems: List<AppInfoLite>) {

    override fun toString(): String {
        // Only entries 1 and 3 of the table are used, before each list.
        return strings[1] + feedItems + strings[3] + patchItems + ""
    }

    companion object {
        /**
         * The table is built once per class and is separate from those in the other files.
         */
        private val strings = buildStrings()
    }
}

// Decodes the obfuscated string table: two packed sources, each a run of length-prefixed chunks.
private fun buildStrings(): Array<String> {
    // This table has four slots. It starts with chunks of length 9 under mask 115, and the second
    // source uses 10 and 58.
    val strings = arrayOfNulls<String>(4)
    var k = 0
    var key = ""
    var j = key.length
    var xorOffset = 9
    var maskOffset = 115
    var secondPart = false
    var i = -1

    while(true) {
        i++
        strings[k++] = xor(unmask(key.substring(i, i + xorOffset)), maskOffset)
        i += xorOffset
        if(i < j) {
            xorOffset = key[i].toInt()
        } else if(!secondPart) {
            secondPart = true
            key = ""
            j = key.length
            xorOffset = 10
            maskOffset = 58
            i = -1
        } else {
            break
        }
    }

    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    // A single character is XORed with 0x7e; longer input passes through unchanged.
    if(chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x7e).toChar()
    }
    return chars
}

private fun xor(chars: CharArray, secondaryKeyFraction: Int): String {
    for (index in chars.indices) {
        val primaryKey = chars[index]
        // For index 8, 8 % 7 = 1 picks 103, so kf = 115 xor 103 = 20.
        val secondaryKey = when (index % 7) {
            0 -> 37
            1 -> 103
            2 -> 97
            3 -> 31
            4 -> 30
            5 -> 108
            else -> 126
        }
        val kf = secondaryKeyFraction xor secondaryKey
        chars[index] = (primaryKey.toInt() xor kf).toChar()
    }
    return String(chars).intern()
}
