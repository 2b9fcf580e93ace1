/*
 * Collects facts about the running environment into a capability map and checks JSON requirement
 * objects against it. The map is computed once per instance, at construction. Entries from
 * overrideCapabilities replace defaults with the same key because they are added last. Requirement
 * checks go through QueryFilter, and the keys come from a companion table that is decoded once,
 * when the class is first used.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.FeedItem
import com.jetbrains.toolbox.serialization.ToolboxBuildVersion
import org.tinylog.kotlin.Logger

internal class RequirementsResolver(overrideCapabilities: Map<String, Any> = emptyMap()) {

    /**
     * The three version entries take components 0, 1 and 2 of the same list. A component the list
     * lacks becomes an empty string rather than an error.
     */
    private val capabilities = mapOf(
        STRINGS[4] to ToolboxBuildVersion(STRINGS[5]),
        STRINGS[11] to OsType.getPlatformDirName(),
        STRINGS[6] to OsType.getPlatformName(),
        STRINGS[1] to (OsType.getUserHomeDir().getVersion().getOrNull(0) ?: ""),
        STRINGS[7] to (OsType.getUserHomeDir().getVersion().getOrNull(1) ?: ""),
        STRINGS[9] to (OsType.getUserHomeDir().getVersion().getOrNull(2) ?: ""),
        STRINGS[10] to OsType.getUserHomeDir(),
        STRINGS[12] to OsType.getLazyUserName(),
        STRINGS[13] to OsType.getLibcVersion(),
    ) + overrideCapabilities

    fun parseRequirements(requirements: JsonObject): List<String> {
        // A new QueryFilter is built over the full capability map on each call.
        return QueryFilter(capabilities).filter(requirements)
    }

    fun getFeedItemRequirements(feedItem: FeedItem): List<String> {
        // A feed item whose metadata has no requirements is checked against an empty object
        // instead of null.
        return parseRequirements(feedItem.getMetadata().getRequirements() ?: JsonCodec.emptyObject())
    }

    fun logCapabilities() {
        capabilities.forEach {
            // Writes one info line per capability, with key and value joined by a separator string
            // from the table.
            Logger.info(it.key + STRINGS[2] + it.value)
        }
    }

    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        // The string table is stored as two XOR-encoded segments of length-prefixed entries.
        private fun decodeStrings(): Array<String> {
            val table = Array(14) { "" }
            val next = decodeSegment("", 20, 66, table, 0)
            decodeSegment("", 8, 59, table, next)
            return table
        }

        /**
         * Returns the next free index, so the second segment continues where the first one
         * stopped. Each entry after the first is preceded by a char whose code is its length.
         */
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var index = start
            var length = firstLength
            var offset = 0
            while (true) {
                table[index++] = decode(key, unmask(data.substring(offset, offset + length)))
                offset += length
                if (offset >= data.length) {
                    return index
                }
                length = data[offset].code
                offset++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char entries get an extra XOR with 0x34 on that char first.
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 66, the char at position 0 uses salt 90, so it is XORed with 66 xor 90
                // = 24.
                val salt = when (i % 7) {
                    0 -> 90
                    1 -> 37
                    2 -> 48
                    3 -> 60
                    4 -> 80
                    5 -> 117
                    else -> 52
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
