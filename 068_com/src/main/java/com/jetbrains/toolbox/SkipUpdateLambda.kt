/*
 * Stores an applications filter into a ChannelSettings object, acting as a plain function object
 * that edits the settings it is given. The filter is captured at construction and converted on
 * each call. The companion computes a private text once at class load via prepareChars and
 * decodeText.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class SkipUpdateLambda(
    private val filter: LocalApplicationsFilter
) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // toFilterInSettings runs on every invocation, so later changes to the captured filter
        // show up in the settings written afterwards; the old filter value is replaced outright.
        settings.filter = filter.toFilterInSettings()
    }

    companion object {
        private val parameterName =
            decodeText(
                79,
                prepareChars("")
            )

        // A single-character text gets one extra XOR before decoding
        private fun prepareChars(string: String): CharArray {
            val charArray = string.toCharArray()
            if (charArray.size < 2) {
                // The same constant appears as the table's final entry.
                charArray[0] = (charArray[0].code xor 123).toChar()
            }
            return charArray
        }

        // XORs every character with the key and a position-dependent value
        private fun decodeText(key: Int, charArray: CharArray): String {
            val length = charArray.size
            var i = 0
            loop@ while (true) {
                while (i < length) {
                    // The seven-entry table cycles, so every seventh character shares one value.
                    charArray[i] = (charArray[i].code xor (key xor when (i % 7) {
                        0 -> 64
                        1 -> 24
                        2 -> 61
                        3 -> 32
                        4 -> 25
                        5 -> 74
                        else -> 123
                    })).toChar()
                    i++
                }
                // Returns the interned String after one pass of the outer loop.
                return String(charArray).intern()
            }
        }
    }
}
