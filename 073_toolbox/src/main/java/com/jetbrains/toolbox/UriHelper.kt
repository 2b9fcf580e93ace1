/*
 * Holds helpers over installed items and URI strings. filterByApplicationType keeps the items
 * whose secondary item list contains the requested type, ignoring case. extractHost and
 * extractPath parse the trimmed input as a java.net.URI and pass any parse failure to
 * ErrorReporter.fail with a message built from decoded strings. Each then returns one piece of a
 * split host or path. The message texts come from a strings table decoded once from two
 * length-prefixed encoded parts.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemLists
import java.net.URI
import java.util.ArrayList
import org.jetbrains.annotations.NotNull

object UriHelper {
    @NotNull
    fun filterByApplicationType(
        @NotNull items: List<InstalledItem>,
        @NotNull applicationType: String
    ): List<InstalledItem> {
        val applicationName: String? = Environment.getName()
        val matchingItems: MutableList<InstalledItem> = ArrayList<InstalledItem>()
        for (item in items) {
            val itemLists: ItemLists? = item.settings.itemLists()
            val secondaryList: List<String?>? = itemLists?.secondary
            // Items with no itemLists or no secondary list are skipped, not matched.
            if (secondaryList != null) {
                val isApplicable = secondaryList.any { type: String? ->
                    applicationType.equals(
                        type,
                        ignoreCase = true
                    )
                }
                if (isApplicable) {
                    matchingItems.add(item)
                    // If Environment.getName() returns null, the search stops at the first match,
                    // so the result has at most one item.
                    if (applicationName == null) {
                        break
                    }
                }
            }
        }
        return matchingItems
    }

    @NotNull
    fun extractHost(@NotNull uriString: String): String {
        val invalidUri: String = strings[1]
        val uri = try {
            URI(uriString.trim())
        } catch (e: Throwable) {
            ErrorReporter.fail(
                invalidUri + strings[2] + e.message, e
            )
        }
        val host: String =
            uri.host
        // Only the first piece of the split host is returned.
        return host.split("")[0]
    }

    fun extractPath(@NotNull uriString: String): String {
        val invalidPath: String = strings[6]
        val uri = try {
            URI(uriString.trim())
        } catch (e: Throwable) {
            ErrorReporter.fail(
                invalidPath + strings[3] + e.message, e
            )
        }
        val path: String = uri.path
        // getOrElse yields an empty string when the split gives fewer than two pieces. The second
        // piece is returned only when it exists.
        return path.split("").let {
            it.getOrElse(
                1
            ) { "" }
        }
    }

    private val strings: Array<String> = decodeStrings(
        10, arrayOf("", ""), charArrayOf('\u000f', '\b'), intArrayOf(104, 26)
    )

    // Each part is a run of chunks; every chunk after the first is preceded by its length.
    private fun decodeStrings(size: Int, parts: Array<String>, firstLengths: CharArray, keys: IntArray): Array<String> {
        val result = arrayOfNulls<String>(size)
        var index = 0
        for (p in parts.indices) {
            val encoded = parts[p]
            // Chunk boundaries come from the data. The first length of each part is in
            // firstLengths, and each later length is the code of the character just before that
            // chunk.
            var chunkLength = firstLengths[p].code
            var position = 0
            while (true) {
                result[index++] = xorDecode(keys[p], toXorChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= encoded.length) {
                    break
                }
                chunkLength = encoded[position].code
                position++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()

        // Only one-character chunks get this XOR with 0x4C. Longer chunks go straight to
        // xorDecode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4C).toChar()
        }

        return chars
    }

    private fun xorDecode(i: Int, cs: CharArray): String {
        val length = cs.size
        var k = 0

        while (k < length) {
            cs[k] = when (k % 7) {
                0 -> '='.code xor i xor cs[k].code
                1 -> 'n'.code xor i xor cs[k].code
                2 -> 'd'.code xor i xor cs[k].code
                3 -> 'w'.code xor i xor cs[k].code
                4 -> '\u0014'.code xor i xor cs[k].code
                5 -> '?'.code xor i xor cs[k].code
                else -> 'L'.code xor i xor cs[k].code
            }.toChar()

            k++
        }

        return String(cs).intern()
    }
}
