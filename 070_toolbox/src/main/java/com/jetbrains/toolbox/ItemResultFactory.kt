package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ToolDescriptor

/**
 * Factory for creating [UpdateFilter] instances from various plugin data sources.
 */
object ItemResultFactory {
    private val strings: Array<String> = decodeStrings()

    /**
     * Creates an [UpdateFilter] using minimal [PluginDescriptor] metadata.
     */
    fun fromItemInfo(item: PluginDescriptor): UpdateFilter =
        UpdateFilter(
            packageIdentifier = item.idField,
            requiredVersion = item.requirements,
            installedVersion = null,
            channels = emptyList()
        )

    /**
     * Creates an [UpdateFilter] from a full [AppItem] instance.
     */
    fun fromItem(item: AppItem): UpdateFilter {
        return fromItemInfo(item.item)
    }

    /**
     * Creates an [UpdateFilter] from a JSON node containing version and platform data.
     *
     * @throws IllegalStateException if [json] is null or has no package identifier.
     */
    fun fromJson(json: ToolDescriptor?): UpdateFilter {
        if (json != null && !json.info.packageIdentifier.isNullOrEmpty()) {
            return UpdateFilter(
                packageIdentifier = json.info.packageIdentifier ?: "",
                requiredVersion = json.info.requiredVersion,
                installedVersion = json.info.installedVersion,
                channels = json.info.channels
            )
        } else {
            throw IllegalStateException(strings[1])
        }
    }

    /**
     * Decodes the string table of this class.
     */
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(3)
        var count = 0
        val data = ""
        val length = data.length
        var chunk = 4
        var index = -1
        while (true) {
            index++
            result[count++] = decode(10, prepare(data.substring(index, index + chunk)))
            index += chunk
            if (index >= length) break
            chunk = data[index].code
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x68).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 1
                1 -> 19
                2 -> 59
                3 -> 112
                4 -> 120
                5 -> 78
                else -> 104
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
