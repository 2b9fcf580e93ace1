/*
 * Runs a supplied suspend action with a removed tool's settings and its extension payload, unless
 * another entry in toolbox.detectedTools blocks it. onItemRemoved skips tools without a payload,
 * then scans entries with the same name on a different channel; the first such entry that is not
 * detected logs a message and ends the call without running the action. The name from getName and
 * all log texts come from the companion's string table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.ConfirmationDialogData
import org.tinylog.kotlin.Logger

class ItemUpdateHandler(
    private val toolbox: ToolboxOwner,
    private val action: suspend (AppDescriptor, ConfirmationDialogData) -> Unit
) : ItemHandler() {

    override fun getName() = strings[3]

    override suspend fun onItemRemoved(item: InstalledTool) {
        val sf = item.settings.extension?.payload ?: return
        val sysIt = toolbox.detectedTools
            .iterator()
        while (sysIt.hasNext()) {
            val sys = sysIt.next()
            // Entries with another name, or on the removed tool's own channel, are ignored;
            // removing X on channel A skips X on A but checks X on B.
            if (sys.name != item.name || sys.channelName == item.channelName) continue

            // an undetected tool of the same name on another channel stops the action
            if (!sys.isDetected) {
                Logger.info(strings[4] + item.name)
                return
            }
        }

        Logger.info(strings[1] + item.name + strings[2])
        // Reached only when every same-name entry on another channel is detected, or when none
        // exists.
        return action(item.settings, sf)
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            // Six slots filled by two blobs, the second starting at the index the first returns.
            val table = arrayOfNulls<String>(6)
            val next = unpackBlob("", 7, 115, table, 0)
            unpackBlob("", 45, 24, table, next)
            return table as Array<String>
        }

        // A blob holds consecutive segments; each segment after the first starts with a char holding its length.
        private fun unpackBlob(blob: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decode(seed, mask(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) break
                length = blob[offset].code
                offset++
            }
            return index
        }

        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x03).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 59
                    1 -> 10
                    2 -> 24
                    3 -> 126
                    4 -> 80
                    5 -> 97
                    else -> 3
                }
                // The key cycles every seven positions; at i = 0 with the first blob the char is
                // XORed with 115 xor 59 = 72.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
