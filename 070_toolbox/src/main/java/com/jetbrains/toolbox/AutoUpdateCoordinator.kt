/*
 * Walks the channel list whenever channel settings, this app's own settings or the installer's
 * reason state change, and writes the item file for each channel entry that is active. The
 * constructor attaches the same reaction to all three sources, so a change from any of them
 * triggers a full pass through notifyChannels. handleChannel filters the entries, then passes the
 * current item to the file store. A string table decoded once when the class loads supplies the
 * log text.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import org.tinylog.kotlin.Logger

class AutoUpdateCoordinator(
    private val channels: ItemProvider,
    private val installer: ItemFileStore,
    channelSettings: FileSettingsRepository,
    selfSettings: SettingsManager,
    applicationManager: ItemInstaller2
) {

    init {
        channelSettings.getChannelStore().forEachListener { notifyChannels() }
        selfSettings.getSettingsChanges().forEachListener { notifyChannels() }
        applicationManager.getReasonState().forEachListener { notifyChannels() }
    }

    private fun notifyChannels() {
        val typ = ConfigReader.getDescriptors()
        Logger.info(STRINGS[1])
        // When ConfigReader returns descriptors, the loop stops after the first channel; when it
        // returns null, every channel is handled in list order.
        for (chname in channels.getState().getChannels()) {
            handleChannel(chname)
            if (typ != null) break
        }
    }

    /**
     * Each check returns early, so only an entry that is enabled, not broken and not paused
     * reaches writeItemFile.
     */
    private fun handleChannel(entry: LocalEntry) {
        if (entry.isDisabled())
            return
        if (entry.isBroken())
            return
        if (entry.getPaused())
            return
        val target = entry.getCurrentItem()
        installer.writeItemFile(target)
    }

    companion object {
        // String table is stored encoded and unpacked once when the class loads
        private val STRINGS: Array<String> = decodeTable()

        /**
         * Fills six slots from two packed blocks. The first block uses key 15 and an initial
         * segment length of 5, and the second uses key 103 and 18. After each segment, the char
         * that follows it gives the next segment's length, and the pos++ at the top of the loop
         * skips over that char.
         */
        private fun decodeTable(): Array<String> {
            val table = Array(6) { "" }
            var index = 0
            var packed = ""
            var length = packed.length
            var chunk = 5
            var key = 15
            var secondPart = false
            var pos = -1
            while (true) {
                pos++
                table[index++] = decode(key, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = packed[pos].code
                } else if (secondPart) {
                    break
                } else {
                    // Continue with the second packed block under another key
                    packed = ""
                    length = packed.length
                    chunk = 18
                    key = 103
                    secondPart = true
                    pos = -1
                }
            }
            return table
        }

        /**
         * A one-char segment gets an extra xor with 0x2a before the shared decode step.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with the key combined with a mask picked by its position modulo 7.
         * For key 15 at position 1, this gives 15 xor 118 = 121. Position 8 reuses that mask.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 118
                    2 -> 91
                    3 -> 82
                    4 -> 11
                    5 -> 120
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
