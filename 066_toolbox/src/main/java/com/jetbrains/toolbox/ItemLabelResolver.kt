/*
 * Derives a display label for a channel item and groups the registry's other items by that label.
 * resolveLabel loads the item's stored settings and uses their name if isValidFileName accepts it.
 * Otherwise it falls back to buildKey, which joins the product's key prefix with a suffix taken
 * from the channel label. groupByName runs resolveLabel over each registry item that is not on the
 * given item's channel and merges the results per label through ItemListMerger.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemInfo

class ItemLabelResolver(
    private val context: ResolverContext,
    private val settingsStore: SettingsStore
) {
    companion object {
        /**
         * Built once; buildKey reads entries 3 and 6, and resolveLabel reads entry 8.
         */
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the string table from its length-prefixed, XOR-masked segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(10)
            var index = 0
            var encoded = ""
            var length = "".length
            var segmentLength = '\u000f'.code
            var position = -1
            outer@ while (true) {
                var key = 120
                position++
                var segment = encoded.substring(position, position + segmentLength)
                var stage = -1
                while (true) {
                    val value = decodeString(key, toMaskedChars(segment))
                    when (stage) {
                        0 -> {
                            decoded[index++] = value
                            position += segmentLength
                            if (position < length) {
                                segmentLength = encoded[position].code
                            } else {
                                return decoded as Array<String>
                            }
                        }
                        else -> {
                            decoded[index++] = value
                            position += segmentLength
                            if (position < length) {
                                segmentLength = encoded[position].code
                                continue@outer
                            }
                            encoded = ""
                            length = "".length
                            segmentLength = '\u0004'.code
                            position = -1
                        }
                    }
                    key = 8
                    position++
                    segment = encoded.substring(position, position + segmentLength)
                    stage = 0
                }
            }
        }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x42).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key XOR a constant picked by its index modulo 7, then interns the
         * result.
         */
        private fun decodeString(key: Int, enc: CharArray): String {
            for (k in enc.indices) {
                enc[k] = (enc[k].code xor (key xor when (k % 7) {
                    0 -> 46
                    1 -> 69
                    2 -> 1
                    3 -> 70
                    4 -> 42
                    5 -> 104
                    else -> 66
                })).toChar()
            }

            return String(enc).intern()
        }
    }

    fun resolveLabel(item: ChannelItem): String? {
        val itemInfo = settingsStore.loadSettings(item)
        // A null settings lookup gives a null label even when buildKey could produce one, because
        // the fallback sits inside this let.
        return itemInfo?.let { info ->
            (validName(info) ?: buildKey(item))?.let { label ->
                if (OsType.isWindows) label + strings[8]
                else label
            }
        }
    }

    private fun validName(info: ItemInfo): String? {
        // A missing name becomes the empty string so that isValidFileName decides; a rejected name
        // sends resolveLabel on to buildKey.
        val name = info.name ?: ""
        return if (isValidFileName(name)) name else null
    }

    fun buildKey(item: ChannelItem): String? {
        // Only disabled items get a key; enabled items return null straight away.
        if (!item.isDisabled) return null

        item.details.productInfo?.let { productInfo ->
            val suffix = when {
                item.channelLabel == strings[3] -> ""
                // Keeps everything after the first three chars, so a six-char label yields its
                // last three.
                item.channelLabel.startsWith(strings[6]) -> item.channelLabel.substring(3)
                else -> item.channelLabel
            }
            // Null when the product has no key prefix; otherwise it is prefix plus suffix, so a
            // label equal to strings[3] yields the bare prefix.
            return productInfo.keyPrefix?.let { it + suffix }
        }

        return null
    }

    fun groupByName(skipItem: ChannelItem): Map<String, List<ChannelItem>> {
        val map = LinkedHashMap<String, List<ChannelItem>>()

        for (item in context.registry.items) {
            val candidate = item.channelItem

            // Leaves out items on the same channel as skipItem, as isSameChannel judges it.
            if (candidate.isSameChannel(skipItem)) {
                continue
            }

            val label = resolveLabel(candidate) ?: continue

            // compute appends the item to the label's existing list or starts a new one-element
            // list.
            map.compute(label, ItemListMerger(candidate))
        }

        return map
    }
}
