/*
 * Fills in a ToolActionFromTo record describing a skipped update: the product comes from the local
 * item, the starting build from the installed entry's root item, and the target build from the
 * remote item being skipped. All three sources are captured at construction, and invoke copies
 * their current values into whatever record it receives. The companion builds a private text once
 * at class initialization.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

internal class SkipUpdateItemLambda(
    private val item: LocalFeedItem,
    private val local: ApplicationManagerModelLocalEntry,
    private val skipItem: RemoteFeedItem
) : (ToolActionFromTo) -> Unit {
    override fun invoke(to: ToolActionFromTo) {
        // The three fields are set independently, so their order does not matter.
        to.product = item.applicationType
        // Read at invocation time, so it reflects the root item's build when invoke runs, not when
        // the object was built.
        to.from = local.rootItem.build
        to.to = skipItem.build
    }

    companion object {
        private val parameterName =
            decodeText(
                11,
                prepareChars("")
            )

        // A single-character text gets one extra XOR before decoding
        private fun prepareChars(string: String): CharArray {
            val charArray = string.toCharArray()
            if (charArray.size < 2) {
                // This constant repeats the table's entry for i % 7 == 6.
                charArray[0] = (charArray[0].code xor 17).toChar()
            }
            return charArray
        }

        // XORs every character with the key and a position-dependent value
        private fun decodeText(key: Int, charArray: CharArray): String {
            val length = charArray.size
            var i = 0
            loop@ while (true) {
                while (i < length) {
                    // Each character is XORed in place using one of seven cycling values.
                    charArray[i] = (charArray[i].code xor (key xor when (i % 7) {
                        0 -> 68
                        1 -> 1
                        2 -> 112
                        3 -> 80
                        4 -> 110
                        5 -> 8
                        else -> 17
                    })).toChar()
                    i++
                }
                // Exits after the single outer pass with the interned String.
                return String(charArray).intern()
            }
        }
    }
}
