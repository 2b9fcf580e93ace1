/*
 * URL helpers. filterItems keeps the AppItems whose source lists the given URL, and extractHost
 * parses a string as a URI and returns the first piece of its host. The label strings used in
 * error text are unpacked once when the object initializes.
 */
package com.jetbrains.toolbox

import java.net.URI

object UrlUtils {
    private val strings: Array<String> = unpackStrings()

    fun filterItems(items: List<AppItem>, url: String): List<AppItem> {
        // The match ignores case and compares against getString of each source URL rather than the
        // raw entries. An empty item list gives an empty result.
        return items.filter { value ->
            value.source.urls.any { url.equals(getString(it), ignoreCase = true) }
        }
    }

    fun extractHost(urlString: String): String {
        val prefix = strings[1]
        val uri = try {
            URI(urlString.trim())
        } catch (th: Throwable) {
            wrapError(prefix + strings[0] + th.message, th)
        }
        return uri.host.split("")[0]
    }

    @Suppress("UNCHECKED_CAST")
    private fun unpackStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        val count = unpack("", 2, 25, result, 0)
        unpack("", 8, 63, result, count)
        return result as Array<String>
    }

    // Chunks are stored back to back; every chunk after the first is preceded by its length
    private fun unpack(packed: String, firstLength: Int, seed: Int, into: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var index = -1
        while (true) {
            index++
            into[count++] = decode(seed, packed.substring(index, index + length))
            index += length
            if (index >= packed.length) return count
            length = packed[index].code
        }
    }

    // Reverses the XOR masking of a stored string constant
    private fun decode(seed: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x1e).toChar()
        for (i in chars.indices) {
            val key = when (i % 7) {
                0 -> 6
                1 -> 16
                2 -> 11
                3 -> 8
                4 -> 82
                5 -> 122
                else -> 30
            }
            // Each character is XORed with seed xor a key chosen by its position modulo 7, so the
            // key sequence repeats every seven characters.
            chars[i] = (chars[i].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
