/*
 * Handles an app item's uninstall by passing its item id and settings to the callback given at
 * construction, unless the uninstall is suppressed. It reads the settings first and returns early
 * when they are null or empty. It then scans context.missingEntries for a same-named,
 * non-standalone entry on a different channel. The companion's decoded string table supplies the
 * display name and the message texts passed to W7.i.b.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

class ServiceActionHandler(private val context: LocalToolManager, private val callback: (ItemId, fR) -> Unit) : AbstractPluginHooks() {

    /**
     * For example, an item named A on channel 1 is suppressed when missingEntries holds a
     * non-standalone A on channel 2, but not when that A is standalone or is also on channel 1.
     */
    override fun onUninstall(appItem: AppItem) {
        val itemId = appItem.itemId
        val properties = itemId.getSettings()
        if (properties.isNullOrEmpty()) {
            return
        }

        val missingVersions = context.missingEntries
        var shouldSkip = false

        // A non-standalone entry with the same name on a different channel suppresses the callback
        for (missingEntry in missingVersions) {
            if (missingEntry.name == appItem.name &&
                missingEntry.channelId != appItem.channelId &&
                !missingEntry.isStandalone) {
                shouldSkip = true
                W7.i.b("${strings[2]}${appItem.name}")
                // One match is enough, so the scan stops at the first one and passes a single
                // message to W7.i.b.
                break
            }
        }

        if (!shouldSkip) {
            W7.i.b("${strings[1]}${appItem.name}${strings[5]}")
            // Reached only when no matching entry was found, so the callback always receives
            // non-empty settings.
            callback(itemId, properties)
        }
    }

    /**
     * Returns a fixed entry from the decoded table, so it needs the companion init to have run.
     */
    override fun getDisplayName(): String = strings[4]

    companion object {
        private var strings = emptyArray<String>()

        /**
         * A one-character array is XORed with a fixed mask; longer arrays are returned as they
         * are.
         */
        private fun toXorChars(encoded: String): CharArray {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                // For short strings: use chars[0] ^ 14
                chars[0] = (chars[0].code xor 14).toChar()
            }
            return chars
        }

        /**
         * XORs each char with salt xor a position mask; for example, index 13 is position 6 and
         * uses salt xor 14.
         */
        private fun decodeString(salt: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                val position = i % 7
                val positionSalt = when (position) {
                    0 -> 56
                    1 -> 104
                    2 -> 46
                    3 -> 98
                    4 -> 12
                    5 -> 22
                    else -> 14
                }
                bytes[i] = (bytes[i].code xor (salt xor positionSalt)).toChar()
            }
            return String(bytes).intern()
        }

        /**
         * Fills seven slots, decoding the first pass with salt 87 and an initial chunk length of
         * 6, and the second pass with salt 36 starting at length 31.
         */
        init {
            val encodedStrings = arrayOfNulls<String>(7)
            var index = 0

            // Each chunk is preceded by its length; the second block is decoded with another salt
            var data = ""
            var dataLength = "".length
            var chunkLength = 6
            var offset = -1
            outer@ while (true) {
                var salt = 87
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var secondBlock = false
                while (true) {
                    encodedStrings[index++] = decodeString(salt, toXorChars(chunk))
                    offset += chunkLength
                    if (secondBlock) {
                        if (offset < dataLength) {
                            chunkLength = data[offset].code
                        } else {
                            strings = encodedStrings as Array<String>
                            break@outer
                        }
                    } else {
                        if (offset < dataLength) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        chunkLength = 31
                        offset = -1
                    }
                    salt = 36
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    secondBlock = true
                }
            }
        }
    }
}
