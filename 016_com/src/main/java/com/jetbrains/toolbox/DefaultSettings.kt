/*
 * Collects platform values into a name-to-value map when an instance is created. It then either
 * hands that map to PropertyValidator to check an entry path's features node, or writes the
 * entries through LOG.b. The names come from a string table that the companion builds once from
 * length-prefixed, XOR-masked chunks. The companion is initialized before any instance exists, so
 * the map's keys can be looked up during construction.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

class DefaultSettings {

    companion object {
        private val LOG = W8.i

        private val strings: Array<String> = decodeTable()

        // builds the string table from its encoded chunks
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(10)
            // The second run continues from the slot index the first returns, filling the 10-entry
            // table in order.
            val next = decodeChunks(table, 0, "", 9, 43)
            decodeChunks(table, next, "", 8, 74)
            return table as Array<String>
        }

        // each chunk is prefixed by the length of the following one
        private fun decodeChunks(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(key, toChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return index
                }
                length = data[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks are also XORed with 0x47 before decode applies the
                // positional mask.
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 67
                    1 -> 73
                    2 -> 16
                    3 -> 77
                    4 -> 21
                    5 -> 93
                    else -> 71
                }
                // With key 43, position 0 uses mask 43 xor 67 = 104; the salt pattern repeats
                // every 7 chars.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * Built once per instance; the working directory is queried separately for each of its first
     * three paths, and a path missing at index 0, 1 or 2 becomes an empty string rather than an
     * error.
     */
    private val defaults: Map<String, Comparable<*>> = mapOf(
        strings[6] to PlatformInfo.getPlatformId(),
        strings[0] to PlatformInfo.getPlatformPath(),
        strings[3] to (PlatformInfo.getWorkingDirectory().getPaths().getOrNull(0) ?: ""),
        strings[1] to (PlatformInfo.getWorkingDirectory().getPaths().getOrNull(1) ?: ""),
        strings[5] to (PlatformInfo.getWorkingDirectory().getPaths().getOrNull(2) ?: ""),
        strings[9] to PlatformInfo.getWorkingDirectory(),
        strings[8] to PlatformInfo.getUserDir(),
        strings[4] to PlatformInfo.getLibcVersion())

    fun matchPaths(entryPath: EntryPath): List<String> {
        // Returns the list PropertyValidator produces for the features node, judged against this
        // instance's defaults map.
        return PropertyValidator(defaults).validate(entryPath.getFeaturesNode())
    }

    fun logDefaults() {
        val flags = ToolboxItem.getFlags()
        // A mapOf with several pairs keeps insertion order, so entries come out in the order
        // declared above.
        for ((key, value) in defaults) {
            LOG.b(key + strings[2] + value)
            // When ToolboxItem.getFlags() is non-null, the loop stops after the first entry, so
            // only the entry holding getPlatformId() is written.
            if (flags != null) break
        }
    }
}
