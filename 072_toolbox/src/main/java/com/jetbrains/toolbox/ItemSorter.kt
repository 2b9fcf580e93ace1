/*
 * Holds a settings value of type fR and hands itself to a fresh ItemComparator from comparator.
 * That comparator reads settings and calls nameOf for each item it compares. The companion decodes
 * a message string once, when the class initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ItemSorter(val settings: fR) {

    fun comparator(): Comparator<AppContext> {
        // Each call returns a new comparator, and all of them share this sorter's settings.
        return ItemComparator(this)
    }

    internal fun nameOf(item: AppContext): String {
        // The label is what ItemComparator matches against the settings list, so two items with
        // the same label compare as equal.
        return item.data.label
    }

    companion object {

        private val nullCheckMessage: String


        init {
            val delegate = ""

            // decodeChars runs before decodeString, so the single-character xor with 12 comes
            // first.
            nullCheckMessage = decodeString(91, decodeChars(delegate))
        }

        // Single-character literals get an extra xor before the main decoding pass.
        private fun decodeChars(delegate: String): CharArray {
            val charArray = delegate.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].toInt() xor 12).toChar()
                return charArray
            } else {
                return charArray
            }
        }

        // Xors each character with the given key and a key fragment chosen by position.
        private fun decodeString(key: Int, delegate: CharArray): String {
            var length = delegate.size
            var i: Int
            i = 0
            while (length > i) {
                val charKey = delegate[i]
                val keyFragment: Int
                when (i % 7) {
                    3 -> keyFragment = 98
                    4 -> keyFragment = 17
                    5 -> keyFragment = 98
                    6 -> keyFragment = 12
                    2 -> keyFragment = 33
                    1 -> keyFragment = 53
                    else -> keyFragment = 113
                }
                // At position 0 with key 91 the mask is 113 xor 91 = 42, so the stored char is the
                // input char xor 42.
                delegate[i] = (charKey.toInt() xor (keyFragment xor key)).toChar()
                i++
            }
            return java.lang.String(delegate).intern()
        }
    }
}
