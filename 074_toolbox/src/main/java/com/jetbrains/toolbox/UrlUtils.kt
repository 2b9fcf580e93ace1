/*
 * Helpers over feed items and URLs. filterByType keeps the items whose application filter lists a
 * given type. The two extractors parse an address with java.net.URI and return its host or a path
 * segment. A parse failure goes through throwWrapped with a table message joined to the original
 * exception's message.
 */
package com.jetbrains.toolbox

import java.net.URI

object UrlUtils {
    private val strings: Array<String> = decodeStrings()

    /**
     * Matching ignores case, so "ide" keeps an item listing "IDE". Items with a null filter or
     * null type list are dropped because null == true is false.
     */
    fun filterByType(items: List<ToolboxItem>, applicationType: String): List<ToolboxItem> {
        return items.filter { it ->
            it.feedItem.applicationFilter?.applicationTypes?.any {
                applicationType.equals(it, ignoreCase = true)
            } == true
        }
    }

    fun extractHost(addr: String): String {
        val errorMessage = strings[0]
        // Catching Throwable wraps URISyntaxException and any other error the constructor raises.
        val uri = try {
            // trim strips surrounding whitespace, which URI would otherwise reject as illegal
            // characters.
            URI(addr.trim())
        } catch (ex: Throwable) {
            throwWrapped(errorMessage + strings[3] + ex.message, ex)
        }
        return uri.host.split("").get(0)
    }

    fun extractPathSegment(addr: String): String {
        val errorMessage = strings[6]
        val uri = try {
            URI(addr.trim())
        } catch (ex: Throwable) {
            throwWrapped(errorMessage + strings[2] + ex.message, ex)
        }
        val pathArray : List<String> = uri.path.split("")
        // Index 1 is read only when the split gave at least two parts; otherwise an empty string
        // is returned instead of throwing.
        return if (pathArray.size > 1) pathArray[1] else ""
    }

    // Rebuilds the string table from two blocks of length-prefixed, XOR-encoded chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(10)
        var count = 0
        for ((block, firstLength, key) in listOf(Triple("", 24, 59), Triple("", 8, 34))) {
            var chunkLength = firstLength
            var start = 0
            while (true) {
                table[count++] = decodeChunk(key, block.substring(start, start + chunkLength).toCharArray())
                val next = start + chunkLength
                if (next >= block.length) break
                chunkLength = block[next].code
                start = next + 1
            }
        }
        return table as Array<String>
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        // A one-character chunk is first XORed with 0x57. Each character is then XORed with key
        // xor an index-mod-7 mask, e.g. key 59 at index 0 uses 59 xor 76 = 119.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x57).toChar()
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 76
                1 -> 46
                2 -> 68
                3 -> 38
                4 -> 122
                5 -> 33
                else -> 87
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
