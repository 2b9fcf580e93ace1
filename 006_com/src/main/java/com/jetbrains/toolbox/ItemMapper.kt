/*
 * Builds UpdateFilter values from three kinds of source: a feed item, an installed item wrapping
 * one, or channel settings read from JSON. fromWrapper passes through to fromItem with the wrapped
 * baseItem. fromJson checks its input and copies the filter fields one by one. Its error message
 * comes from a three-slot companion table, decoded when the companion initialises.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.FeedItem2
import kotlin.b.pM

/**
 * The constructor is private, so instances can only be created inside this class.
 */
class ItemMapper private constructor() {

    fun fromItem(item: FeedItem2): UpdateFilter {
        // The third argument, which fromJson fills from channel(), is null here, so a filter from
        // an item carries no channel.
        return UpdateFilter(item.id(), item.version(), null, pM.a())
    }

    fun fromWrapper(item: InstalledItem): UpdateFilter {
        return fromItem(item.baseItem)
    }

    fun fromJson(json: ChannelSettings?): UpdateFilter {
        // A null settings object or a null or empty filter id throws IllegalStateException with
        // strings[2] as the message, before any UpdateFilter is built.
        if (json == null || json.filter().id().isNullOrEmpty()) {
            throw IllegalStateException(strings[2])
        }

        // filter() is called again for each field; id, version, channel and tags go to the same
        // positions as in fromItem.
        return UpdateFilter(
            json.filter().id() ?: "",
            json.filter().version(),
            json.filter().channel(),
            json.filter().tags()
        )
    }

    companion object {

        // XOR-decodes an obfuscated string literal with a key and a position-dependent mask
        private fun decrypt(key: Int, value: CharArray): String {
            for (i in value.indices) {
                // The mask depends on i % 7, and each char is XORed with key xor mask; here the
                // key is 100.
                val mask = when (i % 7) {
                    0 -> 109
                    1 -> 49
                    2 -> 45
                    3 -> 78
                    4 -> 75
                    5 -> 14
                    else -> 116
                }
                value[i] = (value[i].code xor (key xor mask)).toChar()
            }
            return String(value).intern()
        }

        private fun decodeChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 116).toChar()
            }
            return chars
        }
        private val strings: Array<String> = Array(3) { i -> "" };

        init {
            run {
                var index = 0
                var startIndex = -1;
                var key = 4

                while (true) {
                    // The first chunk has length 4 and starts at 0; each later chunk starts one
                    // past the char that gives its length.
                    var encodedString1 = "".substring(++startIndex, startIndex + key);
                    encodedString1 = decrypt(100, decodeChars(encodedString1)).also { strings[index++] = it }
                    startIndex += key
                    if (startIndex >= "".length) break
                    key = "".get(startIndex).code
                }
            }
        }
    }
}
