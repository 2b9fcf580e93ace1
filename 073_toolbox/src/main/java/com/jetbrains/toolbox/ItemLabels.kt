/*
 * Derives a file-name label for installed items and groups the catalog's items by label. getLabel
 * prefers the channel's own name and falls back to getQualifiedName. groupByName runs getLabel
 * over every current item not sharing the given item's install path, merging equal labels through
 * ItemListMerger. The companion's string table is filled when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ChannelInfo

class ItemLabels(
    private val catalog: StateSource,
    private val resolver: SettingsStore
) {
    fun getLabel(item: InstalledItem): String? {
        val settings = resolver.loadItemSettings(item)
        if (settings != null) {
            // A null from both sources makes the whole label null.
            var name = settings.validName() ?: getQualifiedName(item) ?: return null

            // Applies to either source, so both kinds of label get the Windows suffix.
            if (PlatformInfo2.isWindows) name += strings[7]
            return name
        }

        return null
    }

    /**
     * A null name becomes an empty string, kept only if isValidFileName accepts it.
     */
    private fun ChannelInfo.validName() =
        (this.name.orEmpty()).takeIf { it.isValidFileName() }

    /**
     * Items with a null label are left out; two items labelled "A" give "A" mapped to both, in
     * catalog order.
     */
    fun groupByName(skipItem: InstalledItem) =
        catalog.state.items.run {
            val groups = mutableMapOf<String, List<InstalledItem>>()
            val guard = FlowGuard.token()

            for (item in this) {
                val deviceInstalledItem = item.currentItem
                if (!deviceInstalledItem.hasSameInstallPath(skipItem)) {
                    getLabel(deviceInstalledItem)?.let { label ->
                        groups.compute(label, ItemListMerger(deviceInstalledItem))
                    }
                }
                // When FlowGuard.token() gave null, the loop stops after the first item.
                if (guard == null) break
            }

            groups
        }

    fun getQualifiedName(item: InstalledItem): String? {
        // Any item that is detected, or lacks platform settings, yields null.
        if (item.isNotDetected) {
            return item.settings.intellijPlatform
                ?.let {
                    // Ids with the strings[6] prefix lose exactly three characters, so a
                    // six-character id keeps its last three.
                    val suffix = if (item.channelId != strings[1]) {
                        if (item.channelId.startsWith(strings[6])) item.channelId.substring(3) else item.channelId
                    } else ""
                    it.shellScriptName?.let { scriptName -> scriptName + suffix }
                }
        }
        return null
    }

    companion object {
        // Packed string table, unpacked in two parts when the class loads
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(10)
            .apply {
                // After the first segment, each one is preceded by a character whose code gives
                // its length; the second template then runs with its own length and key.
                var baseIndex = 0
                var template = ""
                var startIndex = -1
                var groupSize = 15
                var xorKey = 82
                var lastPart = false
                while (true) {
                    startIndex++
                    val substring = template.substring(startIndex, startIndex + groupSize)
                    this[baseIndex++] = decodeString(xorKey, maskSingleChar(substring))
                    startIndex += groupSize

                    if (startIndex < template.length) {
                        groupSize = template[startIndex].code
                    } else if (!lastPart) {
                        template = ""
                        startIndex = -1
                        groupSize = 53
                        xorKey = 93
                        lastPart = true
                    } else {
                        break
                    }
                }
            } as Array<String>

        /**
         * Only a one-character value has its character XORed with 0x56.
         */
        private fun maskSingleChar(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x56).toChar()
            }
            return chars
        }

        /**
         * The mask cycles with the position modulo 7 and is combined with xorKey; the result is
         * interned.
         */
        private fun decodeString(xorKey: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 2
                    2 -> 27
                    3 -> 17
                    4 -> 114
                    5 -> 78
                    else -> 86
                }
                chars[i] = (chars[i].code xor (xorKey xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
