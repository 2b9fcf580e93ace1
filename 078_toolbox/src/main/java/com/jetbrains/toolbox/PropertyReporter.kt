/*
 * Builds a fixed map of platform facts taken from PlatformInfo, keyed by strings decoded once in
 * the companion initializer, and exposes it in two ways: handing it to a RequestValidator that
 * checks an item's root node, and logging each key and value pair. The companion object is
 * initialized before any instance exists, so the strings array is always filled when the
 * properties map is built.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class PropertyReporter {
    /**
     * Keys 2, 5 and 3 take the first three components of systemPropertyPath in that order; a path
     * with fewer components gets "" for each missing one instead of failing.
     */
    private val properties: Map<String, Comparable<*>> = mapOf<String, Comparable<*>>(
        strings[7] to PlatformInfo.platformSuffix,
        strings[8] to PlatformInfo.platformName,
        strings[2] to (PlatformInfo.systemPropertyPath.components.getOrNull(0) ?: ""),
        strings[5] to (PlatformInfo.systemPropertyPath.components.getOrNull(1) ?: ""),
        strings[3] to (PlatformInfo.systemPropertyPath.components.getOrNull(2) ?: ""),
        strings[6] to PlatformInfo.systemPropertyPath,
        strings[9] to PlatformInfo.userHome,
        strings[4] to PlatformInfo.libcVersion
    )

    fun getPropertyNames(item: Item): List<String> {
        // A new validator is built on every call over the same map, and the list it returns is
        // passed back unchanged.
        val mapper = RequestValidator(properties)
        return mapper.validate(item.rootNode)
    }

    fun printProperties() {
        // Each logged line is the key, then the separator held at strings[0], then the value.
        properties.entries.forEach { W7.i.b("${it.key}${strings[0]}${it.value}") }
    }

    companion object {
        private val strings: Array<String>

        init {
            // The two calls append in order, so the second batch's indices follow the first's; the
            // properties map reads up to strings[9].
            val decoded = ArrayList<String>(10)
            decodeChunks("", 0x03, 46, decoded)
            decodeChunks("", 0x09, 61, decoded)
            strings = decoded.toTypedArray()
        }

        // Splits the encoded data into chunks; every chunk after the first is preceded by a char holding its length.
        private fun decodeChunks(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var chunkLength = firstLength
            var index = 0
            while (true) {
                into += decode(key, data.substring(index, index + chunkLength))
                index += chunkLength
                if (index >= data.length) return
                chunkLength = data[index].code
                index++
            }
        }

        /**
         * Each char is XORed with key XOR a mask picked by position mod 7, e.g. key 46 at position
         * 1 gives 46 xor 79 = 97; a one-char chunk first gets an extra XOR with 0x1f, and
         * interning lets equal results share one instance.
         */
        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 31
                    1 -> 79
                    2 -> 114
                    3 -> 12
                    4 -> 76
                    5 -> 4
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
