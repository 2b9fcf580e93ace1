/*
 * Builds UpdateFilter instances from an update item or from stored ItemInfo settings. From an item
 * it takes the product code and channel, with no build version and no skipped builds; from stored
 * settings it copies all four fields. The constructor is internal, so outside the module the
 * instance on UpdateFilter.factory is the way in. The error message for unusable settings is
 * decoded once from a length-prefixed block with key 0x49.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.ItemInfo

class UpdateFilterFactory internal constructor() {
    fun createFromItem(item: Defaults2): UpdateFilter {
        return UpdateFilter(item.productCode, item.channel, null, emptyList())
    }

    fun createFromWrapper(wrapper: ChannelItem): UpdateFilter {
        // Delegates to createFromItem with the wrapper's details, so both paths give the same
        // filter.
        return createFromItem(wrapper.details)
    }

    fun parseJson(json: ItemInfo?): UpdateFilter {
        // Settings are used only when present with a non-empty product code; a null item, or a
        // null or empty code, falls through to the exception.
        if (json != null && !json.updateSettings.productCode.isNullOrEmpty()) {
            return UpdateFilter(
                json.updateSettings.productCode ?: "",
                json.updateSettings.channel,
                json.updateSettings.buildVersion,
                json.updateSettings.skippedUpdates
            )
        }
        throw IllegalStateException(strings[2].toString())
    }

    companion object {
        private val strings = decodeStrings()


        private fun decodeStrings(): Array<String> {
            val encoded = ""
            var index = 0
            val arrayStrings = arrayOfNulls<String>(3)
            var partLength = 4
            var pos = -1


            while (true) {
                pos++
                val encodedPart = encoded.substring(pos, pos + partLength)
                pos += partLength
                val xored = decodeString(0x49, toXorChars(encodedPart))
                arrayStrings[index] = xored
                index++
                if (pos >= encoded.length) break
                // every further part is preceded by its length
                partLength = encoded[pos].code
            }

            return arrayStrings as Array<String>
        }

        private fun toXorChars(key: String): CharArray {
            val cc = key.toCharArray()
            // A one-character part is first masked with 0x57 before the cycle below is applied.
            if (cc.size < 2) {
                cc[0] = (cc[0].code xor 0x57).toChar()
            }
            return cc
        }

        private fun decodeString(i: Int, cc: CharArray): String {
            for (i2 in 0 until cc.size) {
                val k = when (i2 % 7) {
                    0 -> 0x24
                    1 -> 0x3e
                    2 -> 0x25
                    3 -> 0x71
                    4 -> 0x7e
                    5 -> 0x78
                    else -> 0x57
                }
                cc[i2] = (cc[i2].code xor (k xor i)).toChar()
            }


            return String(cc).intern()
        }
    }
}
