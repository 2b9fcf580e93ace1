/*
 * Applies one boolean choice about automatic installation to a ChannelSettings object. It is a
 * plain, non-suspending function object, so it can be handed to code that updates settings in
 * place. The companion derives a private text once through prepareChars and decodeText.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

internal class SetAutoUpdateAllToolsLambda(
    private val autoUpdate: Boolean
) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // The passed settings object is mutated directly; calling again with the same flag leaves
        // it unchanged.
        settings.installAutomatically = autoUpdate
    }

    companion object {
        private val parameterName =
            decodeText(
                78,
                prepareChars("")
            )

        // A single-character text gets one extra XOR before decoding
        private fun prepareChars(string: String): CharArray {
            val charArray = string.toCharArray()
            if (charArray.size < 2) {
                // Matches the table entry for the last of the seven positions.
                charArray[0] = (charArray[0].code xor 117).toChar()
            }
            return charArray
        }

        // XORs every character with the key and a position-dependent value
        private fun decodeText(key: Int, charArray: CharArray): String {
            val length = charArray.size
            var i = 0
            loop@ while (true) {
                while (i < length) {
                    // Position i picks its value from i % 7, giving a seven-character cycle.
                    charArray[i] = (charArray[i].code xor (key xor when (i % 7) {
                        0 -> 57
                        1 -> 88
                        2 -> 118
                        3 -> 58
                        4 -> 9
                        5 -> 88
                        else -> 117
                    })).toChar()
                    i++
                }
                // The outer loop body runs once; the interned String is returned.
                return String(charArray).intern()
            }
        }
    }
}
