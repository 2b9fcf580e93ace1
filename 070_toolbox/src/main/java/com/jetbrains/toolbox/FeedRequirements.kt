/*
 * Builds a fixed map of platform capabilities and checks JSON requirement objects against it
 * through QueryMatcher. The capabilities are a build number, the platform suffix and tag, the
 * property path and its first three components, a data directory and the libc version, merged with
 * any caller overrides. resolveFeedRequirements takes the requirements from a feed item's
 * packaging and passes them to resolveRequirements. The capability keys come from the companion's
 * string table, which is filled when the class loads and so before any instance builds its map.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject

import com.jetbrains.toolbox.FeedItem
import com.jetbrains.toolbox.model.ToolboxBuildNum

import org.tinylog.kotlin.Logger

class FeedRequirements(overrideCapabilities: Map<String, Any> = emptyMap()) {
    /**
     * On a duplicate key the right side of + wins, so an override replaces the computed value; a
     * missing path component becomes an empty string, never null.
     */
    private val capabilities: Map<String, Any> =
        mapOf(
            strings[1] to ToolboxBuildNum(strings[9]),
            strings[7] to PlatformInfo.getPlatformSuffix(),
            strings[0] to PlatformInfo.getPlatformTag(),
            strings[3] to (PlatformInfo.getPropertyPath().getComponents().getOrNull(0) ?: ""),
            strings[13] to (PlatformInfo.getPropertyPath().getComponents().getOrNull(1) ?: ""),
            strings[11] to (PlatformInfo.getPropertyPath().getComponents().getOrNull(2) ?: ""),
            strings[8] to PlatformInfo.getPropertyPath(),
            strings[2] to PlatformInfo.getLazyDataDir(),
            strings[10] to PlatformInfo.getLibcVersion()
        ) + overrideCapabilities

    /**
     * A fresh QueryMatcher is built over the same map on every call, and its result list is
     * returned as is.
     */
    fun resolveRequirements(requirements: JsonObject): List<String> =
        QueryMatcher(capabilities).validateQuery(requirements)

    /**
     * Packaging with no requirements is checked against an empty object instead of null.
     */
    fun resolveFeedRequirements(feedItem: FeedItem): List<String> =
        resolveRequirements(feedItem.packaging.requirements ?: getEmptyObject())

    fun logCapabilities() {
        val toolboxProps = ConfigReader.getDescriptors()
        for ((k, v) in capabilities) {
            // Each entry is logged as its key, then a separator from the table, then the value.
            Logger.info(k + strings[6] + v)
            if (toolboxProps != null) {
                break
            }
        }
    }

    companion object {
        // Encrypted string table, decoded from two packed sources
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The first source fills slots from 0 and returns the next free index. The second call
            // starts there, so both sources share one array without overlap.
            val result = arrayOfNulls<String>(14)
            val count = unpack(result, 0, "", 9, 64)
            unpack(result, count, "", 20, 30)
            // The cast holds only if every one of the fourteen slots was filled.
            result as Array<String>
        }

        // Each chunk is prefixed by its length; the first length is given separately
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var count = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                // Offset starts at -1 so the first chunk begins at 0. Later, this increment steps
                // past the length character that offset points at.
                offset++
                target[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packed.length) {
                    return count
                }
                // The next chunk's length is the code of the character that follows the previous
                // chunk.
                chunkLength = packed[offset].code
            }
        }

        /**
         * Single-character chunks get an extra xor before the shared per-index mask.
         */
        private fun decodeChars(s: String): CharArray =
            s.toCharArray().also { cs -> if (cs.size < 2) { cs[0] = (cs[0].code xor 0x62).toChar() } }

        private fun decodeString(key: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // The mask repeats every seven characters. For example, with key 64 at index 8, 8
                // % 7 = 1, so the mask is 64 xor 79 = 15.
                val mask = key xor when (index % 7) {
                    0 -> 28
                    1 -> 79
                    2 -> 55
                    3 -> 59
                    4 -> 110
                    5 -> 37
                    else -> 98
                }
                cs[index] = (cs[index].code xor mask).toChar()
            }
            return String(cs).intern()
        }
    }
}
