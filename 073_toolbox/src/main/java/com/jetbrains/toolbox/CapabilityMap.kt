/*
 * Collects this machine's platform facts into one read-only key-value map, with caller-supplied
 * entries laid over the defaults. The map is fixed in the constructor. Logging, requirement
 * validation and manifest lookups all read that same map. Its keys and the log separator come from
 * a string table that the companion object unpacks once.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.Version
import org.tinylog.kotlin.Logger

class CapabilityMap(overrideCapabilities: Map<String, Any> = emptyMap()) {
    private val capabilities: Map<String, Any>

    init {
        // Missing version components fall back to an empty value, so all three component keys are
        // always present.
        val defaults = arrayOf<Pair<String, Any>>(
            strings[1] to Version(strings[7]),
            strings[13] to PlatformInfo2.platformKind,
            strings[12] to PlatformInfo2.platformName,
            strings[4] to (PlatformInfo2.systemPropertyValue.getComponents().getOrNull(0) ?: ""),
            strings[6] to (PlatformInfo2.systemPropertyValue.getComponents().getOrNull(1) ?: ""),
            strings[5] to (PlatformInfo2.systemPropertyValue.getComponents().getOrNull(2) ?: ""),
            strings[0] to PlatformInfo2.systemPropertyValue,
            strings[10] to PlatformInfo2.desktopSession,
            strings[2] to PlatformInfo2.libcVersion
        )
        // Map addition keeps the right-hand value on a duplicate key, so an override replaces the
        // default with the same key, and overrides with new keys are simply added.
        capabilities = mapOf(*defaults) + overrideCapabilities
    }

    fun logCapabilities() {
        for (entry in capabilities.entries) {
            // Writes one log line per entry in the form key, separator, value.
            Logger.b(entry.key + strings[11] + entry.value)
        }
    }

    fun filterRequirements(requirements: JsonObject): List<String> {
        return RequestValidator(capabilities).validate(requirements)
    }

    fun getFeedCapabilities(feedItem: AppManifest): List<String> {
        // A manifest with no requirements is validated against an empty object instead of null.
        val requirements = feedItem.getPackageInfo().getRequirements() ?: JsonHelper.emptyObject
        return filterRequirements(requirements)
    }
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the length-prefixed chunks of the string table; the second block uses another key.
        private fun decodeStrings(): Array<String> {
            val decoded = Array<String>(14, init = { "" })
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 10
            var pos = -1
            var key = 108
            var secondBlock = false
            while (true) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                // A one-character chunk gets its first char XORed once more before the shared
                // decoding; longer chunks pass through unchanged.
                decoded[index++] = decodeString(key, when (chunk.length >= 2) {
                    true -> chunk.toCharArray()
                    else -> chunk.toCharArray().also { it[0] = (it[0].code xor 0x15).toChar() }
                })
                pos += chunkLength
                if (pos < length) {
                    // The character after each chunk holds the next chunk's length, which the
                    // pre-increment at the top of the loop then skips.
                    chunkLength = data[pos].code
                    continue
                }
                // The loop ends only after the second block is drained, so the 14 slots fill in
                // order, first block then second.
                if (secondBlock) break
                secondBlock = true
                data = ""
                length = data.length
                chunkLength = 9
                pos = -1
                key = 85
            }
            return decoded
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (pos < length) {
                val ch = chars[pos]
                val mask: Int
                // The mask repeats every seven characters, so position 9 uses the same mask as
                // position 2 (9 % 7 = 2); each mask is XORed with the key.
                when (pos % 7) {
                    0 -> mask = 68
                    1 -> mask = 39
                    2 -> mask = 82
                    3 -> mask = 12
                    4 -> mask = 29
                    5 -> mask = 59
                    else -> mask = 21
                }
                chars[pos] = (ch.code xor (key xor mask)).toChar()
                pos++
            }
            return String(chars).intern()
        }
    }
}
