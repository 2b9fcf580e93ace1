/*
 * Derives launcher-script names for installed tools and groups tools by those names. displayName
 * prefers the script name in the item's stored install config and falls back to qualifiedName,
 * which joins the platform script name with a channel suffix. groupByName applies displayName to
 * every tool in the model state except those that share one item's install path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.InstallConfig

class ItemLabelIndex(private val projectModel: ModelProvider, private val settings: SettingsStore) {


    /**
     * Returns null when the store has no config for the item or when neither name is available; on
     * Windows, table entry 5 is appended.
     */
    fun displayName(item: InstalledTool): String? = settings.loadSettings(item)?.let { cleanName(it)?: qualifiedName(item)}
        ?.let { if (Settings.instance.isWindowsOs) it + decodedStrings[5] else it }

    /**
     * A missing name is checked as empty, and a name that fails the file-name check gives null, so
     * displayName falls back.
     */
    private fun cleanName(obj: InstallConfig): String? = obj.shellScriptName.orEmpty()
        .takeIf { FileUtils2.isValidFileName(it) }

    fun qualifiedName(item: InstalledTool): String?  {
        // Returns null unless isNotDetected is true, and also when there are no platform settings
        // or no platform script name.
        if (!item.isNotDetected) return null
        return item.settings.intellijPlatform?.let { platform ->
            val channelDetails = if (item.channelName != decodedStrings[9]) {
                if (item.channelName.startsWith(decodedStrings[1])) {
                    item.channelName.substring(3)
                } else item.channelName
            } else ""
            platform.shellScriptName?.let { it + channelDetails }
        }
    }

    /**
     * Tools with no name are dropped, and ItemListMerger appends to any list already present, so
     * two tools both named X give X mapped to both items in state order.
     */
    fun groupByName(skipItem: InstalledTool): Map<String, List<InstalledTool>> = projectModel.state.tools
        .filterNot {
            it.currentItem.hasSameInstallPath(skipItem)

        }
        .mapNotNull { entry ->
            displayName(entry.currentItem)?.let { it to entry.currentItem }
        }
        .fold(mutableMapOf<String, List<InstalledTool>>()) {  map, (name, item) ->
            map.compute(name, ItemListMerger(item))
            map
        }

    companion object {
        // Decodes the length-prefixed, XOR-scrambled string table
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> = arrayOfNulls<String>(10).apply {
            var i = 0
            val data = ""
            var len = 15
            var pos = -1
            while (true) {
                pos++
                val chunk = toDecodeChars(data.substring(pos, pos + len))
                this[i++] = decodeString(72, chunk)
                pos += len
                if (pos >= data.length) break
                len = data[pos].code
            }
            val data2 = ""
            len = 48
            var pos2 = -1
            while (true) {
                pos2++
                val chunk2 = toDecodeChars(data2.substring(pos2, pos2 + len))
                this[i++] = decodeString(99, chunk2)
                pos2 += len
                if (pos2 >= data2.length) break
                len = data2[pos2].code
            }
        } as Array<String>
        private fun toDecodeChars(string: String): CharArray {
            val c = string.toCharArray()
            if (c.size < (2).toChar().code) {
                c[0] = (c[0].code xor 55).toChar()
            }
            return c
        }
        private fun decodeString(secret: Int, data: CharArray): String {
            val len = data.size
            for (i in 0..<len) {
                val mixin = when(i % 7) {
                    0 -> 18
                    1 -> 47
                    2 -> 45
                    3 -> 92
                    4 -> 118
                    5 -> 84
                    else -> 55
                } xor secret
                data[i] = (data[i].code xor mixin).toChar()
            }
            return data.concatToString().intern()
        }
    }
}
