/*
 * Reacts to an item's deletion by passing its manifest and signature node to the injected suspend
 * handler, unless a matching same-name entry blocks it. Only onItemDeleted and getTitle are
 * overridden; other events keep the base ItemProcessor behaviour. Log text and the title come from
 * a message table decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ConfirmDialogContent
import org.tinylog.b.VX

class ItemUpdateHandler(
    private val store: ToolboxItemManager,
    private val handler: suspend (AppManifest, ConfirmDialogContent) -> Unit
) : ItemProcessor() {

    override fun getTitle(): String = messages[1]

    override suspend fun onItemDeleted(item: InstalledItem) {
        // Items without a signature node are skipped without logging.
        val expectedName = item.settings.signature?.node

        if (expectedName != null) {
            // The negated none is true when some entry has the same name, a different channelId
            // and isDetected false; such an entry stops the handler call.
            if (!store.detectedItems.none {
                    it.itemName == item.itemName && it.channelId != item.channelId && !it.isDetected
                }) {
                VX.j.b("${messages[3]}${item.itemName}")
                return
            }
            VX.j.b("${messages[0]}${item.itemName}${messages[5]}")
            // The handler suspends in the caller's coroutine, so onItemDeleted completes only
            // after the handler returns.
            handler(item.settings, expectedName)
        }
    }

    companion object {

        private val messages: Array<String> = decodeMessages()

        // Messages are XOR-encrypted and stored as length-prefixed segments in two chunks.
        private fun decodeMessages(): Array<String> {
            val result = arrayOfNulls<String>(6)
            var count = 0
            val chunks = arrayOf("", "")
            val firstLengths = intArrayOf(51, 7)
            // Six slots get filled. The first segment of each chunk is 51 or 7 characters long,
            // and the key XORed into every character differs between the two chunks.
            val keys = intArrayOf(77, 47)
            for (chunk in chunks.indices) {
                val data = chunks[chunk]
                var segmentLength = firstLengths[chunk]
                var index = 0
                while (true) {
                    result[count++] = xorDecode(keys[chunk], unmaskSingle(data.substring(index, index + segmentLength)))
                    index += segmentLength
                    if (index >= data.length) break
                    segmentLength = data[index].code
                    index++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmaskSingle(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x75).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            val mask = intArrayOf(126, 90, 38, 18, 110, 31, 117)
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
