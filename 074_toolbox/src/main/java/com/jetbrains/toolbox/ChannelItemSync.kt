/*
 * Writes every local channel entry that is not removed, hidden or ignored to disk through the
 * installer, whenever channel settings or self settings change or the app moves to the background.
 * The constructor registers three change listeners, and each one runs a full pass over the channel
 * manager's current local entries. Log text comes from a string table that the companion decodes
 * once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import org.tinylog.kotlin.Logger

class ChannelItemSync(
    private val channelManager: ChannelManager,
    private val installer: ItemInstaller,
    channelSettings: ChannelSettings,
    selfSettings: SettingsManager,
    applicationManager: ApplicationManager,
) {
    init {
        // Each listener starts a full rewrite rather than an incremental one, so any settings
        // change rewrites every eligible entry.
        channelSettings.getStore().onChange { writeChannelItems() }
        selfSettings.getChanges().onChange { writeChannelItems() }
        applicationManager.getReasonState().onChange {
            // Reason-state changes that leave the app in any state other than BACKGROUND start no
            // write.
            if (it.getAppState() == AppState.BACKGROUND) {
                writeChannelItems()
            }
        }
    }

    private fun writeChannelItems() {
        Logger.info(strings[4])
        // The state is read again on each pass, so entries added after construction are included.
        for (entry in channelManager.state().localEntries()) {
            writeItemIfRequired(entry)
        }
    }

    private fun writeItemIfRequired(item: LocalEntry) {
        // Each of the three checks excludes the entry on its own; for example, a hidden entry that
        // is not removed is still skipped.
        if (item.isRemoved()) {
            return
        }
        if (item.isHidden()) {
            return
        }
        if (item.isIgnored()) {
            return
        }
        installer.writeItem(item.item())
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> =
            arrayOfNulls<String>(6).also { target ->
                val next = decodeBlock(target, 0, "", '\u0005'.code, 114)
                decodeBlock(target, next, "", '1'.code, 28)
            } as Array<String>

        // Reads length-prefixed chunks from the source and stores each decoded chunk in the table.
        private fun decodeBlock(target: Array<String?>, first: Int, source: String, firstLength: Int, key: Int): Int {
            var index = first
            var chunkLength = firstLength
            // Starting at -1 lets the increment at the top of the loop land on 0 for the first
            // chunk, whose length is passed in; for later chunks the same increment steps past the
            // length character.
            var position = -1
            while (true) {
                position++
                target[index++] = decryptString(key, toKeyChars(source.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= source.length) {
                    return index
                }
                // The code of the character right after a chunk gives the next chunk's length.
                chunkLength = source[position].code
            }
        }

        private fun toKeyChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra XOR with 0x41 before the shared
            // decryption.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x41).toChar()
            }
            return chars
        }

        private fun decryptString(key: Int, buffer: CharArray): String {
            for (i in buffer.indices) {
                // The mask repeats every seven characters, so index 8 is XORed with the same value
                // as index 1.
                val j = key xor (i % 7).let { mod ->
                    when (mod) {
                        0 -> 63
                        1 -> 122
                        2 -> 32
                        3 -> 62
                        4 -> 69
                        5 -> 75
                        else -> 65
                    }
                }
                buffer[i] = (buffer[i].code xor j).toChar()
            }
            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(buffer).intern()
        }
    }
}
