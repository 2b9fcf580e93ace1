/*
 * Decodes data URLs into bytes plus MIME type and caches them under a derived key, so the same URL
 * is parsed only once. parseDataUrl maps the URL to a key through keyByUrl, stores a NamedBytes in
 * dataUrlEntries only when the URL matches the compiled pattern, and returns the key, which
 * getEntry later looks up. Both maps and the pattern live in the companion and are shared by the
 * single instance; the maps are ConcurrentHashMaps.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

class DataUrlCache private constructor() {
    fun getEntry(dataUrl: String): NamedBytes? {
        // Expects the key returned by parseDataUrl, not the raw URL.
        return dataUrlEntries[dataUrl]
    }

    /**
     * Parse a dataURL once and return a reference
     */
    fun parseDataUrl(dataUrl: String): String {
        if (dataUrl.isEmpty()) {
            // An empty URL yields an empty key and touches neither map.
            return ""
        }
        val key = keyFor(dataUrl)
        if (!dataUrlEntries.containsKey(key)) {
            val matcher = dataUrlPattern.matcher(dataUrl)
            // A URL that does not match still returns its key, but getEntry for that key then
            // returns null.
            if (matcher.matches()) {
                // Group 2 is decoded as Base64 and group 1 kept as the MIME type; malformed Base64
                // makes the decoder throw IllegalArgumentException out of parseDataUrl.
                val bytes = Base64.getDecoder().decode(matcher.group(2))
                val mimeType = matcher.group(1)
                dataUrlEntries.put(key, NamedBytes(bytes, mimeType))
            }
        }
        return key
    }

    private fun keyFor(iconUrl: String): String {
        // computeIfAbsent calls the hash function only the first time a URL is seen; later calls
        // return the stored key.
        return keyByUrl.computeIfAbsent(iconUrl, HashKeyFunction<String, String>(iconUrl))
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        @JvmField
        val instance: DataUrlCache = DataUrlCache()
        /**
         * Declared after strings, so companion initialization fills the table before the pattern
         * is compiled.
         */
        private val dataUrlPattern: Pattern = Pattern.compile(strings[1])
        private val keyByUrl: MutableMap<String, String> = ConcurrentHashMap<String, String>()
        private val dataUrlEntries: MutableMap<String, NamedBytes> = ConcurrentHashMap<String, NamedBytes>()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Six slots filled by two blobs, the second starting where the first stopped.
            val table = arrayOfNulls<String>(6)
            val next = unpackBlob("", 42, 27, table, 0)
            unpackBlob("", 14, 62, table, next)
            return table as Array<String>
        }

        // A blob holds consecutive segments; each segment after the first starts with a char holding its length.
        private fun unpackBlob(blob: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(seed, mask(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) break
                length = blob[offset].code
                offset++
            }
            return index
        }

        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 59
                    1 -> 30
                    2 -> 24
                    3 -> 115
                    4 -> 78
                    5 -> 71
                    else -> 113
                }
                // Each char is XORed with seed xor a key cycling every seven positions; at i = 0
                // with the first blob that is 27 xor 59 = 32.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
