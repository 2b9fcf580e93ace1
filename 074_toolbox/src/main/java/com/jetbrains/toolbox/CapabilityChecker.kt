/*
 * Builds a map of runtime facts about the installation from AppEnvironment and a Version, merges
 * caller overrides on top, and validates requirement JSON against that map. Feed items go through
 * the same validation path once their metadata requirements are pulled out, and the map can be
 * logged one entry per line. Keys and the log separator come from a string table that the
 * companion object decodes once, before any instance exists.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.Version
import org.tinylog.kotlin.Logger

class CapabilityChecker(overrideCapabilities: Map<String, Any> = emptyMap()) {
    private val capabilities: Map<String, Any>

    companion object {
        private val strings: Array<String>

        // The string table is kept scrambled and decoded once when the class is loaded.
        init {
            val decoded = arrayOfNulls<String>(14)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 9
            var offset = -1
            var key = 93
            var lastPart = false
            // The first chunk length is fixed, and each later length is the character right after
            // the previous chunk. When the first block runs out, one more pass runs with a new
            // key, chunk length and data, and then the loop ends.
            while (true) {
                offset++
                decoded[count++] = decodeChars(key, prepareChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = 3
                offset = -1
                key = 43
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks get this extra XOR before the shared decoding step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4d).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is XORed with the key, so with key
                // 93 position 0 uses 93 xor 42 = 119.
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 15
                    2 -> 6
                    3 -> 97
                    4 -> 107
                    5 -> 127
                    else -> 77
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    init {
        val map: Map<String, Any> = mapOf(
            strings[6] to Version(strings[2]),
            strings[1] to AppEnvironment.instance.installDirName,
            strings[0] to AppEnvironment.instance.executableName,
            strings[10] to (AppEnvironment.instance.userDirPath.parts.getOrNull(0) ?: ""),
            strings[7] to (AppEnvironment.instance.userDirPath.parts.getOrNull(1) ?: ""),
            strings[3] to (AppEnvironment.instance.userDirPath.parts.getOrNull(2) ?: ""),
            strings[9] to AppEnvironment.instance.userDirPath,
            strings[8] to AppEnvironment.instance.lazyDir,
            strings[4] to AppEnvironment.instance.libcVersion
        )
        // In map addition the right-hand side wins, so an override with an existing key replaces
        // the default value.
        this.capabilities = map + overrideCapabilities
    }

    fun matchRequirements(requirements: JsonObject): List<String> {
        // Each call builds a new QueryValidator over the merged map and returns its list
        // unchanged.
        return QueryValidator(this.capabilities).validate(requirements)
    }

    fun matchFeedItem(feedItem: FeedItem): List<String> {
        var jsonObject: JsonObject? = feedItem.getMetadata().getRequirements()
        // Missing requirements become an empty object, so these items are still validated rather
        // than skipped.
        if (jsonObject == null) {
            jsonObject = JsonHelpers.emptyObject
        }
        return matchRequirements(jsonObject)
    }

    fun logCapabilities() {
        for ((key, value) in this.capabilities) {
            Logger.info(key + strings[12] + value)
        }
    }
}
