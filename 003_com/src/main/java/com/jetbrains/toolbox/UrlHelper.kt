package com.jetbrains.toolbox

import java.net.URI

class UrlHelper private constructor() {
    /**
     * Returns the given list of local application descriptors filtered to only those that have one or more
     * host entries equal to the given string, ignoring case.
     *
     * @param  analysisResults List of local application descriptors on this machine
     * @param  name Host name to match when filtering
     *
     * @return Local application descriptors matching the given host name
     */
    fun filterByHost(analysisResults: List<AnalysisResult>, name: String): List<AnalysisResult> {
        val matchingResults = ArrayList<AnalysisResult>()

        var i = 0
        while (i < analysisResults.size) {
            val descriptor = analysisResults[i]

            // For this descriptor, search through all host entries looking for a match
            val found = descriptor.settings.hosts().any { name.equals(it.asString(), ignoreCase = true) }

            if (found) {
                matchingResults.add(descriptor)
            }
            i++
        }
        return matchingResults
    }

    /**
     * Parses the given string as a URI and returns the first part of its host.
     *
     * @param name String with host name included
     *
     * @return Extracted host name
     */
    fun extractHost(name: String): String {
        val prefix = strings[5]
        val url: URI

        try {
            url = URI(name.trim())
        } catch (e: Throwable) {
            throwWrapped(prefix + strings[3] + e.message, e)
        }

        return url.host.split("")[0]
    }

    private companion object {
        private val strings: Array<String> = arrayOfNulls<String>(6).let { table ->
            unpack(table, unpack(table, 0, "", 5, 1), "", 15, 22)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        /**
         * Fills [table] from [packed], where every entry after the first is preceded by its length;
         * returns the next free index.
         */
        private fun unpack(table: Array<String?>, from: Int, packed: String, firstSize: Int, key: Int): Int {
            var index = from
            var size = firstSize
            var start = 0
            while (true) {
                table[index++] = decode(key, mask(packed.substring(start, start + size)))
                start += size
                if (start >= packed.length) return index
                size = packed[start].code
                start++
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x51).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 78
                    1 -> 81
                    2 -> 67
                    3 -> 120
                    4 -> 25
                    5 -> 21
                    else -> 81
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
