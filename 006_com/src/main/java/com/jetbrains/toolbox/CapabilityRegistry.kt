/*
 * Builds a fixed map of named host capabilities from Capabilities and a CapabilityType, lets
 * callers replace or add entries, and checks requirement JSON against that map. filterByFeedItem
 * pulls the requirements out of a feed item's metadata and hands them to filterByRequirements,
 * which runs a fresh RequirementMatcher over the same map. The key names come from a string table
 * that the companion object builds once, before any instance can read it.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.CapabilityType
import org.tinylog.kotlin.Logger

class CapabilityRegistry(
    overrideCapabilities: Map<String, Any> = emptyMap(),
) {
    /**
     * Map.plus lets overrideCapabilities win: an override under the same key as a built entry
     * replaces it, and new keys are added.
     */
    private val capabilities: Map<String, Any> = buildMap<String, Any> {
        put(strings[1], CapabilityType(strings[10]))
        put(strings[6], Capabilities.osName)
        put(strings[3], Capabilities.nativeDir)
        // components() is read by position; when it has fewer parts than the index, getOrNull
        // yields null and the entry becomes an empty string instead.
        put(strings[4], Capabilities.strings.components().getOrNull(0) ?: "")
        put(strings[5], Capabilities.strings.components().getOrNull(1) ?: "")
        put(strings[9], Capabilities.strings.components().getOrNull(2) ?: "")
        put(strings[7], Capabilities.strings)
        put(strings[11], Capabilities.lazyPath)
        put(strings[0], Capabilities.isWindows)
    } + overrideCapabilities

    /**
     * A new RequirementMatcher is made on each call, and the result is the list its collectErrors
     * builds from the capability map.
     */
    fun filterByRequirements(requirements: JsonObject): List<String> = RequirementMatcher(this.capabilities).collectErrors(requirements)

    fun filterByFeedItem(feedItem: FeedItem2): List<String> {
        // A feed item without requirements is checked against an empty object rather than skipped.
        val requirements = feedItem.metadata().requirements() ?: JsonUtils.emptyObject()
        return this.filterByRequirements(requirements)
    }

    fun logCapabilities() {
        this.capabilities.forEach { (key, capability) ->
            Logger.info(key + strings[12] + capability)
        }
    }

    private companion object {
        // Decodes the obfuscated string table.
        private val strings: Array<String> = run {
            val table = arrayOfNulls<String>(14)
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 5
            var offset = -1
            var key = 106
            var lastPart = false
            // Each pass decodes one chunk: offset++ steps over the character that held the chunk's
            // length, the chunk is decoded, and the character right after it gives the next
            // length. When one segment is used up, the loop switches once to a second segment with
            // its own first length and key, then stops.
            while (true) {
                offset++
                table[index++] = decode(key, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 3
                offset = -1
                key = 2
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character chunks get this extra XOR on their single char.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 93
                    1 -> 31
                    2 -> 68
                    3 -> 124
                    4 -> 125
                    5 -> 57
                    else -> 28
                }
                // Each char is XORed with key xor a mask chosen by index mod 7; for key 106 at
                // index 0 that is 106 xor 93 = 55.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
