/*
 * Converts install requests, settings entries and JSON objects into feed model types. toDetailItem
 * and toProgressInfo map a nullable input to a nullable output field by field. parseItem pulls a
 * nested object out of JSON, decodes it as a PluginDescriptor and drops it unless it is usable.
 * The key parseItem looks up comes from a one-run string table built when the object is
 * initialised, using the same chunk, XOR and intern scheme as FeedMerger's companion with
 * different constants.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedEntry
import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ProgressItem

import kotlinx.serialization.json.JsonObject

object ItemConverter {
    private val strings: Array<String> = run {
        val result = ArrayList<String>(2)
        unpack("", '\t'.code, 35, result)
        result.toTypedArray()
    }

    fun toDetailItem(item: InstallRequest?): FeedEntry? {
        if (item == null) return null

        val meta = item.meta
        val descriptor = item.body

        // The size is the metadata's total size when metadata exists, otherwise the packaging size
        // of the body.
        return FeedEntry(
            descriptor,
            if (meta != null) meta.totalSize else descriptor.packaging.size
        )
    }

    fun toProgressInfo(progress: Setting?): ProgressItem? {
        if (progress == null) return null

        // The first argument is always true; key, value and enabled flag are passed through as
        // they are.
        return ProgressItem(
            true,
            progress.key,
            progress.value,
            progress.isEnabled
        )
    }

    fun parseItem(obj: JsonObject): PluginDescriptor? {
        // The field named by strings[0] is read, and getObjectOrEmpty receives null when it is
        // absent; decoding errors from decodeFromJsonElement are not caught here and reach the
        // caller.
        val descriptor = json.decodeFromJsonElement(PluginDescriptor.serializer(), getObjectOrEmpty(obj[strings[0]]))

        // A descriptor that decodes but is not usable yields null.
        return if (descriptor.isUsable) descriptor else null
    }

    // Each chunk is preceded by its length, except the first one
    private fun unpack(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var index = 0
        while (true) {
            out.add(decode(key, toChars(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].code
            index++
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Single-character chunks get an extra XOR with 0x62 on their only character.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x62).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // For key 35 at index 7 the mask is 105 (7 % 7 = 0), so the character is XORed with 35
            // xor 105 = 74.
            val mask = when (index % 7) {
                0 -> 105
                1 -> 83
                2 -> 69
                3 -> 72
                4 -> 17
                5 -> 92
                else -> 98
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
