/*
 * Extracts parts of address strings and filters toolbox items by tag. getHost and getPathSegment
 * both trim the address and parse it as a java.net.URI. Any parse failure is passed with its
 * message to ErrorReporter.report, and then the host or path is split. Error prefixes come from a
 * string table decoded once when the object initializes.
 */
package com.jetbrains.toolbox

import java.net.URI

object UrlUtils {
    private val strings: Array<String> = decodeStrings()

    fun getHost(addr: String): String {
        val error = strings[9]
        val uri: URI = runCatching { URI(addr.trim()) }
            .getOrElse {
                ErrorReporter.report("$error${strings[7]}${it.message}", it)
            }
        return uri.host.split("")[0]
    }

    fun getPathSegment(addr: String): String {
        val error = strings[5]
        val uri: URI = runCatching { URI(addr.trim()) }
            .getOrElse {
                ErrorReporter.report("$error${strings[8]}${it.message}", it)
            }
        val path = uri.path
        val parts = path.split("")
        // A split with one element or fewer returns the empty string instead of failing on index
        // 1.
        return if (parts.size > 1) parts[1] else ""
    }

    fun filterByApplicationType(items: List<ToolboxItem>, applicationType: String): List<ToolboxItem> {
        // The == true makes items whose stringLists or tags are null drop out; a tag "IDE" keeps
        // an item when applicationType is "ide".
        return items.filter { item ->
            item.baseItem.stringLists?.tags?.any { it.equals(applicationType, ignoreCase = true) } == true
        }
    }

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(10)
        var index = 0
        index = decodePart(result, index, "", 15, 43)
        decodePart(result, index, "", 2, 22)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Every entry after the first one is preceded by a char holding its length.
    private fun decodePart(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var index = start
        var offset = 0
        var length = firstLength
        while (true) {
            target[index++] = unscramble(key, prepare(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) {
                return index
            }
            length = data[offset].code
            offset++
        }
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
        }
        return chars
    }

    private fun unscramble(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 14
                1 -> 107
                2 -> 5
                3 -> 31
                4 -> 47
                5 -> 9
                else -> 116
            }
            // Masks repeat every 7 chars: with key 43 at i = 3, mask 31 gives 43 xor 31 = 52 as
            // the XOR value.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
