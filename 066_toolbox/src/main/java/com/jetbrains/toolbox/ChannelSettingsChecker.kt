/*
 * Rewrites the item file of each local channel whenever the channel settings, its own settings or
 * the application manager's reasons change. All three streams trigger the same pass over the
 * resolver context's local items. That pass skips removed, in-progress and failed items and hands
 * the rest to the item file store.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.LocalItem

import org.tinylog.kotlin.Logger

class ChannelSettingsChecker (
    private val source: ResolverContext,
    private val processor: ItemFileStore,
    channelSettings: FileSettingsStore,
    selfSettings: SettingsManager,
    applicationManager: ApplicationManager,
) {
    init {
        // The three sources are not kept as fields because they are needed only here, to
        // subscribe.
        channelSettings.getStateFlow().observe { runChecks() }
        selfSettings.getSettingsChanges().observe { runChecks() }
        applicationManager.getReasons().observe { runChecks() }
    }

    private fun runChecks() {
        val guard = FlowGuard.markers()
        Logger.info(strings[4])
        // The item list is read fresh from the context on each pass, so every check sees the state
        // at the time of the change.
        for (item in source.state().localItems()) {
            handleItem(item)
            // When FlowGuard.markers() returned non-null, the pass stops after the first item.
            if (guard != null) break
        }
    }

    private fun handleItem(localChannel: LocalItem) {
        // These three states are checked before writing, so only settled items get their
        // descriptor written.
        if (localChannel.isRemoved()) return
        if (localChannel.isInProgress()) return
        if (localChannel.isFailed()) return
        processor.writeItemFile(localChannel.descriptor())
    }

    companion object {
        private val strings = Array(6) { "" }

        // Decodes the string table on class load, in two parts with different keys
        init {
            var index = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '\u000c'.code
            var offset = -1
            while (true) {
                offset++
                strings[index++] = decode(20, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                // Each later chunk's length is the code of the character just before that chunk.
                chunkLength = packed[offset].code
            }
            packed = ""
            length = packed.length
            chunkLength = '1'.code
            offset = -1
            while (true) {
                offset++
                strings[index++] = decode(37, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = packed[offset].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key XORed with a mask chosen by position mod 7. For key
         * 20 at position 0 that value is 20 xor 24 = 12, and position 7 uses mask 24 again.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 24
                    1 -> 62
                    2 -> 123
                    3 -> 108
                    4 -> 107
                    5 -> 60
                    else -> 93
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
